package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.Services.ForegroundService;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The Robolectric application, used to format expected strings and to reach system services
     * and their shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lostServerOffersRetryWithItsAddressAndRetryRegistersAgainOnWifiStillOnAir() throws Exception {
        try (Meeting m = new Meeting()) {
            View button = m.join().findViewById(R.id.main_toolbar_meeting_on_off);
            button.performClick();
            until("on air", 5, () -> m.server.user(me()).onAir);
            network(ConnectivityManager.TYPE_WIFI);
            // Listening is stopped before the drop, so the app's automatic reconnects cannot get
            // through and the retry dialog is eventually reached.
            m.server.listenDts(false);
            m.server.drop(me(), false);
            until("the wait message", 5, () -> shown(app.getString(R.string.ids_app_0103)));
            assertFalse(m.server.users(Meeting.SESSION).containsKey(me()));
            Dialog retry = until("the retry dialog", 25, () -> shown(app.getString(R.string.ids_app_0102, "127.0.0.1", m.server.dtsPort())));
            assertNull(shown(app.getString(R.string.ids_app_0103)));
            m.server.listenDts(true);
            ((AlertDialog) retry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until("the wait message", 5, () -> shown(app.getString(R.string.ids_app_0103)));
            // Registration counts as finished only when the server lists the user again and the
            // wait message has closed; either one alone is not enough.
            until("the registration", 15, () -> m.server.users(Meeting.SESSION).containsKey(me())
                    && shown(app.getString(R.string.ids_app_0103)) == null);
            // The button's tag holds the drawable resource id it shows, which lets the test check
            // the icon state alongside the server's onAir flag.
            until("on air again", 5, () -> m.server.user(me()).onAir && button.getTag().equals(R.drawable.ic_live_toolbar_meeting_on));
            button.performClick();
            until("off air", 5, () -> !m.server.user(me()).onAir && button.getTag().equals(R.drawable.ic_live_toolbar_meeting_off));
        }
    }

    /**
     * On a mobile network the app asks the ids_app_0107 question first. The 500 ms pump followed
     * by the null check shows that no wait message, and so no reconnect, appears before the user
     * answers. After the retry dialog's negative button, the next activity started must be
     * FrontMeetingActivity.
     */
    @Test
    public void offWifiAsksBeforeReconnectingAndCancelGoesToTheFrontScreen() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity main = m.join();
            network(ConnectivityManager.TYPE_MOBILE);
            m.server.listenDts(false);
            m.server.drop(me(), false);
            Dialog ask = until("the Wi-Fi question", 5, () -> shown(app.getString(R.string.ids_app_0107)));
            Meeting.pump(500);
            assertNull(shown(app.getString(R.string.ids_app_0103)));
            ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until("the wait message", 5, () -> shown(app.getString(R.string.ids_app_0103)));
            Dialog retry = until("the retry dialog", 25, () -> shown(app.getString(R.string.ids_app_0102, "127.0.0.1", m.server.dtsPort())));
            ((AlertDialog) retry).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Meeting.pump(100);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(FrontMeetingActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /**
     * DTS listening is off before the app enters through the link, so the very first connect
     * fails. That failure shows string ids_app_0100, not the ids_app_0102 of a lost connection.
     * After Retry succeeds, drop is called with true. The wait message must then clear by itself,
     * no retry dialog naming the CSS port may show, and the user must still be registered.
     */
    @Test
    public void firstConnectFailureOffersRetryAndAContentServerLossIsRecovered() throws Exception {
        try (Meeting m = new Meeting()) {
            network(ConnectivityManager.TYPE_WIFI);
            m.server.listenDts(false);
            m.enter(m.throughLink(Meeting.SESSION, "alice@example.com", "Alice"));
            Dialog retry = until("the retry dialog", 15, () -> shown(app.getString(R.string.ids_app_0100, "127.0.0.1", m.server.dtsPort())));
            m.server.listenDts(true);
            ((AlertDialog) retry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until("the registration", 15, () -> m.server.users(Meeting.SESSION).containsKey(me())
                    && shown(app.getString(R.string.ids_app_0103)) == null);
            m.server.drop(me(), true);
            until("the wait message", 5, () -> shown(app.getString(R.string.ids_app_0103)));
            until("the content server", 25, () -> shown(app.getString(R.string.ids_app_0103)) == null);
            assertNull(shown(app.getString(R.string.ids_app_0102, "127.0.0.1", m.server.cssPort())));
            assertTrue(m.server.users(Meeting.SESSION).containsKey(me()));
        }
    }

    /**
     * With the server reporting dtsVersion 1, the app shows the ids_app_0405 dialog. Pressing OK
     * must finish MainActivity and leave the server's session with no users.
     */
    @Test
    public void anotherServerVersionShowsTheVersionDialogAndOkFinishesTheMeeting() throws Exception {
        try (Meeting m = new Meeting()) {
            m.server.dtsVersion = 1;
            MainActivity main = m.enter(m.throughLink(Meeting.SESSION, "alice@example.com", "Alice"));
            Dialog version = until("the version dialog", 10, () -> shown(app.getString(R.string.ids_app_0405)));
            ((AlertDialog) version).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Meeting.pump(100);
            assertTrue(main.isFinishing());
            assertTrue(m.server.users(Meeting.SESSION).isEmpty());
        }
    }

    /**
     * Robolectric does not deliver startService intents by itself, so deliverStarts hands them to
     * the service before each check of notification 4871. The title starts as
     * ids_background_alert_0001 with text "Weekly". After the activity is paused and the user is
     * kicked, the title must be ids_app_0401.
     */
    @Test
    public void kickedInTheBackgroundPutsTheMessageIntoTheOngoingNotification() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            ForegroundService service = Robolectric.setupService(ForegroundService.class);
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            deliverStarts(service);
            Notification n = shadowOf(nm).getNotification(4871);
            assertEquals(app.getString(R.string.ids_background_alert_0001), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Weekly", n.extras.getString(Notification.EXTRA_TEXT));
            // Pausing puts the activity into the background before the kick, which is the case
            // this test covers.
            m.main.pause();
            m.server.kick(me(), 1);
            Meeting.waitUntil("the kick", () -> shown(app.getString(R.string.ids_app_0401)) != null);
            deliverStarts(service);
            assertEquals(app.getString(R.string.ids_app_0401), shadowOf(nm).getNotification(4871).extras.getString(Notification.EXTRA_TITLE));
        }
    }

    /**
     * Each pass sets the voice-call stream to 2 and music to 5, presses volume up, then taps mic
     * mute, which must flip stereoMode. The existing note gives the expected numbers: in stereo
     * mode music reads 5 + 1 = 6, and otherwise 2 + 1 = 3. Two passes cover both modes whichever
     * one the app starts in.
     */
    @Test
    public void volumeKeysAdjustTheVoiceStreamOrMusicWhenTheMicIsMutedOrBluetoothSco() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity main = m.join();
            AudioManager am = app.getSystemService(AudioManager.class);
            for (int i = 0; i < 2; i++) {
                boolean stereo = Main.getInstance().getSessionInfo().stereoMode;
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
                assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
                // the shadow sets every stream to the named stream's volume plus one
                assertEquals(stereo ? 6 : 3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
                main.findViewById(R.id.main_toolbar_mic_mute).performClick();
                assertNotEquals(stereo, Main.getInstance().getSessionInfo().stereoMode);
            }
            // A final tap is made if needed so that stereo mode is off before the Bluetooth SCO
            // case.
            if (Main.getInstance().getSessionInfo().stereoMode) main.findViewById(R.id.main_toolbar_mic_mute).performClick();
            shadowOf(am).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
            // With only a Bluetooth SCO output device, volume down is still reported as handled,
            // yet the voice-call stream must stay at 2.
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
            assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }
    }

    /**
     * Drains every start intent queued on the application so far, passing each to onStartCommand
     * with flags 0 and startId 1.
     */
    private void deliverStarts(ForegroundService service) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) service.onStartCommand(i, 0, 1);
    }

    private static long me() {
        return Main.getInstance().getSessionInfo().userCode;
    }

    /**
     * The network info reports a connected, available network of the given type with subtype 0;
     * the tests use Wi-Fi and mobile.
     */
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits up to the given seconds for a non-null, non-false answer. */
    private static <T> T until(String what, int seconds, Supplier<T> found) throws InterruptedException {
        // There are seconds * 50 tries with a 20 ms pump between them; for example, 5 seconds
        // gives 250 tries, or about 5 s of looper time plus the supplier's own run time.
        // Boolean.FALSE counts as not found, so Boolean suppliers work, while a Dialog result is
        // returned as it is.
        for (int i = 0; i < seconds * 50; i++) {
            T t = found.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Meeting.pump(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The showing dialog with a view that reads text, or null. */
    private static Dialog shown(String text) {
        // The isShowing check keeps dialogs that have already been dismissed from matching.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && has(d.getWindow().getDecorView(), text)) return d;
        return null;
    }

    /**
     * A depth-first search over the view tree. contentEquals compares by characters, so styled
     * text matches too, but a TextView holding the text as part of a longer string does not.
     */
    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
