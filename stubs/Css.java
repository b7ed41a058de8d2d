/*
 * Stand-in for the CSS content server: version 0x00010001, connect success, the (breakout) session key, the
 * session check, and each main session's contents and their files kept in memory: list and file list,
 * upload (prepare → result with the new content id → file prepare → data → complete, then the new content
 * announced to every user), download (result with the size, then the data), update and delete, annotation flags.
 * One client of each session is its reporter (the first connected; when it leaves, the next one is told): the
 * annotation and rotate-all notifies it forwards are applied, and the rotation is listed. A rotate-all request is
 * answered to its sender, who has it notified through the DTS.
 * Layouts: Main.kt's readers and senders, ContentManager's and ContentUploadManager's header comments.
 */
package stubs;

import com.BriteTor.Ta.TPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.StubServer.Conn;
import stubs.StubServer.Session;
import stubs.StubServer.User;

import static stubs.StubServer.bytes;
import static stubs.StubServer.pk;

final class Css implements StubServer.Sink {
    private static final int CHUNK = 7936;
    private final StubServer s;
    private final List<Client> clients = new ArrayList<>();
    private long nextCode = 0x5001, nextContent = 1, nextFile = 1;

    Css(StubServer s) {
        this.s = s;
    }

    /** One content of a session. */
    public static final class Content {
        public long id;
        public int type, breakout, rotate;
        public boolean approval, accessable, done;
        public String name;
        public final Map<Long, File> files = new LinkedHashMap<>();
    }

    public static final class File {
        public long id, page;
        public String name;
        public boolean annotated, done;
        public int size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final class Client {
        final Conn conn;
        long code, dtsCode;
        Session session;
        boolean ok, reporter;

        Client(Conn c) {
            conn = c;
        }
    }

    @Override
    public void packet(Conn c, byte[] b) throws Exception {
        TPacket p = StubServer.in(b);
        int cmd = b[0], sub = b[4];
        synchronized (s) {
            Client cl = (Client) c.owner;
            if (cl == null) {
                c.owner = cl = new Client(c);
                clients.add(cl);
            }
            if (cmd == -56) init(cl, sub, p);
            else if (!cl.ok) return;
            else if (cmd == -54) list(cl, sub, p);
            else if (cmd == -55) control(cl, sub, p);
            else if (cmd == 6) message(cl, sub, p);
        }
    }

    @Override
    public void closed(Conn c) {
        synchronized (s) {
            Client cl = (Client) c.owner;
            clients.remove(cl);
            if (cl == null || !cl.reporter) return;
            for (Client o : clients)
                if (o.session == cl.session) { // the reporter notify: session, user, reporter
                    o.reporter = true;
                    TPacket r = pk(-55, 16);
                    r.write((int) o.session.id);
                    r.write((int) o.code);
                    r.write((byte) 1);
                    o.conn.send(bytes(r));
                    return;
                }
        }
    }

    void drop(long code) {
        for (Client cl : new ArrayList<>(clients)) if (cl.code == code || cl.dtsCode == code) cl.conn.close();
    }

    private void init(Client cl, int sub, TPacket p) throws Exception {
        if (sub == 2) {
            TPacket r = pk(-56, 3);
            r.write(0x00010001);
            r.write((int) cl.conn.key);
            cl.conn.send(bytes(r));
        } else if (sub == 10) { // breakout: the key of the main session, as the DTS gives it
            Session se = s.sessions.get(p.readDWORD());
            byte[] pub = new byte[p.readWORD()];
            p.Read(pub, pub.length);
            if (se == null) return;
            cl.session = se;
            byte[] k = StubServer.wrapKey(pub, se.key);
            TPacket r = pk(-56, 7);
            r.WriteWithLength(k, (short) k.length);
            cl.conn.send(bytes(r));
        } else if (sub == 4) { // client init: socket key, css session, 1, A userID [, 1, last code]
            p.readDWORD();
            cl.session = s.sessions.get(p.readDWORD());
            p.readByte();
            String userID = p.ReadA();
            long last = p.GetLeftReadableBufferLength() >= 5 && p.readByte() == 1 ? p.readDWORD() : 0;
            if (cl.session == null) return;
            boolean used = false;
            for (Client o : clients) used |= o != cl && o.code == last;
            cl.code = last != 0 && !used ? last : nextCode++;
            for (Session se : s.sessions.values())
                if (se.mainId == cl.session.id)
                    for (User u : se.users.values()) if (u.userID.equals(userID)) cl.dtsCode = u.code;
            cl.reporter = true;
            for (Client o : clients) cl.reporter &= o == cl || !o.reporter || o.session != cl.session;
            TPacket r = pk(-56, 5);
            r.write((int) cl.code);
            r.write((byte) 0);
            r.write((byte) (cl.reporter ? 1 : 0));
            cl.conn.send(bytes(r));
        } else if (sub == 8 && cl.session != null) { // session check, password
            String check = cl.session.seed.readEncStringA(p);
            String password = cl.session.seed.readEncStringA(p);
            cl.ok = cl.session.check.equals(check) && cl.session.password.equals(password);
            TPacket r = pk(-56, 9);
            r.write((byte) (cl.ok ? 1 : 0));
            cl.conn.send(bytes(r));
        }
    }

