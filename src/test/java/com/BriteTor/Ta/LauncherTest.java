package com.BriteTor.Ta;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;
import com.BriteTor.Ta.breakoutPages.JoinMeetingActivity;
import com.BriteTor.Ta.breakoutPages.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static LauncherActivity launch(String link) {
        // A null link gives a MAIN start; otherwise a VIEW intent carries the link as its data.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static Intent next(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes that intent and a second call would return null.
        Meeting.waitUntil("the next screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String screen(Intent started) {
        return started.getComponent().getClassName();
    }

    @Test
    public void normalStartOpensTheFrontScreenOrReturnsToTheRunningMeeting() throws Exception {
        TApplication.Companion.setMainInBackground(false);
        try (Meeting m = new Meeting()) {
            LauncherActivity launcher = launch(null);
            Intent front = next(launcher);
            assertEquals(FrontMeetingActivity.class.getName(), screen(front));
            // A cancelled result from the front screen is expected to make the launcher finish
            // instead of waiting.
            shadowOf(launcher).receiveResult(front, Activity.RESULT_CANCELED, null);
            assertTrue(launcher.isFinishing());

            m.join();
            // Pausing the meeting screen leaves a meeting running behind it, so the next plain
            // start must go to MainActivity rather than the front screen.
            m.main.pause();
            assertEquals(MainActivity.class.getName(), screen(next(launch(null))));
            // The activity is resumed so that close can take it through pause, stop and destroy in
            // order.
            m.main.resume();
        }
    }

    @Test
    public void meetingLinkOpensTheJoinScreenWhichEntersUnderTheTypedName() throws Exception {
        try (Meeting m = new Meeting()) {
            // This link carries its session id and name as plain text, unlike the encrypted fields
            // that Meeting.throughLink builds.
            Intent join = next(launch("tomms://?action=meeting&sessionid=" + Meeting.SESSION + "&userid=carol@example.com&username=Carol"
                    + "&portalAddress=http://portal.test&apiAddress=" + m.server.apiUrl()));
            assertEquals(JoinMeetingActivity.class.getName(), screen(join));
            // A link naming another host leaves the servers as set.
            assertEquals(m.server.apiUrl(), TConfig.getInstance().getPortalServerUrl());
            // The join screen is built from the intent the launcher started, so it shows the
            // link's session id and name.
            JoinMeetingActivity screen = Robolectric.buildActivity(JoinMeetingActivity.class, join).setup().get();
            assertEquals(String.valueOf(Meeting.SESSION), ((TextView) screen.findViewById(R.id.join_sessionID)).getText().toString());
            TextView name = screen.findViewById(R.id.join_userName);
            assertEquals("Carol", name.getText().toString());
            // An empty name must block the join: after 300 ms of pumping, no activity has been
            // started.
            name.setText("");
            screen.findViewById(R.id.join_doJoin).performClick();
            Meeting.pump(300);
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
            name.setText("Dave");
            screen.findViewById(R.id.join_doJoin).performClick();
            // open waits for the MainActivity intent from the join screen and builds it, and
            // registered then waits until the server lists the app under its user code.
            m.registered(m.open(screen));
            // The server's user map goes from user code to display name, so this shows the typed
            // name replaced Carol from the link.
            assertEquals("Dave", m.server.users(Meeting.SESSION).get(Main.getInstance().getSessionInfo().userCode));
        }
    }

    @Test
    public void permissionAnswersShowTheirDialogsOrEnter() throws Exception {
        try (Meeting m = new Meeting()) {
            // With all three permissions denied, the launcher asks first for notifications alone,
            // then for camera and microphone together.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(POST_NOTIFICATIONS, CAMERA, RECORD_AUDIO);
            LauncherActivity launcher = launch(m.throughLink(Meeting.SESSION, "alice@example.com", "Alice"));
            ShadowActivity.PermissionsRequest ask = shadowOf(launcher).getLastRequestedPermission();
            assertEquals(POST_NOTIFICATIONS, ask.requestedPermissions[0]);
            // A notification denial still moves the launcher on to the two-permission media
            // request.
            launcher.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PERMISSION_DENIED});
            Meeting.waitUntil("the camera and mic request", () -> shadowOf(launcher).getLastRequestedPermission().requestedPermissions.length == 2);
            ShadowActivity.PermissionsRequest media = shadowOf(launcher).getLastRequestedPermission();

            // Each row answers the two permissions in the order of media.requestedPermissions.
            // messages holds the dialog text for the same row: both denied joins two strings with
            // a space, and each single denial has a string of its own.
            int[][] answers = {{PERMISSION_DENIED, PERMISSION_DENIED}, {PERMISSION_DENIED, PERMISSION_GRANTED}, {PERMISSION_GRANTED, PERMISSION_DENIED}};
            String[] messages = {launcher.getString(R.string.ids_app_0209) + " " + launcher.getString(R.string.ids_app_0210),
                    launcher.getString(R.string.ids_app_0207), launcher.getString(R.string.ids_app_0208)};
            for (int i = 0; i < answers.length; i++) {
                launcher.onRequestPermissionsResult(media.requestCode, media.requestedPermissions, answers[i]);
                assertEquals(messages[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
            // Makes the shadow's permission state match the all-granted answer that follows.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
            launcher.onRequestPermissionsResult(media.requestCode, media.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
            assertEquals(MainActivity.class.getName(), screen(next(launcher)));
        }
    }

    @Test
    public void launcherClosesWhenTheApiIsUnreachable() throws Exception {
        // Notifications are granted so the launcher does not stop at its first permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // Both URLs point at loopback port 1, where the test expects nothing to answer.
        TConfig.getInstance().setServerUrl("http://127.0.0.1:1", "http://127.0.0.1:1/api");
        LauncherActivity launcher = launch(null);
        Meeting.waitUntil("the launcher to close", launcher::isFinishing);
        // After the launcher finishes, 700 more ms of pumping show that it never starts a screen
        // late.
        Meeting.pump(700);
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }
}
