package com.BriteTor.Ta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the host's part. Starts the stand-in servers, opens a tomms:// link to their meeting in
 * LauncherActivity under Robolectric and prints what the screens show for -Dstart.seconds (default 30).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMeeting {
    @Test
    public void start() throws Exception {
        try (Meeting m = new Meeting()) {
            String link = m.throughLink(Meeting.SESSION, "alice@example.com", "Alice");
            System.out.println("stand-in API " + m.server.apiUrl() + ", DTS port " + m.server.dtsPort() + ", CSS port "
                    + m.server.cssPort() + "\nopening " + link);
            Activity screen = m.enter(link);
            String shown = "";
            // Integer.getInteger reads the start.seconds system property on every pass; when it is
            // unset or not a number the loop runs 30 times.
            for (int second = 1; second <= Integer.getInteger("start.seconds", 30); second++) {
                Meeting.pump(1000);
                // getNextStartedActivity removes the intent it returns, so a started screen
                // appears in one snapshot only. The lists are still read from the first screen.
                Intent next = shadowOf(screen).getNextStartedActivity();
                String now = "screen: " + (next != null ? next.getComponent().getShortClassName() : screen.getLocalClassName())
                        + "\nnotification: " + notification() + "\nparticipants: " + items(screen, R.id.main_menu_user_list)
                        + "\nchat: " + items(screen, R.id.main_menu_chat_list) + "\ndialog: " + dialog()
                        + "\ntoast: " + ShadowToast.getTextOfLatestToast();
                // The first pass always prints, because shown starts empty and now always holds
                // its labels.
                if (!now.equals(shown)) System.out.println("--- " + second + " s\n" + now);
                shown = now;
            }
        }
    }

    /**
     * Concatenates the title and text of every notification the shadowed manager has received,
     * printing "null" for a missing extra.
     */
    private static String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder text = new StringBuilder();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            text.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(' ');
        }
        return text.toString();
    }

    /**
     * Gives an empty string when the list is not in the screen's layout or has no adapter;
     * otherwise each item's toString goes in brackets.
     */
    private static String items(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) text.append('[').append(adapter.getItem(i)).append("] ");
        return text.toString();
    }

    /**
     * Empty when no dialog was created or the latest one is no longer showing; android.app
     * AlertDialogs give title and message, and other dialogs give their toString.
     */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        return d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() + " " + shadowOf((AlertDialog) d).getMessage() : d.toString();
    }
}