    private void list(Client cl, int sub, TPacket p) {
        Session se = cl.session;
        if (sub == 1) {
            List<Content> done = new ArrayList<>();
            for (Content c : se.contents.values()) if (c.done) done.add(c);
            if (done.isEmpty()) {
                TPacket r = pk(-54, 2);
                r.write(0);
                cl.conn.send(bytes(r));
            }
            for (Content c : done) {
                TPacket r = pk(-54, 2);
                r.write(done.size());
                r.write(0);
                item(r, se, c);
                r.write((byte) c.rotate);
                r.write((byte) c.breakout);
                cl.conn.send(bytes(r));
            }
        } else if (sub == 3) {
            p.readDWORD();
            Content c = se.contents.get(p.readDWORD());
            if (c == null) return;
            for (File f : c.files.values()) {
                TPacket r = pk(-54, 4);
                r.write(c.files.size());
                r.write(0);
                r.write((int) c.id);
                r.write((int) f.id);
                r.write((int) f.page);
                r.write((byte) (f.annotated ? 1 : 0));
                r.write(f.size);
                se.seed.writeEncStringW(f.name, r);
                se.seed.writeEncStringW("", r);
                r.write(0); // crc
                cl.conn.send(bytes(r));
            }
        } else if (sub == 6) {
            update(se, p);
        }
    }

    /** Update / delete (-54/6, or 6/41 handed on by the DTS after its key and serial): content, approval, accessible, delete, name. */
    void update(Session se, TPacket p) {
        Content c = se.contents.get(p.readDWORD());
        byte approval = p.readByte(), access = p.readByte(), delete = p.readByte();
        String name = se.seed.readEncStringW(p);
        if (c == null) return;
        if (approval != -1) c.approval = approval != 0;
        if (access != -1) c.accessable = access != 0;
        if (!name.isEmpty()) c.name = name;
        if (delete == 1) se.contents.remove(c.id);
        TPacket r = pk(-54, 6);
        r.write(0);
        r.write(0);
        r.write((int) c.id);
        r.write(approval);
        r.write(access);
        r.write(delete);
        se.seed.writeEncStringW(name, r);
        toSession(se, bytes(r));
    }

    /** contentID, type, value (file count), approved, accessible, W name. */
    private static void item(TPacket r, Session se, Content c) {
        r.write((int) c.id);
        r.write((byte) c.type);
        r.write(c.files.size());
        r.write((byte) (c.approval ? 1 : 0));
        r.write((byte) (c.accessable ? 1 : 0));
        se.seed.writeEncStringW(c.name, r);
    }

