/*
 * Robolectric tests of how the app reacts to session events that come from the server or from Peer
 * connections. They cover end-of-meeting toasts, call-permission requests with their accept and
 * reject controls, and a locked A/V control that asks the supremacy user. They also cover exam
 * prompts, recording results, answers to info, status and net-status requests, and a rejected
 * password. Dialogs are found by walking each shown dialog's view tree for a TextView with the
 * exact text. Waits use until(), which pumps in 20 ms steps until a supplier returns non-null.
 * Request rows are reached through their text view's parent, whose children 1 and 2 act as accept
 * and reject.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;
import com.BriteTor.Ta.breakoutPages.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SessionEventsTest {
    /**
     * The page both exam tests expect to be opened as a VIEW intent.
     */
    private static final String EXAM = "https://exam.example.com/t/7";
    private final Application app = RuntimeEnvironment.getApplication();

    private static SessionInfo info() {
        return Main.getInstance().getSessionInfo();
    }

    private static Peer peer(Meeting m, String id, String name) throws Exception {
        Peer p = new Peer(m.server.dtsPort()).join(Meeting.SESSION, id, name, Meeting.PASSWORD);
        // Later packets from this peer are sent only after the app has its user entry.
        Meeting.waitUntil(name + " to join", () -> UserManager.getInstance().getUser(p.code) != null);
        return p;
    }

    private static void send(Peer p, int sub, long receiver, int value) throws Exception {
        // Payload: receiver code (0 for everyone), sender code, and one value byte.
        TPacket t = Peer.packet(6, sub);
        t.write((int) receiver);
        t.write((int) p.code);
        t.write((byte) value);
        p.send(t);
    }

    private static <T> T until(String what, int seconds, Supplier<T> found) throws InterruptedException {
        // Runs seconds × 50 rounds of 20 ms pumping, so 10 seconds is 500 rounds. The first
        // non-null result is returned, so suppliers signal "not yet" with null.
        for (int i = 0; i < seconds * 50; i++) {
            T t = found.get();
            if (t != null) return t;
            Meeting.pump(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The showing dialog with a view that reads text. */
    private static Dialog dialog(String text) {
        // Returns the first showing dialog with a matching view, in the order Robolectric lists
        // shown dialogs.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
        return null;
    }

    private static View shown(String text) {
        Dialog d = dialog(text);
        return d == null ? null : find(d.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // contentEquals compares the TextView's CharSequence by content, so spanned text still
        // matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // Depth-first, in child order; the first match wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static String opened(MainActivity a) {
        // Each call takes the next started intent off the queue, so an intent that is not
        // ACTION_VIEW is lost and the method returns null.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i.getDataString() : null;
    }

    @Test
    public void underTwoMinutesBothAlertsShowOnceThenTheCountdownStops() throws Exception {
        try (Meeting m = new Meeting(68_000)) {
            m.join();
            String one = app.getString(R.string.ids_leave_0004, 1);
            // The supplier returns only when exactly two toasts have shown, so a third toast
            // before the check makes this wait time out.
            until("the one-minute toast", 15, () -> ShadowToast.shownToastCount() == 2 ? one : null);
            Meeting.pump(2_000);
            // Two further seconds of pumping add no toast, so neither alert repeats.
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals(one, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void endMovedByTheServerBringsTheFiveMinuteAlertAtOnceAndTheOneMinuteAlertAfter() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            // Lets the app settle on the original end time before the server moves it.
            Meeting.pump(1_000);
            m.server.setEndTime(Meeting.SESSION, System.currentTimeMillis() + 70_000);
            // 70 s is already under five minutes, so that alert must come within 3 s.
            until("the five-minute alert", 3, () -> ShadowToast.shownToastCount() == 1 ? "" : null);
            long five = System.currentTimeMillis();
            until("the one-minute alert", 15, () -> ShadowToast.shownToastCount() == 2 ? "" : null);
            // The one-minute alert waits until a minute remains, about 10 s after the move; more
            // than 7 s leaves room for timing slack.
            assertTrue(System.currentTimeMillis() - five > 7_000);
        }
    }

    @Test
    public void callPermissionRequestShowsTheDialogAndAcceptGrantsTheAuthority() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            try (Peer bob = peer(m, "bob", "Bob")) {
                // Value 2 goes with the presenter row text, just as 0 goes with camera and 1 with
                // moderator in the tests below.
                send(bob, 17, 0, 2);
                String row = app.getString(R.string.call_permission_request, "Bob", app.getString(R.string.call_permission_type_presenter));
                // The returned view is the row's text, and its parent's child 1 is the accept
                // control.
                View text = until("the request", 10, () -> shown(row));
                ((ViewGroup) text.getParent()).getChildAt(1).performClick();
                Meeting.waitUntil("Bob presenter", () -> info().presenter == bob.code && m.session.presenter == bob.code);
                assertNull(shown(row));
                // Handing out presenter does not make the app a supremacy user.
                assertFalse(info().isSupremacyUser());
            }
        }
    }

    @Test
    public void acceptedCameraRequestPutsTheRequesterOnAir() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            try (Peer bob = peer(m, "bob", "Bob")) {
                send(bob, 17, 0, 0);
                String row = app.getString(R.string.call_permission_request, "Bob", app.getString(R.string.call_permission_type_cam));
                ((ViewGroup) until("the request", 10, () -> shown(row)).getParent()).getChildAt(1).performClick();
                TPacket grant = bob.until(7, 11);
                // The grant names bob first, then the granting user, which bob copies into his
                // start packet.
                assertEquals(bob.code, grant.readDWORD());
                TPacket start = Peer.packet(7, 4); // Bob starts as the app does on a grant: itself, then the granting user
                for (long f : new long[]{bob.code, grant.readDWORD(), 0, 0, 0, 0}) start.write((int) f);
                start.write((byte) 1);
                bob.send(start);
                Meeting.waitUntil("Bob on air", () -> m.server.user(bob.code).onAir && UserManager.getInstance().getUser(bob.code).onAir());
                // Only the requester is put on air.
                assertFalse(m.server.user(info().myCode()).onAir);
            }
        }
    }

    @Test
    public void lockedAvControlAsksTheSupremacyUserWhoseAcceptPutsTheAppOnAir() throws Exception {
        try (Meeting m = new Meeting(); Peer bob = new Peer(m.server.dtsPort())) {
            bob.join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD);
            // bob joins and the lock is set before the app joins, so the app arrives under the
            // lock with bob as the user to ask.
            m.server.setLockVAControl(Meeting.SESSION, true, true);
            MainActivity a = m.join();
            Meeting.waitUntil("the app's registration", () -> info().userCode != bob.code && info().myInfo.code() == info().userCode);
            // With the lock on, the meeting toggle asks for permission through a dialog.
            a.findViewById(R.id.main_toolbar_meeting_on_off).performClick();
            Dialog ask = until("the request dialog", 5, () -> dialog(app.getString(R.string.ids_app_0305, "Bob")));
            ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Meeting.pump(100);
            TPacket request = bob.until(6, 17);
            assertEquals(bob.code, request.readDWORD());
            assertEquals(info().myCode(), request.readDWORD());
            // The request goes to bob from the app with value 0, the value paired with camera
            // requests above.
            assertEquals(0, request.readByte());
            TPacket grant = Peer.packet(7, 11); // Bob's accept, as the app sends it (doAcceptCall)
            grant.write((int) info().myCode());
            grant.write((int) bob.code);
            grant.write((byte) 1);
            grant.write(-1);
            grant.write((byte) 2);
            bob.send(grant);
            // The app goes on air only after bob's grant, both on the server and in its own user
            // info.
            Meeting.waitUntil("the app on air", () -> m.server.user(info().myCode()).onAir && info().myInfo.onAir());
        }
    }

    @Test
    public void requestsAreKeptOnceLeaveWithTheirUserAndRejectGrantsNothing() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            try (Peer bob = peer(m, "bob", "Bob"); Peer carol = peer(m, "carol", "Carol")) {
                String bobRow = app.getString(R.string.call_permission_request, "Bob", app.getString(R.string.call_permission_type_moderator));
                String carolRow = app.getString(R.string.call_permission_request, "Carol", app.getString(R.string.call_permission_type_moderator));
                send(bob, 17, 0, 1);
                // The second identical request from bob adds no row, so the list holds two
                // children, one per user.
                send(bob, 17, 0, 1);
                send(carol, 17, 0, 1);
                // The text's parent is the row, and the row's parent is the list.
                ViewGroup list = until("both requests", 10, () -> shown(carolRow) != null ? (ViewGroup) shown(bobRow).getParent().getParent() : null);
                assertEquals(2, list.getChildCount());
                carol.close();
                // carol's disconnect removes her row while bob's stays.
                until("Carol's request to go", 10, () -> shown(carolRow) == null && shown(bobRow) != null ? list : null);
                ((ViewGroup) shown(bobRow).getParent()).getChildAt(2).performClick();
                // Child 2 of the row is reject; clicking it removes bob's row at once.
                assertNull(shown(bobRow));
                // Half a second of pumping gives any role change time to arrive, yet the moderator
                // stays the app on both sides.
                Meeting.pump(500);
                assertEquals(info().myCode(), info().moderator);
                assertEquals(info().myCode(), m.session.moderator);
            }
        }
    }

    @Test
    public void examStartAsksToOpenTheExamAndTheMenuButtonOpensItToo() throws Exception {
        try (Meeting m = new Meeting()) {
            // The URL must be on the session before join, so the exam start has a page to open.
            m.session.examURL = EXAM;
            MainActivity a = m.join();
            m.server.examStart(Meeting.SESSION, true);
            String ask = app.getString(R.string.meetingAskExamOpen, app.getString(R.string.meetingAskExamOpenNo));
            until("the exam question", 10, () -> shown(ask));
            ((Button) shown(app.getString(R.string.meetingAskExamOpenYes))).performClick();
            // Yes opens the URL as a VIEW intent.
            assertEquals(EXAM, until("the exam page", 3, () -> opened(a)));
            a.findViewById(R.id.main_setting_open).performClick();
            View exam = a.findViewById(R.id.main_menu_exam);
            // The menu's exam button is shown and enabled while the exam runs.
            assertTrue(exam.isShown() && exam.isEnabled());
            exam.performClick();
            assertEquals(EXAM, until("the exam page again", 3, () -> opened(a)));
        }
    }

    @Test
    public void examRunningAtJoinAsksAndItsEndDisablesTheMenuButton() throws Exception {
        try (Meeting m = new Meeting()) {
            m.session.examURL = EXAM;
            m.session.examStart = true;
            MainActivity a = m.join();
            String ask = app.getString(R.string.meetingAskExamOpen, app.getString(R.string.meetingAskExamOpenNo));
            until("the exam question", 10, () -> shown(ask));
            ((Button) shown(app.getString(R.string.meetingAskExamOpenNo))).performClick();
            // After No, 700 ms pass without any page opening.
            Meeting.pump(700);
            assertNull(opened(a));
            m.server.examStart(Meeting.SESSION, false);
            Meeting.waitUntil("the exam end", () -> !info().examStart);
            a.findViewById(R.id.main_setting_open).performClick();
            assertTrue(a.findViewById(R.id.main_menu_exam).isShown());
            // Once the exam ends, the button stays visible but disabled.
            assertFalse(a.findViewById(R.id.main_menu_exam).isEnabled());
        }
    }

    @Test
    public void recordingAndPictureResultsFillTheRecordingMenu() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity a = m.join();
            a.findViewById(R.id.main_setting_open).performClick();
            a.findViewById(R.id.main_menu_tab_record).performClick();
            // Start, stop and picture each add one result row, in that order.
            a.findViewById(R.id.main_menu_record_start).performClick();
            a.findViewById(R.id.main_menu_record_stop).performClick();
            a.findViewById(R.id.main_menu_take_picture).performClick();
            ListView list = a.findViewById(R.id.main_menu_record_list);
            Meeting.waitUntil("three results", () -> list.getAdapter().getCount() == 3);
            assertTrue(list.isShown());
            List<Object> rows = new ArrayList<>();
            for (int i = 0; i < 3; i++) rows.add(list.getAdapter().getItem(i));
            // The session name becomes the picture file's name, and the start row carries an empty
            // name.
            assertEquals(List.of(app.getString(R.string.menuRecordingResult, 1, ""),
                    app.getString(R.string.menuRecordingResult, 1, "record1.mp4"),
                    app.getString(R.string.menuRecordingResult, 1, "Weekly.jpg")), rows);
        }
    }

    @Test
    public void userInfoAndStatusRequestsAreAnswered() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            long me = info().myCode();
            try (Peer bob = peer(m, "bob", "Bob")) {
                TPacket gain = Peer.packet(6, 30);
                gain.write((int) me);
                gain.write((int) bob.code);
                // A mode byte and the int value 150, sent to the app before the status request
                // below.
                gain.write((byte) 0x0A);
                gain.write(150);
                bob.send(gain);
                // Value 0 asks for status, and the app answers with three packets.
                send(bob, 30, me, 0);
                int[] modes = new int[3];
                for (int i = 0; i < 3; i++) {
                    TPacket r = bob.until(6, 30);
                    assertEquals(bob.code, r.readDWORD());
                    assertEquals(me, r.readDWORD());
                    modes[i] = r.readByte();
                    // A 16-bit field sits between the mode and each mode's data.
                    r.readWORD();
                    // Mode 8 carries back the 150 sent above, after four more bytes.
                    if (modes[i] == 8) assertEquals(150, r.skipRead(4).readInt());
                    if (modes[i] == 15) assertEquals("127.0.0.1", bob.seed.readEncStringW(r));
                    // Mode 7 reports the processor count the JVM sees, after eight bytes.
                    if (modes[i] == 7) assertEquals(Runtime.getRuntime().availableProcessors(), r.skipRead(8).readInt());
                }
                assertArrayEquals(new int[]{8, 15, 7}, modes);
                send(bob, 31, me, 3);
                TPacket r = bob.until(6, 31).skipRead(8);
                // Value 3 brings two replies; the first starts with byte 2, then text with the
                // session code and name.
                assertEquals(2, r.readByte());
                assertTrue(bob.seed.readEncStringW(r).contains("Session Code\t: 1001 (Weekly)"));
                // skipRead(9) passes the receiver, the sender and one byte.
                assertTrue(bob.seed.readEncStringW(bob.until(6, 31).skipRead(9)).startsWith("Device Info : "));
            }
        }
    }

    @Test
    public void netStatusGoesToEachMonitorUntilTheLastOneStops() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            long me = info().myCode();
            try (Peer bob = peer(m, "bob", "Bob"); Peer carol = peer(m, "carol", "Carol")) {
                send(bob, 37, me, 1);
                TPacket d = bob.until(6, 38);
                // The whole packet is 4 + 1 + 8 + 80 = 93 bytes.
                assertEquals(4 + 1 + 8 + 80, d.GetPacketLength());
                assertEquals(bob.code, d.readDWORD());
                send(carol, 37, me, 1);
                carol.until(6, 38);
                // bob stops monitoring, yet carol still receives data, so the app keeps sending
                // while any monitor remains.
                send(bob, 37, me, 0);
                carol.until(6, 38);
                assertTrue(m.server.user(me).netStatus);
                carol.close();
                // When the last monitor disconnects, the app stops.
                Meeting.waitUntil("the status to stop", () -> !m.server.user(me).netStatus);
            }
        }
    }

    @Test
    public void wrongSessionPasswordEndsInTheAppsDialog() throws Exception {
        try (Meeting m = new Meeting()) {
            // Enters through LauncherActivity from a link, the way a user does.
            LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(m.throughLink(Meeting.SESSION, "alice@example.com", "Alice")))).setup().get();
            Intent next = until("the meeting screen", 10, () -> shadowOf(l).getNextStartedActivity());
            // The password changes after the launcher hands off and before MainActivity joins, so
            // the join uses a password the server no longer accepts.
            m.server.defineSession(Meeting.SESSION, "Weekly", "changed", 0);
            m.main = Robolectric.buildActivity(MainActivity.class, next).setup();
            m.service.create().startCommand(0, 1);
            Dialog d = until("the dialog", 10, () -> dialog(app.getString(R.string.ids_app_0404)));
            // The rejected join leaves no user on the server.
            assertTrue(m.server.users(Meeting.SESSION).isEmpty());
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Meeting.pump(100);
            // OK on the dialog goes back to FrontMeetingActivity.
            assertEquals(FrontMeetingActivity.class.getName(), shadowOf(m.main.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
