/*
 * Robolectric tests that join MainActivity to the Meeting's server, often next to Peer
 * connections, and check how the app's screen follows session traffic. They cover the user list
 * labels, moderator handover, chat in both directions, the mute-all lock, the kick, close and
 * leave flows, and the notification banner. Each test opens its Meeting and peers in
 * try-with-resources, so sockets close even when an assertion fails. Each test then alternates
 * between sending packets or calling the server and waiting on a condition over the app's views or
 * SessionInfo. The helpers read list rows as strings and image buttons as the resource id their
 * drawable came from.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingControlTest {
    private static SessionInfo info() {
        return Main.getInstance().getSessionInfo();
    }

    private static Peer peer(Meeting m, String id, String name) throws Exception {
        return new Peer(m.server.dtsPort()).join(Meeting.SESSION, id, name, Meeting.PASSWORD);
    }

    /** Joins after a peer: the codes restart with each server, so the app's registration is checked by code. */
    private static MainActivity joinAfter(Meeting m, Peer first) throws Exception {
        MainActivity a = m.join();
        // Three conditions must hold at once: the app's code differs from the peer's, matches its
        // own user entry, and is in the server's user map for the session. Only then do later
        // packets addressed with info().myCode() reach the app.
        Meeting.waitUntil("the app's registration", () -> info().userCode != first.code && info().myInfo.code() == info().userCode
                && m.server.users(Meeting.SESSION).containsKey(info().userCode));
        return a;
    }

    private static List<String> items(MainActivity a, int list) {
        List<String> out = new ArrayList<>();
        ListView v = a.findViewById(list);
        // Rows come back as toString() of each adapter item, in adapter order; an empty list gives
        // an empty result.
        for (int i = 0; i < v.getAdapter().getCount(); i++) out.add(v.getAdapter().getItem(i).toString());
        return out;
    }

    private static int image(MainActivity a, int id) {
        // Compares by the drawable resource id Robolectric recorded, so a test checks which icon
        // is shown rather than its pixels.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void muteAll(Peer p, boolean on) throws Exception {
        // Payload: session id, sender code, then one flag byte (1 on, 0 off), with the long values
        // narrowed to int.
        TPacket t = Peer.packet(5, 6);
        t.write((int) Meeting.SESSION);
        t.write((int) p.code);
        t.write((byte) (on ? 1 : 0));
        p.send(t);
    }

    private static void assertFrontScreen(MainActivity a) {
        // Takes the next started Intent from the shadow; the kick, close and leave tests all
        // expect it to target FrontMeetingActivity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FrontMeetingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void userListShowsTheAppAndEachUsersRoleAndCamera() throws Exception {
        try (Meeting m = new Meeting(); Peer bob = new Peer(m.server.dtsPort())) {
            bob.join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD);
            MainActivity a = joinAfter(m, bob);
            a.findViewById(R.id.main_setting_open).performClick();
            // Right after joining, the app's row is plain, and the first peer holds both moderator
            // and presenter.
            assertEquals(List.of("Alice (me)", "Bob · moderator · presenter"), items(a, R.id.main_menu_user_list));
            // Carries session, bob's code, flag 1 and the app's code; afterwards the app's row
            // reads as moderator who can draw, so the role has moved away from bob.
            TPacket hand = Peer.packet(3, 16);
            hand.write((int) Meeting.SESSION);
            hand.write((int) bob.code);
            hand.write((byte) 1);
            hand.write((int) info().myCode());
            bob.send(hand);
            Meeting.waitUntil("the app as moderator", () -> items(a, R.id.main_menu_user_list).get(0).equals("Alice (me) · moderator · can draw"));
            TPacket camera = Peer.packet(7, 4);
            // Six ints (bob's code twice, then four zeros) and flag byte 1; after this, bob's row
            // shows camera on and no longer shows moderator.
            for (int f : new int[]{(int) bob.code, (int) bob.code, 0, 0, 0, 0}) camera.write(f);
            camera.write((byte) 1);
            bob.send(camera);
            Meeting.waitUntil("Bob's camera", () -> items(a, R.id.main_menu_user_list).get(1).equals("Bob · presenter · camera on"));
            // Closing here while the try still holds bob is harmless, since closing an already
            // closed Socket again does nothing.
            bob.close();
            // With bob gone, only the app's own row is left, and it keeps its moderator label.
            Meeting.waitUntil("the app alone", () -> items(a, R.id.main_menu_user_list).equals(List.of("Alice (me) · moderator · can draw")));
        }
    }

    @Test
    public void moderatorLeavingHandsAuthorityToTheApp() throws Exception {
        try (Meeting m = new Meeting(); Peer carol = new Peer(m.server.dtsPort())) {
            // bob comes from peer() and is not a try resource, so the explicit close below is what
            // ends his connection.
            Peer bob = peer(m, "bob", "Bob");
            MainActivity a = joinAfter(m, bob);
            a.findViewById(R.id.main_setting_open).performClick();
            assertEquals(bob.code, info().moderator);
            // Mute-all stays disabled while another user is moderator.
            assertFalse(a.findViewById(R.id.main_menu_mute_all).isEnabled());
            carol.join(Meeting.SESSION, "carol", "Carol", Meeting.PASSWORD);
            // Three rows means carol is listed before bob leaves, so she is there to receive the
            // mute-all.
            Meeting.waitUntil("Carol in the list", () -> items(a, R.id.main_menu_user_list).size() == 3);
            bob.close();
            Meeting.waitUntil("the app to become moderator", () -> info().moderator == info().myCode()
                    && a.findViewById(R.id.main_menu_mute_all).isEnabled());
            a.findViewById(R.id.main_menu_mute_all).performClick();
            // carol's copy of the mute-all: skipRead(8) passes the session and sender ints,
            // leaving the on flag.
            assertEquals(1, carol.until(5, 6).skipRead(8).readByte());
            Meeting.waitUntil("mute-all on", () -> image(a, R.id.main_menu_mute_all) == R.drawable.svg_menu_mute_all_on);
            // The moderator's own mute-all does not mute its own mic.
            assertFalse(info().myInfo.micMute());
            m.server.setChatEnable(Meeting.SESSION, false);
            Meeting.waitUntil("chat disabled", () -> !info().enableChat);
            // In chatLinesTravelBothWaysAndFollowChatEnable a plain participant's input turns off;
            // here the app, as moderator, keeps its chat input enabled after chat is disabled.
            assertTrue(a.findViewById(R.id.main_menu_chat_input).isEnabled());
        }
    }

    @Test
    public void chatLinesTravelBothWaysAndFollowChatEnable() throws Exception {
        try (Meeting m = new Meeting(); Peer bob = new Peer(m.server.dtsPort())) {
            bob.join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD);
            MainActivity a = joinAfter(m, bob);
            // Receiver 0 reaches everyone, and the row reads as name, colon, text.
            bob.chat(0, "Hello all");
            Meeting.waitUntil("a line", () -> items(a, R.id.main_menu_chat_list).contains("Bob: Hello all"));
            bob.chat(info().myCode(), "Just you");
            // A line addressed to the app alone gets a leading asterisk.
            Meeting.waitUntil("a private line", () -> items(a, R.id.main_menu_chat_list).contains("*Bob: Just you"));
            m.server.breakoutMessage(Meeting.SESSION, 0, "Back in 5");
            // Breakout messages from the server are labelled with a Breakout tag and Host as the
            // sender.
            Meeting.waitUntil("a breakout line", () -> items(a, R.id.main_menu_chat_list).contains("[Breakout] Host: Back in 5"));
            EditText input = a.findViewById(R.id.main_menu_chat_input);
            input.setText("Hi Bob");
            a.findViewById(R.id.main_menu_chat_send).performClick();
            TPacket p = bob.until(6, 2);
            // The outgoing packet holds receiver 0, the app's code, then the text encrypted with
            // SEED, which bob decrypts with the key he got in join.
            assertEquals(0, p.readDWORD());
            assertEquals(info().myCode(), p.readDWORD());
            assertEquals("Hi Bob", bob.seed.readEncStringW(p));
            // Index 3 is the fourth row: the three received lines come first, then the app's own
            // line.
            assertEquals("Alice: Hi Bob", items(a, R.id.main_menu_chat_list).get(3));
            // Sending clears the input field.
            assertEquals("", input.getText().toString());
            m.server.setChatEnable(Meeting.SESSION, false);
            Meeting.waitUntil("chat off", () -> !input.isEnabled() && !a.findViewById(R.id.main_menu_chat_send).isEnabled());
            m.server.setChatEnable(Meeting.SESSION, true);
            // Re-enabling chat turns the input back on; only the input is checked here.
            Meeting.waitUntil("chat on", input::isEnabled);
        }
    }

    @Test
    public void muteAllFromTheModeratorLocksTheMicUntilUnmuteIsAllowed() throws Exception {
        try (Meeting m = new Meeting(); Peer bob = new Peer(m.server.dtsPort())) {
            // Set before the app joins, so the session starts with unmuting locked.
            m.session.allowMicUnMute = false;
            bob.join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD);
            MainActivity a = joinAfter(m, bob);
            View mic = a.findViewById(R.id.main_toolbar_mic_mute);
            Meeting.waitUntil("mic on", () -> image(a, R.id.main_toolbar_mic_mute) == R.drawable.ic_live_toolbar_mic_on);
            muteAll(bob, true);
            // bob is moderator here, so his mute-all reaches the app. The toolbar icon turns off,
            // the mute-all flag is set, the mic button is disabled and the menu icon shows
            // mute-all on.
            Meeting.waitUntil("mic muted by all", () -> image(a, R.id.main_toolbar_mic_mute) == R.drawable.ic_live_toolbar_mic_off);
            assertTrue(info().myInfo.getMicMuteAll());
            assertFalse(mic.isEnabled());
            assertEquals(R.drawable.svg_menu_mute_all_on, image(a, R.id.main_menu_mute_all));
            // A click while locked must leave the mic muted.
            mic.performClick();
            assertTrue(info().myInfo.micMute());
            m.server.setAllowMicUnMute(Meeting.SESSION, true);
            // Allowing unmute from the server re-enables the button, and the next click then
            // unmutes.
            Meeting.waitUntil("mic unlocked", mic::isEnabled);
            mic.performClick();
            // bob sees the unmute in a 6/29 packet: after two skipped ints come the app's code and
            // flag 0.
            TPacket p = bob.until(6, 29).skipRead(8);
            assertEquals(info().myCode(), p.readDWORD());
            assertEquals(0, p.readByte());
            assertEquals(R.drawable.ic_live_toolbar_mic_on, image(a, R.id.main_toolbar_mic_mute));
        }
    }

    @Test
    public void kickShowsTheAdminDialogAndOkReturnsToTheFrontScreen() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity a = m.join();
            // With argument 1, the kick is expected to show the dialog whose text is ids_app_0401.
            m.server.kick(info().myCode(), 1);
            Meeting.waitUntil("the kick dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && a.getString(R.string.ids_app_0401).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Meeting.pump(100);
            assertFrontScreen(a);
        }
    }

    @Test
    public void sessionCloseShowsTheClosedDialog() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity a = m.join();
            m.server.closeSession(Meeting.SESSION);
            Meeting.waitUntil("the close dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && a.getString(R.string.ids_leave_0006).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The closed-session dialog cannot be cancelled, so only its positive button leads
            // out.
            assertFalse(shadowOf(d).isCancelable());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Meeting.pump(100);
            assertFrontScreen(a);
        }
    }

    @Test
    public void leaveAsksFirstThenReturnsToTheFrontScreen() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity a = m.join();
            View panel = a.findViewById(R.id.main_view_leave);
            a.findViewById(R.id.main_setting_open).performClick();
            // The first back press, with the menu open, only closes the menu, and the leave panel
            // stays hidden.
            a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(View.GONE, a.findViewById(R.id.main_menu).getVisibility());
            assertEquals(View.GONE, panel.getVisibility());
            // A second back press, with nothing open, shows the leave panel.
            a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(View.VISIBLE, panel.getVisibility());
            a.findViewById(R.id.main_leave_cancel).performClick();
            assertEquals(View.GONE, panel.getVisibility());
            // Cancel hides the panel and starts no activity.
            assertNull(shadowOf(a).getNextStartedActivity());
            Main.getInstance().postMessage(6002);
            Meeting.pump(100);
            // Applying the leave goes to the front screen, and the server's session list empties.
            a.findViewById(R.id.main_leave_apply).performClick();
            Meeting.pump(100);
            assertFrontScreen(a);
            Meeting.waitUntil("the app to leave the server", () -> m.server.users(Meeting.SESSION).isEmpty());
        }
    }

    @Test
    public void displayedNotificationShowsItsText() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity a = m.join();
            TextView banner = a.findViewById(R.id.displayNotificationView);
            m.server.notify(Meeting.SESSION, "Break until 3 pm");
            // The banner becomes visible once the server's notification arrives and shows its text
            // unchanged.
            Meeting.waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);
            assertEquals("Break until 3 pm", banner.getText().toString());
        }
    }
}
