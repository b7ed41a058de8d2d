/*
 * Checks that entering through a portal link puts the app in the session named "Weekly", posts a
 * notification whose text is that name, and tracks a second participant joining and leaving.
 * Meeting provides the server and the join, and Peer connects as another user on the server's DTS
 * port.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.MainSingleton.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    @Test
    public void throughLinkEntersTheMeetingAndSeesAPeer() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            assertEquals("Weekly", Main.getInstance().getSessionInfo().sessionName);
            NotificationManager notifications = (NotificationManager) m.main.get().getSystemService(Context.NOTIFICATION_SERVICE);
            // get(0) expects the meeting notification to be the first one posted in this test's
            // application.
            assertEquals("Weekly", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
            // Closing Bob at the end of this try block makes him leave, so the wait below expects
            // the server to list only the app's own user.
            try (Peer bob = new Peer(m.server.dtsPort()).join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD)) {
                Meeting.waitUntil("bob to show", () -> UserManager.getInstance().getUser(bob.code) != null);
            }
            Meeting.waitUntil("bob to leave", () -> UserManager.getInstance().getUser(Main.getInstance().getSessionInfo().userCode) != null
                    && m.server.users(Meeting.SESSION).size() == 1);
            assertTrue(m.server.users(Meeting.SESSION).containsKey(Main.getInstance().getSessionInfo().userCode));
        }
    }
}
