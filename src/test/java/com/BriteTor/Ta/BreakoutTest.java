/*
 * Tests how the app follows breakout groups, using a Meeting harness whose server starts,
 * messages, stops and closes breakouts. Each test seeds contents with `content`, joins, and then
 * drives the breakout from the server side. It polls with Meeting.waitUntil until the share list
 * (`shareList`), the chat list (`chatShows`) or the server's user table (`in`) shows the change.
 * Group n of a session is addressed as Meeting.SESSION * 100 + n; for example, if SESSION were 12,
 * group 1 would be session 1201. The app's own state is read back through the Main singleton's
 * session info and launcher parameters.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BreakoutTest {
    /** A finished content of the stand-in CSS (its class is package-private there). */
    @SuppressWarnings("unchecked")
    private static void content(StubServer.Session s, long id, String name, int group) throws Exception {
        // The fields are set by name through reflection, so renaming any of them in
        // stubs.Css$Content fails here at run time with NoSuchFieldException instead of at compile
        // time.
        Class<?> type = Class.forName("stubs.Css$Content");
        Object c = type.getConstructor().newInstance();
        type.getField("id").setLong(c, id);
        type.getField("type").setInt(c, 1);
        type.getField("name").set(c, name);
        type.getField("breakout").setInt(c, group);
        // After setting the three flags, the object is stored in the session's contents map under
        // its id through an unchecked cast; calling this again with the same id replaces the
        // earlier content.
        for (String f : new String[]{"approval", "accessable", "done"}) type.getField(f).setBoolean(c, true);
        ((Map<Long, Object>) (Map<?, ?>) s.contents).put(id, c);
    }

    /**
     * Reads every row the adapter holds, not just the rows attached on screen, by creating and
     * binding a fresh view holder for each position. Titles are trimmed because the rows carry
     * leading spaces, as ContentTest's "   beach" check shows.
     */
    private static List<String> shareList(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.main_share_recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.main_share_list_item_title)).getText().toString().trim());
        }
        return names;
    }

    /**
     * Matches a substring of each adapter item's toString, so a chat line is found even when it
     * holds more text than the message itself.
     */
    private static boolean chatShows(MainActivity a, String text) {
        ListAdapter chat = ((ListView) a.findViewById(R.id.main_menu_chat_list)).getAdapter();
        for (int i = 0; i < chat.getCount(); i++) if (chat.getItem(i).toString().contains(text)) return true;
        return false;
    }

    /**
     * The myInfo null check makes this return false, rather than go on to the server lookup, while
     * the app has not yet received its own user info; polls can therefore call it right after
     * joining.
     */
    private static boolean in(Meeting m, long session) {
        return Main.getInstance().getSessionInfo().myInfo != null
                && m.server.users(session).containsKey(Main.getInstance().getSessionInfo().userCode);
    }

    /**
     * Group 0's content is "Agenda" and group 1's is "Group notes". Before the breakout the list
     * shows both, inside group 1 it shows only group 1's content, and after the close it shows
     * only group 0's. At the end, breakoutNumber must be back at 0.
     */
    @Test
    public void breakoutMovesTheAppIntoItsGroupAndBack() throws Exception {
        try (Meeting m = new Meeting()) {
            content(m.session, 1, "Agenda", 0);
            content(m.session, 2, "Group notes", 1);
            MainActivity a = m.join();
            // Waiting for both rows first means the later equality checks run against a list the
            // app has already loaded, not one that is still empty.
            Meeting.waitUntil("both contents", () -> shareList(a).size() == 2);

            // The map assigns only the app's own user, to group 1.
            m.server.startBreakout(Meeting.SESSION, Map.of(Main.getInstance().getSessionInfo().userCode, 1));
            Meeting.waitUntil("the move into group 1", () -> in(m, Meeting.SESSION * 100 + 1));
            Meeting.waitUntil("group 1's contents", () -> shareList(a).equals(List.of("Group notes")));

            // A message sent to group 1 has to reach the app's chat list while the app is in that
            // group.
            m.server.breakoutMessage(Meeting.SESSION, 1, "Five minutes left");
            Meeting.waitUntil("the breakout chat line", () -> chatShows(a, "Five minutes left"));

            // closeBreakout, unlike stopBreakout in the next test, is followed only by checks of
            // the main session and group 0's list.
            m.server.closeBreakout(Meeting.SESSION);
            Meeting.waitUntil("the return to the main session", () -> in(m, Meeting.SESSION));
            Meeting.waitUntil("the main group's contents", () -> shareList(a).equals(List.of("Agenda")));
            assertEquals(0, Main.getInstance().getLauncherParam().breakoutNumber());
        }
    }

    /**
     * After stopBreakout the main list shows group 0 again, but group 1 stays reachable. The
     * session picker ends up with two entries, and selecting entry 1 lists "Group notes".
     */
    @Test
    public void stoppedGroupsKeepTheirContentsBehindTheGroupPicker() throws Exception {
        try (Meeting m = new Meeting()) {
            content(m.session, 1, "Agenda", 0);
            content(m.session, 2, "Group notes", 1);
            MainActivity a = m.join();
            m.server.startBreakout(Meeting.SESSION, Map.of(Main.getInstance().getSessionInfo().userCode, 1));
            Meeting.waitUntil("the move into group 1", () -> in(m, Meeting.SESSION * 100 + 1));
            m.server.stopBreakout(Meeting.SESSION);
            Meeting.waitUntil("the return to the main session", () -> in(m, Meeting.SESSION));
            Meeting.waitUntil("the main group's contents", () -> shareList(a).equals(List.of("Agenda")));

            Spinner groups = a.findViewById(R.id.main_share_list_session_spinner);
            // The picker may fill in after the return to the main session, so the entry count is
            // polled before selecting.
            Meeting.waitUntil("group 1 in the picker", () -> groups.getAdapter().getCount() == 2);
            groups.setSelection(1);
            Meeting.waitUntil("group 1's contents", () -> shareList(a).equals(List.of("Group notes")));
        }
    }

    /**
     * Only Bob is assigned to a group. The app must follow breakoutStatus to 2 and then 3 without
     * changing its own group. Afterwards the server's record for the app's user must be the same
     * object as before the breakout, not a replacement.
     */
    @Test
    public void aUserLeftInTheMainGroupIsNotMoved() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            LauncherParameter param = Main.getInstance().getLauncherParam();
            StubServer.User me = m.server.user(Main.getInstance().getSessionInfo().userCode);
            try (Peer bob = new Peer(m.server.dtsPort()).join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD)) {
                m.server.startBreakout(Meeting.SESSION, Map.of(bob.code, 1));
                Meeting.waitUntil("breakout to start", () -> param.breakoutStatus() == 2);
                m.server.stopBreakout(Meeting.SESSION);
                Meeting.waitUntil("breakout to stop", () -> param.breakoutStatus() == 3);
                // Pumping 500 ms after the stop gives the app time to act on it before Bob's Peer
                // closes and the checks run.
                Meeting.pump(500);
            }
            assertEquals(0, param.breakoutNumber());
            assertSame(me, m.server.user(Main.getInstance().getSessionInfo().userCode));
        }
    }
}
