/*
 * Tests content sharing between the app and a second client, Bob, a Peer on the DTS port that
 * sends hand-built TPackets and reads the app's packets with until(main, sub). The tests cover
 * creating and closing a whiteboard, share-list sections and group filtering, sharing a gallery
 * photo, the web tab, contents opened, turned and closed by others, the VR background upload,
 * annotations, and joining while a content is open. Results are read from the ContentManager, the
 * FragmentShareEventPage getters, the server's content table and the packets Bob receives. Photos
 * serves a one-row MediaStore to the gallery test, and `picture` produces the image bytes used as
 * content files.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.BriteTor.Ta.Main2.SharePages.Fragment.FragmentGalleryPage;
import com.BriteTor.Ta.Main2.SharePages.Fragment.FragmentShareEventPage;
import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.MainSingleton.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Its trailing id 7 matches the first value of the row Photos returns.
     */
    private static final Uri PHOTO = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");

    /** The device's MediaStore holding one photo. */
    public static class Photos extends ContentProvider {
        /** The cursor of the photo list (not of a thumbnail lookup). */
        static Cursor listed;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            // Only the cursor for the image list URI is kept, so the gallery test can check
            // afterwards that the app closed that cursor.
            if (u.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) listed = c;
            c.addRow(new Object[]{7, "/sdcard/DCIM/beach.png", "beach.png", 0});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static ContentManager cm() { return SharingManager.getInstance().getContentManager(); }

    /**
     * The tests treat 0 as nothing being open and any other value as the open content's id.
     */
    private static long openID() { return SharingManager.getInstance().getOpenContent(1).contentID; }

    private static <T extends View> T view(Meeting m, int id) { return m.main.get().findViewById(id); }

    /**
     * Switches the pager without smooth scrolling, pumps 100 ms so the page's fragment gets
     * attached, and returns the first attached fragment of the requested type.
     */
    private static <T extends Fragment> T page(Meeting m, int position, Class<T> type) throws Exception {
        ((ViewPager2) view(m, R.id.main_tabs_page)).setCurrentItem(position, false);
        Meeting.pump(100);
        for (Fragment f : m.main.get().getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no page " + position);
    }

    /**
     * The wait means a test begins only once the app's UserManager knows Bob, so checks on what
     * the app does with Bob's packets do not race his arrival.
     */
    private static Peer peer(Meeting m) throws Exception {
        Peer bob = new Peer(m.server.dtsPort()).join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD);
        Meeting.waitUntil("bob", () -> UserManager.getInstance().getUser(bob.code) != null);
        return bob;
    }

    /** A noisy picture, larger than one CSS data packet. */
    private static byte[] picture() {
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Random r = new Random(1);
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) b.setPixel(x, y, 0xff000000 | r.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The fields are 0, Bob's code, the content id and the file id, each written as a 32-bit int,
     * so ids must fit in an int. Callers append the fields that are specific to each sub-code.
     */
    private static TPacket message(Peer bob, int sub, long contentID, long fileID) {
        TPacket p = Peer.packet(6, sub);
        p.write(0);
        p.write((int) bob.code);
        p.write((int) contentID);
        p.write((int) fileID);
        return p;
    }

    /**
     * Packet (6, 5) carrying 0, Bob's code and the byte 1; the tests send it from Bob to close the
     * shared content.
     */
    private static void closeShare(Peer bob) throws Exception {
        TPacket p = Peer.packet(6, 5);
        p.write(0);
        p.write((int) bob.code);
        p.write((byte) 1);
        bob.send(p);
    }

    /** What the app, the supremacy user, tells a joiner asking which content is open. */
    private static long openToldToJoiner(Peer bob) throws Exception {
        TPacket p = Peer.packet(6, 8);
        p.write((int) Main.getInstance().getSessionInfo().userCode);
        p.write((int) bob.code);
        bob.send(p);
        return bob.until(6, 9).skipRead(8).readDWORD();
    }

    /** Bob's client joining the CSS afterwards (connect, session check, content list): the first content's rotation. */
    private static byte rotationListedToJoiner(Meeting m, Peer bob) throws Exception {
        try (Peer css = new Peer(m.server.cssPort())) {
            css.send(Peer.packet(-56, 2));
            TPacket p = Peer.packet(-56, 4);
            p.write((int) css.until(-56, 3).skipRead(4).readDWORD());
            p.write((int) Meeting.SESSION);
            p.write((byte) 1);
            p.writeA("bob");
            css.send(p);
            css.until(-56, 5);
            p = Peer.packet(-56, 8);
            bob.seed.writeEncStringA(m.session.check, p);
            bob.seed.writeEncStringA(Meeting.PASSWORD, p);
            css.send(p);
            css.until(-56, 9);
            css.send(Peer.packet(-54, 1));
            // The 19 bytes skipped and the wide string read next have to be consumed to reach the
            // byte after them, which this method returns.
            TPacket item = css.until(-54, 2).skipRead(19);
            bob.seed.readEncStringW(item);
            return item.readByte();
        }
    }

    /**
     * The down time and event time are the same, with meta state 0; the tests build a gesture from
     * several such calls.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * The whiteboard is created from the menu. Bob's next (6, 9) packet must carry its id, the
     * server must list it as "Whiteboard", its content type must be 3, and it must appear as the
     * only row and on share page 3. Closing it from the menu has to reach Bob as (6, 5), clear the
     * page, and make the app tell a joiner that 0 is open.
     */
    @Test
    public void whiteboardIsUploadedListedOpenedForBothAndClosed() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            try (Peer bob = peer(m)) {
                view(m, R.id.main_setting_open).performClick();
                view(m, R.id.main_menu_tab_share).performClick();
                view(m, R.id.main_menu_share_whiteboard).performClick();
                Meeting.waitUntil("the whiteboard to open", () -> openID() != 0);
                long id = openID();
                assertEquals(id, bob.until(6, 9).skipRead(8).readDWORD());
                assertEquals("Whiteboard", m.server.contents(Meeting.SESSION).get(id));
                assertEquals(3, cm().getContentByID(id).contentType());
                assertEquals(1, ((RecyclerView) view(m, R.id.main_share_recycler_view)).getAdapter().getItemCount());
                FragmentShareEventPage share = page(m, 3, FragmentShareEventPage.class);
                assertEquals(id, share.getContentId());
                assertNotNull(share.getPage());

                view(m, R.id.main_setting_open).performClick();
                view(m, R.id.main_menu_share_close).performClick();
                Meeting.pump(100);
                // Bob's (6, 5) is awaited before the page is checked, so the close has run through
                // the server before the assertion.
                bob.until(6, 5);
                Meeting.pump(100);
                assertNull(share.getPage());
                assertEquals(0, openToldToJoiner(bob));
            }
        }
    }

    /**
     * breakoutStatus is set to 2 before joining, so the list filters by group and the spinner
     * lists groups. "beach" (type 2) and "board" (type 3, two pages) belong to group 0, and
     * "notes" belongs to group 1, so only two rows show at first. Their titles are padded with
     * three spaces. The second row's top lies below the first row's bottom, leaving space between
     * the two types.
     */
    @Test
    public void shareListSectionsSelectOpenDeleteAndBreakoutFilter() throws Exception {
        try (Meeting m = new Meeting()) {
            m.session.breakoutStatus = 2;
            long beach = m.server.addContent(Meeting.SESSION, 2, "beach", 0, picture());
            long board = m.server.addContent(Meeting.SESSION, 3, "board", 0, picture(), picture());
            m.server.addContent(Meeting.SESSION, 2, "notes", 1, picture());
            m.join();
            try (Peer bob = peer(m)) {
                view(m, R.id.main_setting_open).performClick();
                view(m, R.id.main_menu_tab_share).performClick();
                RecyclerView list = view(m, R.id.main_share_recycler_view);
                Meeting.waitUntil("two rows", () -> list.getChildCount() == 2);
                assertEquals("   beach", ((TextView) list.getChildAt(0).findViewById(R.id.main_share_list_item_title)).getText().toString());
                assertTrue(list.getChildAt(1).getTop() > list.getChildAt(0).getBottom());

                list.getChildAt(0).performClick();
                assertEquals(View.VISIBLE, view(m, R.id.main_share_list_selected_layout).getVisibility());
                view(m, R.id.main_share_list_selected_open).performClick();
                Meeting.pump(100);
                assertEquals(beach, bob.until(6, 9).skipRead(8).readDWORD());
                // Opening from the list must send beach's id to Bob and then download its file
                // until downloadState is 2.
                Meeting.waitUntil("beach downloaded", () -> cm().getContentFile(beach, cm().getContentByID(beach).fileID()).downloadState() == 2);

                Meeting.waitUntil("board's two pages", () -> cm().getContentByID(board).numberOfFile() == 2);
                long page2 = cm().getContentByID(board).getFileByIndex(1).fileID();
                // Bob's (6, 9) names board's second page, so the app opens board at that page; the
                // byte 1 and the int 0 complete the packet.
                TPacket p = message(bob, 9, board, page2);
                p.write((byte) 1);
                p.write(0);
                bob.send(p);
                // Shown once downloaded; showing it closes the menu.
                Meeting.waitUntil("board's page 2 shown", () -> openID() == board && cm().getContentFile(board, page2).downloadState() == 2);
                Meeting.pump(100);
                view(m, R.id.main_setting_open).performClick();
                Meeting.pump(100);
                list.getChildAt(1).performClick();
                view(m, R.id.main_share_list_selected_delete).performClick();
                // The negative button must leave board on the server. The positive button, on a
                // dialog whose message names "board", must send Bob a (6, 41) packet whose DWORD
                // after 16 bytes is board's id, remove board from the server and the list, and
                // leave nothing open.
                AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
                ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                Meeting.pump(200);
                assertTrue(m.server.contents(Meeting.SESSION).containsKey(board));
                list.getChildAt(1).performClick();
                view(m, R.id.main_share_list_selected_delete).performClick();
                ask = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(shadowOf(ask).getMessage().toString().contains("board"));
                ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Meeting.pump(100);
                assertEquals(board, bob.until(6, 41).skipRead(16).readDWORD());
                Meeting.waitUntil("board deleted", () -> !m.server.contents(Meeting.SESSION).containsKey(board) && list.getChildCount() == 1);
                assertEquals(0, openToldToJoiner(bob));
                // Posting message 60 with a content whose del flag is set must remove that
                // content's row from the list.
                ContentInfo deleted = cm().getContentByID(beach);
                deleted.del = true;
                Main.getInstance().postMessage(60, deleted);
                Meeting.waitUntil("a deleted content unlisted", () -> list.getChildCount() == 0);

                // Selecting spinner entry 1 lists group 1's "notes". Posting message 22 then has
                // to empty both the list and the spinner.
                Spinner groups = view(m, R.id.main_share_list_session_spinner);
                groups.setSelection(1);
                Meeting.waitUntil("group 1's row", () -> list.getChildCount() == 1
                        && ((TextView) list.getChildAt(0).findViewById(R.id.main_share_list_item_title)).getText().toString().equals("   notes"));
                Main.getInstance().postMessage(22);
                Meeting.waitUntil("no rows and no groups", () -> list.getChildCount() == 0 && groups.getCount() == 0);
            }
        }
    }

    /**
     * The test grants read access to images, registers Photos as the MediaStore, and supplies the
     * photo's bytes for PHOTO. Tapping the cell must show the bitmap overlay and the toolbar.
     * Sharing disables the share button until the server lists "beach.png", the display name from
     * the row, as an open content of type 2. The button then comes back enabled with no photo
     * selected.
     */
    @Test
    public void galleryPhotoShownInDetailAndShared() throws Exception {
        byte[] photo = picture();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(PHOTO, () -> new ByteArrayInputStream(photo));
        try (Meeting m = new Meeting()) {
            m.join();
            Main.getInstance().postMessage(6102);
            Meeting.pump(200);
            FragmentGalleryPage gallery = page(m, 1, FragmentGalleryPage.class);
            Meeting.waitUntil("the photo cell", () -> gallery.getPhotos().getChildCount() == 1);
            gallery.getPhotos().getChildAt(0).findViewById(R.id.photo).performClick();
            assertNotNull(gallery.getPhotoOverlay().getBitmap());
            assertEquals(View.VISIBLE, gallery.getToolbar().getVisibility());

            gallery.getDoShare().performClick();
            assertFalse(gallery.getDoShare().isEnabled());
            Meeting.waitUntil("the photo listed", () -> m.server.contents(Meeting.SESSION).containsValue("beach.png") && openID() != 0);
            assertEquals(2, cm().getContentByID(openID()).contentType());
            Meeting.waitUntil("the gallery back", () -> gallery.getDoShare().isEnabled() && gallery.getSelectedPhotoUri() == null);
        }
        // Checked after the Meeting is closed, so the list cursor must have been closed by then.
        assertTrue(Photos.listed.isClosed());
    }

    @Test
    public void webTabOpensOnMessageAndLoadsTheAddress() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            Main.getInstance().postMessage(6101);
            Meeting.waitUntil("the web tab", () -> ((ViewPager2) view(m, R.id.main_tabs_page)).getCurrentItem() == 2 && view(m, R.id.web_page_view) != null);
            ((EditText) view(m, R.id.web_page_address)).setText("example.org/agenda");
            view(m, R.id.web_page_go).performClick();
            assertEquals("https://example.org/agenda", shadowOf((WebView) view(m, R.id.web_page_view)).getLastLoadedUrl());
        }
    }

    /**
     * Bob joins before the app, and the content is opened through his (6, 9) packet. The
     * downloaded file must equal the uploaded bytes. A drag on a slide opened by someone else must
     * add no stroke and keep the clear button hidden. Bob's (6, 12) with byte 1 turns the slide to
     * rotation 1, and his close clears the page and leaves nothing open.
     */
    @Test
    public void contentOpenedByOthersIsDownloadedShownTurnedAndClosed() throws Exception {
        byte[] data = picture();
        try (Meeting m = new Meeting()) {
            long id = m.server.addContent(Meeting.SESSION, 2, "slide", 0, data);
            try (Peer bob = new Peer(m.server.dtsPort()).join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD)) {
                m.join();
                Meeting.waitUntil("the list", () -> cm() != null && cm().getContentByID(id) != null && cm().getContentByID(id).numberOfFile() == 1);
                long file = cm().getContentByID(id).fileID();
                FragmentShareEventPage share = page(m, 3, FragmentShareEventPage.class);
                TPacket p = message(bob, 9, id, file);
                p.write((byte) 1);
                p.write(0);
                bob.send(p);
                Meeting.waitUntil("the slide shown", () -> share.getPage() != null);
                assertArrayEquals(data, Files.readAllBytes(Paths.get(cm().getContentFile(id, file).path())));
                View slide = ((ViewGroup) view(m, R.id.share_page_container)).getChildAt(0);
                touch(slide, MotionEvent.ACTION_DOWN, 10, 10);
                touch(slide, MotionEvent.ACTION_UP, 50, 60);
                assertTrue(share.getDraws().isEmpty());
                assertEquals(View.GONE, view(m, R.id.share_page_clear).getVisibility());

                p = message(bob, 12, id, file);
                p.write((byte) 1);
                bob.send(p);
                Meeting.waitUntil("the slide turned", () -> share.getRotate() == 1);

                closeShare(bob);
                Meeting.waitUntil("the slide closed", () -> share.getPage() == null && openID() == 0);
            }
        }
    }

    /** The picture a PNG decodes to, as ARGB pixels. */
    private static int[] pixels(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Opens a row of the menu's share list for everybody and waits until the content is shown (which closes the menu). */
    private static void openFromList(Meeting m, Peer bob, int row, long id) throws Exception {
        view(m, R.id.main_setting_open).performClick();
        view(m, R.id.main_menu_tab_share).performClick();
        RecyclerView list = view(m, R.id.main_share_recycler_view);
        Meeting.waitUntil("the rows", () -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        view(m, R.id.main_share_list_selected_open).performClick();
        Meeting.pump(100);
        assertEquals(id, bob.until(6, 9).skipRead(8).readDWORD());
        Meeting.waitUntil("shown", () -> cm().getContentFile(id, cm().getContentByID(id).fileID()).downloadState() == 2);
        Meeting.pump(300);
    }

    /**
     * Opening "plain" with the default layout must upload no VR background. Once Bob's (7, -82)
     * layout packet makes isVRDocOverBackground true, opening "vr" must upload a background. That
     * background decodes to the same pixels as the content.
     */
    @Test
    public void openedPictureGoesToTheServerOnlyAsTheVrBackgroundDocument() throws Exception {
        byte[] data = picture();
        try (Meeting m = new Meeting()) {
            long plain = m.server.addContent(Meeting.SESSION, 2, "plain", 0, data);
            long vr = m.server.addContent(Meeting.SESSION, 2, "vr", 0, data);
            m.join();
            try (Peer bob = peer(m)) {
                openFromList(m, bob, 0, plain);
                assertNull(m.server.vrBackground(Meeting.SESSION));
                TPacket p = Peer.packet(7, -82); // the host's VR layout: documents over the background
                p.write(0);
                p.write((int) bob.code);
                for (int v : new int[]{9, 1280, 720}) p.write((short) v);
                p.write(new byte[]{1, 1});
                bob.send(p);
                Meeting.waitUntil("the VR layout", () -> Main.getInstance().getSessionInfo().isVRDocOverBackground());
                openFromList(m, bob, 1, vr);
                Meeting.waitUntil("the background document", () -> m.server.vrBackground(Meeting.SESSION) != null);
                assertArrayEquals(pixels(data), pixels(m.server.vrBackground(Meeting.SESSION)));
            }
        }
    }

    /**
     * Message 6103 opens a whiteboard. A down, move and up gesture must reach Bob as a (6, 6)
     * packet that has the content id after 8 bytes and a TFDraw of 3 points after 5 further bytes;
     * points holds x and y pairs, hence the division by 2. Bob's stroke makes two draws, and his
     * (6, 7) clears them. A local stroke removed with the clear button must also send (6, 7) to
     * Bob.
     */
    @Test
    public void annotationsAreSentReceivedAndCleared() throws Exception {
        try (Meeting m = new Meeting()) {
            m.join();
            try (Peer bob = peer(m)) {
                Main.getInstance().postMessage(6103);
                FragmentShareEventPage share = page(m, 3, FragmentShareEventPage.class);
                Meeting.waitUntil("the whiteboard", () -> share.getPage() != null);
                long id = share.getContentId(), file = share.getFileId();
                View board = ((ViewGroup) view(m, R.id.share_page_container)).getChildAt(0);
                touch(board, MotionEvent.ACTION_DOWN, 10, 10);
                touch(board, MotionEvent.ACTION_MOVE, 30, 40);
                touch(board, MotionEvent.ACTION_UP, 50, 60);
                TPacket sent = bob.until(6, 6).skipRead(8);
                assertEquals(id, sent.readDWORD());
                assertEquals(3, TFDraw.read(sent.skipRead(5)).points.length / 2);

                TPacket p = message(bob, 6, id, file);
                p.write((byte) 1);
                // Four ints give two points. makeData's buffer is copied up to its write index, so
                // only the written bytes are sent.
                ByteBuffer stroke = new TFDraw(0xff2040ff, 30, new int[]{100, 100, 9000, 9000}).makeData();
                p.write(stroke.GetData(), (short) stroke.getCurrentWriteIndex());
                bob.send(p);
                Meeting.waitUntil("bob's stroke", () -> share.getDraws().size() == 2);

                p = Peer.packet(6, 7);
                p.write(0);
                p.write((int) bob.code);
                p.write((byte) 1);
                bob.send(p);
                Meeting.waitUntil("the strokes cleared", () -> share.getDraws().isEmpty());

                touch(board, MotionEvent.ACTION_DOWN, 10, 10);
                touch(board, MotionEvent.ACTION_UP, 50, 60);
                assertEquals(1, share.getDraws().size());
                view(m, R.id.share_page_clear).performClick();
                assertTrue(share.getDraws().isEmpty());
                bob.until(6, 7);
            }
        }
    }

    /** A one-page content the session has open when the app joins; returns its id. */
    private static long joinWithOpen(Meeting m, String name) throws Exception {
        long id = m.server.addContent(Meeting.SESSION, 2, name, 0, picture());
        m.session.openContentID = id;
        m.session.openFileID = id;
        m.join();
        return id;
    }

    /**
     * The content open at join must be shown. Bob's close packet does not remove it: the page is
     * still there after 300 ms. Bob's (6, 41) deletion, carrying the id, the bytes -1, -1, 1 and
     * an empty wide string, must drop the content from the manager, clear the page and empty the
     * list.
     */
    @Test
    public void joinerSeesTheOpenContentUntilAnotherUserDeletesIt() throws Exception {
        try (Meeting m = new Meeting()) {
            long id = joinWithOpen(m, "memo");
            try (Peer bob = peer(m)) {
                FragmentShareEventPage share = page(m, 3, FragmentShareEventPage.class);
                Meeting.waitUntil("the open slide shown to the joiner", () -> share.getPage() != null && share.getContentId() == id);
                closeShare(bob);
                Meeting.pump(300);
                assertNotNull(share.getPage());

                TPacket p = Peer.packet(6, 41);
                for (long v : new long[]{0, bob.code, 0, 1, id}) p.write((int) v);
                p.write(new byte[]{-1, -1, 1});
                bob.seed.writeEncStringW("", p);
                bob.send(p);
                Meeting.waitUntil("the slide gone", () -> cm().getContentByID(id) == null && share.getPage() == null
                        && ((RecyclerView) view(m, R.id.main_share_recycler_view)).getAdapter().getItemCount() == 0);
            }
        }
    }

    /**
     * Bob's (6, 42) is addressed to the app's user and carries 7, the content id and the rotation
     * byte 1. The app must turn the slide to 1 for everyone, and a client joining the CSS
     * afterwards must see rotation 1 in the content list.
     */
    @Test
    public void rotationForAllAskedOfTheReporterTurnsTheSlideAndIsListedToAJoiner() throws Exception {
        try (Meeting m = new Meeting()) {
            long id = joinWithOpen(m, "slide");
            try (Peer bob = peer(m)) {
                FragmentShareEventPage share = page(m, 3, FragmentShareEventPage.class);
                Meeting.waitUntil("the slide shown", () -> share.getPage() != null);
                TPacket p = Peer.packet(6, 42);
                for (long v : new long[]{Main.getInstance().getSessionInfo().userCode, bob.code, 7, id}) p.write((int) v);
                p.write((byte) 1);
                bob.send(p);
                Meeting.waitUntil("the slide turned for all", () -> share.getRotate() == 1);
                assertEquals(1, rotationListedToJoiner(m, bob));
            }
        }
    }
}