    private void control(Client cl, int sub, TPacket p) throws Exception {
        Session se = cl.session;
        switch (sub) {
            case 1: { // upload prepare: 0, type, files, approval, accessible, auto delete, W name [, breakout]
                p.readDWORD();
                Content c = new Content();
                c.type = p.readByte();
                p.readDWORD();
                c.approval = p.readByte() != 0;
                c.accessable = p.readByte() != 0;
                p.readByte();
                c.name = se.seed.readEncStringW(p);
                c.breakout = p.GetLeftReadableBufferLength() > 0 ? p.readByte() : 0;
                c.id = nextContent++;
                se.contents.put(c.id, c);
                TPacket r = pk(-55, 4);
                r.write((int) cl.code);
                r.write(0);
                r.write((int) c.id);
                r.write(1);
                cl.conn.send(bytes(r));
                break;
            }
            case 5: { // file prepare: content, file (0), page, size, blocks, W name
                Content c = se.contents.get(p.readDWORD());
                p.readDWORD();
                File f = new File();
                f.page = p.readDWORD();
                f.size = (int) p.readDWORD();
                p.readByte();
                f.name = se.seed.readEncStringW(p);
                if (c != null) {
                    f.id = nextFile++;
                    c.files.put(f.id, f);
                }
                TPacket r = pk(-55, 8);
                r.write((int) cl.code);
                r.write(c == null ? 0 : (int) c.id);
                r.write((int) f.id);
                r.write(c == null ? 0 : 1);
                cl.conn.send(bytes(r));
                break;
            }
            case 12: { // data: content, file, offset, size, WORD n + n bytes
                File f = file(se, p.readDWORD(), p.readDWORD());
                long offset = p.readDWORD();
                p.readDWORD();
                byte[] d = new byte[p.readWORD()];
                p.Read(d, d.length);
                if (f != null && offset == f.data.size()) f.data.write(d);
                break;
            }
            case 7: { // file complete
                File f = file(se, p.readDWORD(), p.readDWORD());
                if (f != null) f.done = true;
                break;
            }
            case 3: { // upload complete: announce to every user
                Content c = se.contents.get(p.readDWORD());
                if (c == null || c.done) return;
                c.done = true;
                TPacket r = pk(-54, 5);
                r.write(0);
                r.write(0);
                item(r, se, c);
                r.write((byte) c.breakout);
                toSession(se, bytes(r));
                break;
            }
            case 2: // upload abort
                se.contents.remove(p.readDWORD());
                break;
            case 6: { // file upload abort
                Content c = se.contents.get(p.readDWORD());
                if (c != null) c.files.remove(p.readDWORD());
                break;
            }
            case 9: { // download request: session, content, file, annotation, blocks
                p.readDWORD();
                long cid = p.readDWORD(), fid = p.readDWORD();
                File f = file(se, cid, fid);
                byte[] d = f == null || !f.done ? null : f.data.toByteArray();
                TPacket r = pk(-55, 10);
                r.write((int) se.id);
                r.write((int) cid);
                r.write((int) fid);
                r.write(d == null ? 0 : 1);
                if (d != null) r.write(d.length);
                cl.conn.send(bytes(r));
                for (int off = 0; d != null && off < d.length; off += CHUNK) {
                    int n = Math.min(CHUNK, d.length - off);
                    r = pk(-55, 12);
                    r.write((int) cid);
                    r.write((int) fid);
                    r.write(off);
                    r.write(d.length);
                    r.write(Arrays.copyOfRange(d, off, off + n), (short) n);
                    cl.conn.send(bytes(r));
                }
                break;
            }
        }
    }

    /**
     * Annotations sent by the supremacy user (draw data 6, clear 7) or notified by the reporter (49, 50) mark or unmark
     * the file; the reporter's rotate-all notify (47: content, rotation, publish id) turns the content for every client
     * (52). Content updates the reporter relays (40, 41) were already applied when the DTS handed them on. A rotate-all
     * request (13: content, direction, tick, requester) is answered to the requester (51: two DWORDs, content, rotation).
     */
    private void message(Client cl, int sub, TPacket p) {
        if (sub == 6 || sub == 7 || cl.reporter && (sub == 49 || sub == 50)) {
            File f = file(cl.session, p.readDWORD(), p.readDWORD());
            if (f != null) f.annotated = sub == 6 || sub == 49;
        } else if (sub == 47 && cl.reporter) {
            Content c = cl.session.contents.get(p.readDWORD());
            if (c == null) return;
            c.rotate = p.readByte();
            TPacket r = pk(6, 52);
            r.write((int) c.id);
            r.write((byte) c.rotate);
            toSession(cl.session, bytes(r));
        } else if (sub == 13) {
            Content c = cl.session.contents.get(p.readDWORD());
            if (c == null) return;
            TPacket r = pk(6, 51);
            r.write(0);
            r.write((int) cl.code);
            r.write((int) c.id);
            r.write(p.readByte());
            cl.conn.send(bytes(r));
        }
    }

    long add(Session se, int type, String name, int breakout, byte[]... pages) {
        Content c = new Content();
        c.id = nextContent++;
        c.type = type;
        c.name = name;
        c.breakout = breakout;
        c.approval = c.accessable = c.done = true;
        for (byte[] d : pages) {
            File f = new File();
            f.name = name;
            f.done = true;
            f.id = nextFile++;
            f.page = c.files.size() + 1;
            f.size = d.length;
            f.data.write(d, 0, d.length);
            c.files.put(f.id, f);
        }
        se.contents.put(c.id, c);
        return c.id;
    }

    private static File file(Session se, long contentID, long fileID) {
        Content c = se.contents.get(contentID);
        return c == null ? null : c.files.get(fileID);
    }

    private void toSession(Session se, byte[] b) {
        for (Client o : clients) if (o.ok && o.session == se) o.conn.send(b);
    }
}
