/*
 * Stand-in for the DTS meeting server (and the media server behind it): version check, session entry with the
 * RSA/SEED key exchange and the password check, registration and authority, the session environment, relays of
 * messages and media packets between the users of a session, CAM start/stop with video layouts (a start while
 * another user's start is pending is refused), the VR background document users send, recording answers,
 * net-status data, volume reports of the relayed audio, and breakout groups. A user that comes back
 * with its last code gets its state again. Packet layouts are those Main.kt sends and reads.
 */
package stubs;

import com.BriteTor.Ta.TPacket;

import java.net.SocketAddress;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import stubs.StubServer.Conn;
import stubs.StubServer.Session;
import stubs.StubServer.User;

import static stubs.StubServer.bytes;
import static stubs.StubServer.pk;

final class Dts implements StubServer.Sink {
    private final StubServer s;
    private Timer timer;

    Dts(StubServer s) {
        this.s = s;
    }

    @Override
    public void packet(Conn c, byte[] b) throws Exception {
        TPacket p = StubServer.in(b);
        int cmd = b[0], sub = b[4];
        synchronized (s) {
            User u = c.owner instanceof User ? (User) c.owner : null;
            if (cmd == 1 && sub == 1) {
                TPacket r = pk(1, 2);
                r.write((int) s.dtsVersion);
                r.write((int) c.key);
                r.write((byte) 3);
                r.write(c.sock.getInetAddress().getAddress());
                c.send(bytes(r));
            } else if (cmd == 1 && sub == 4) {
                attachAudio(c, p.readDWORD(), p.readDWORD());
            } else if (cmd == 3 && sub == 1) {
                sessionInit(c, p);
            } else if (u == null || u.session == null) {
                // nothing before the session entry
            } else if (cmd == 3) {
                user(c, u, sub, p);
            } else if (!u.registered) {
                // nothing else before the registration
            } else if (cmd == 5) {
                control(u, sub, p, b);
            } else if (cmd == 6) {
                message(u, sub, p, b);
            } else if (cmd == 7) {
                media(u, sub, p, b);
            } else if (cmd == 10 || cmd == 11 || cmd == 50) {
                relayMedia(u, b);
            } else if (cmd == 15 && sub == 1) {
                u.netStatus = p.readByte() != 0;
            }
        }
    }

    /** Media packets go unchanged to the other users of the session (over their DTS connection). */
    private static void relayMedia(User u, byte[] b) {
        int k = b[0] == 10 ? 0 : 5;
        if (b[0] == 11) u.level = Math.max(u.level, level(b));
        u.stats[k]++;
        u.stats[k + 1] += b.length;
        for (User o : u.session.users.values())
            if (o != u) {
                o.stats[k + 10]++;
                o.stats[k + 11] += b.length;
                o.conn.send(b);
            }
    }

    /** The loudest sample of an audio packet (16-bit PCM from offset 22, layout in VAPlayMPS) in percent of full scale. */
    private static int level(byte[] b) {
        int peak = 0;
        for (int i = 22; i + 1 < b.length; i += 2) peak = Math.max(peak, Math.abs((short) (b[i] & 0xFF | b[i + 1] << 8)));
        return peak * 100 / 32768;
    }

    /** The UDP audio socket: registration (1/4), live check (52, echoed), media. */
    void datagram(byte[] b, SocketAddress from) {
        TPacket p = StubServer.in(b);
        synchronized (s) {
            if (b[0] == 1 && b[4] == 4) {
                User u = s.user(p.readDWORD());
                if (u != null && u.conn.key == p.readDWORD()) u.udp = from;
            } else if (b[0] == 52) {
                s.udpSend(b, from);
            } else if (b[0] == 10 || b[0] == 11 || b[0] == 50) {
                for (Session se : s.sessions.values())
                    for (User u : se.users.values()) if (from.equals(u.udp)) relayMedia(u, b);
            }
        }
    }

    @Override
    public void closed(Conn c) {
        synchronized (s) {
            if (!(c.owner instanceof User)) return;
            User u = (User) c.owner;
            if (c.audio) {
                if (u.audio == c) u.audio = null;
            } else if (u.conn == c) {
                leave(u);
            }
        }
    }

    // ---- entry and registration ------------------------------------------------------------------------

    private void sessionInit(Conn c, TPacket p) {
        p.readDWORD(); // socket key
        Session se = s.sessions.get(p.readDWORD());
        p.readByte();
        String userID = p.ReadA();
        long last = p.GetLeftReadableBufferLength() >= 5 && p.readByte() == 1 ? p.readDWORD() : 0;
        User u = new User();
        u.conn = c;
        u.userID = userID;
        c.owner = u;
        if (se == null || se.closed) {
            kick(u, 6);
            return;
        }
        u.session = se;
        u.code = last != 0 && s.user(last) == null ? last : s.nextUserCode++;
        TPacket r = pk(3, 2);
        r.write((int) u.code);
        c.send(bytes(r));
    }

    private void user(Conn c, User u, int sub, TPacket p) throws Exception {
        Session se = u.session;
        if (sub == 3) { // key request: DWORD 0, user, session, WORD len + X.509 public key
            p.skipRead(12);
            byte[] pub = new byte[p.readWORD()];
            p.Read(pub, pub.length);
            byte[] k = StubServer.wrapKey(pub, se.key);
            TPacket r = pk(3, 4);
            r.write(0);
            r.write(0);
            r.WriteWithLength(k, (short) k.length);
            c.send(bytes(r));
        } else if (sub == 5 && !u.registered) { // user init
            u.type = p.readByte();
            p.skipRead(2); // video type, audio type
            p.ReadA(); // session check
            String password = se.seed.readEncStringA(p);
            u.name = se.seed.readEncStringW(p);
            p.readByte(); // user option
            u.func = p.readDWORD();
            if (!se.password.equals(password)) {
                kick(u, 4);
                return;
            }
            register(u);
        } else if (sub == 16) { // authority request: session, requester, authority, user
            p.readDWORD();
            long requester = p.readDWORD();
            int authority = p.readByte();
            long target = p.readDWORD();
            if (!se.users.containsKey(target)) return;
            boolean holder = requester == se.moderator || requester == se.presenter;
            if (authority == 1 && (holder || se.moderator == 0)) se.moderator = target;
            else if (authority == 2 && (holder || se.presenter == 0)) se.presenter = target;
            else return;
            toAll(se, authority(se));
        } else if (sub == 32) { // audio data socket change: the UDP socket failed, offer TCP
            requestAudioSocket(u, true);
        }
    }

    private void register(User u) {
        Session se = u.session;
        User was = se.left.remove(u.code);
        if (was != null && was.userID.equals(u.userID) && System.currentTimeMillis() - was.leftAt < 60_000) { // back with its last code
            u.onAir = was.onAir;
            u.video = was.video;
            u.env = was.env;
        }
        TPacket r = pk(3, 8);
        r.write((int) u.code);
        r.write(9); // max fixed users
        for (int[] e : new int[][]{{640, 360, 512, 30, 15}, {320, 180, 256, 30, 15}}) for (int v : e) r.write((short) v);
        u.conn.send(bytes(r));
        if (!se.users.isEmpty()) {
            r = pk(3, 22);
            r.write(0);
            r.write((byte) se.users.size());
            for (User o : se.users.values()) {
                r.write((short) 1);
                r.write((int) o.code);
                record(r, o);
            }
            u.conn.send(bytes(r));
        }
        se.users.put(u.code, u);
        u.registered = true;
        if (se.moderator == 0) se.moderator = u.code;
        if (se.presenter == 0) se.presenter = u.code;
        r = pk(3, 9);
        r.write(0);
        r.write((int) u.code);
        record(r, u);
        toAll(se, bytes(r));
        toAll(se, authority(se));
        u.conn.send(environment(u));
        if (u.onAir) layout(se);
        Session main = s.sessions.get(se.mainId);
        if (main != null && main.breakoutStatus != 0) { // breakout session info (6/106)
            r = pk(6, 106);
            r.write(0);
            r.write((int) u.code);
            r.write((byte) main.breakoutStatus);
            u.conn.send(bytes(r));
        }
        if (se.autoStart) {
            r = pk(7, 13);
            r.write((int) u.code);
            u.conn.send(bytes(r));
        }
        requestAudioSocket(u, false);
    }

    /** TUser record: W userID, W name, BYTE type, DWORD func, DWORD-Reverse env, BYTE fixedOnAir. */
    private static void record(TPacket r, User u) {
        r.writeW(u.userID);
        r.writeW(u.name);
        r.write((byte) u.type);
        r.write((int) u.func);
        r.writeReverse(u.env);
        r.write((byte) 0);
    }

    private static byte[] authority(Session se) {
        TPacket r = pk(3, 17);
        r.write((int) se.id);
        r.write(0);
        r.write((int) se.moderator);
        r.write((int) se.presenter);
        return bytes(r);
    }

    /** ProcControlSubInitEnvFromMPS. */
    private byte[] environment(User u) {
        Session se = u.session;
        long now = System.currentTimeMillis();
        TPacket r = pk(5, 0);
        r.write((int) u.code);
        int env = (se.lockVAControl ? 2 : 0) | (se.micMuteAll ? 4 : 0) | (se.chatEnable ? 8 : 0) | (se.enableCall ? 16 : 0)
                | (se.audioOnly ? 32 : 0) | (se.autoStart ? 1024 : 0);
        r.write((byte) (env >> 8));
        r.write((byte) env);
        time(r, now);
        time(r, se.endTime != 0 ? se.endTime : now);
        time(r, se.endTime != 0 ? se.endTime : now);
        r.write((byte) se.videoLayout);
        r.write((byte) 1); // video frame mode
        r.write(new byte[]{127, 0, 0, 1});
        r.write((short) s.dtsPort());
        r.write((byte) ((se.endTime != 0 ? 1 : 0) | (se.allowMicUnMute ? 0x80 : 0)));
        r.write((byte) ((se.allowShareAll ? 1 : 0) | (se.examStart ? 2 : 0) | (se.noUserVoicePlayback ? 0x40 : 0)));
        r.write((byte) 4); // max videos (document view)
        r.write((byte) 9); // max videos (video view)
        r.write((short) 0);
        r.write((byte) 1); // video quality
        r.write((byte) 0); // no multi-supremacy block
        r.write(0);
        r.write((byte) 0);
        r.write(0);
        r.write((int) se.openContentID);
        r.write((int) se.openFileID);
        r.write((byte) 0);
        r.write((byte) 0);
        r.write((byte) 30); // IDR period
        r.write((short) 0); // reserved
        r.write(0);
        r.write(new byte[]{0, 0, 0, 0}); // VR mode, background colour
        return bytes(r);
    }

    private static void time(TPacket r, long ms) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
        r.write((short) t.getYear());
        r.write(new byte[]{(byte) t.getMonthValue(), (byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), 0});
    }

    /** Asks the user to open its audio data socket: TCP (3/25) to the DTS port, or UDP (3/29) to udpPort(). */
    private void requestAudioSocket(User u, boolean tcp) {
        TPacket r;
        if (s.audioSocketMode == 2 && !tcp) {
            r = pk(3, 29);
            r.write((int) u.code);
            r.write((short) s.udpPort());
            r.write((int) u.conn.key);
            r.write(0);
        } else if (s.audioSocketMode != 0) {
            r = pk(3, 25);
            r.write((int) u.code);
            r.write((int) u.conn.key);
        } else return;
        u.conn.send(bytes(r));
    }

    private void attachAudio(Conn c, long code, long key) {
        User u = s.user(code);
        if (u == null || u.conn.key != key) return;
        c.owner = u;
        c.audio = true;
        u.audio = c;
    }

    private void leave(User u) {
        Session se = u.session;
        if (se == null || !u.registered || se.users.get(u.code) != u) return;
        se.users.remove(u.code);
        u.registered = false;
        u.leftAt = System.currentTimeMillis();
        se.left.put(u.code, u);
        if (u.audio != null) u.audio.close();
        if (se.moderator == u.code) se.moderator = 0;
        if (se.presenter == u.code) se.presenter = 0;
        TPacket r = pk(3, 12);
        r.write(0);
        r.write((int) se.id);
        r.write((int) u.code);
        toAll(se, bytes(r));
        if (u.onAir) layout(se);
    }

    // ---- control, messages ---------------------------------------------------------------------------

    private void control(User u, int sub, TPacket p, byte[] b) {
        Session se = u.session;
        p.skipRead(8); // session, user
        switch (sub) {
            case 1:
                se.audioOnly = p.readByte() != 0;
                break;
            case 6:
                se.micMuteAll = p.readByte() != 0;
                break;
            case 7:
                if (p.readByte() == 1) closeSession(se, u.code);
                return;
            case 20:
                se.allowShareAll = p.readByte() != 0;
                break;
            case 8:
                break;
            case 60: case 61: case 62: { // recording start / stop, picture
                String name = sub == 61 ? "record" + se.recordCount : p.GetLeftReadableBufferLength() >= 2 ? p.ReadW() : "";
                if (name.isEmpty()) name = (sub == 62 ? "picture" : "record") + (se.recordCount + 1);
                if (sub == 60) se.recordCount++;
                TPacket r = pk(5, sub == 60 ? 0x3F : sub == 61 ? 0x40 : 0x41);
                r.write((int) se.id);
                r.write(0);
                r.write((byte) (sub == 62 ? 1 : 0));
                r.write((short) se.recordCount);
                if (sub != 60) r.writeW("/recordings/" + se.id + "/" + name + (sub == 62 ? ".jpg" : ".mp4"));
                u.conn.send(bytes(r));
                return;
            }
            default:
                return;
        }
        toAll(se, b);
    }

    private void message(User u, int sub, TPacket p, byte[] b) {
        Session se = u.session;
        if (sub == 107 || sub == 108) { // breakout message: sender, W name, W text under this session's key
            p.readDWORD();
            String name = se.seed.readEncStringW(p);
            breakoutMessage(s.sessions.get(se.mainId), sub == 108 ? 0 : se.breakoutNumber, u.code, name, se.seed.readEncStringW(p));
            return;
        }
        long receiver = p.readDWORD();
        switch (sub) {
            case 16: // own environment
                p.skipRead(4);
                if (p.readByte() == 1) u.env = (int) p.readDWORDReverse();
                break;
            case 29: { // mic mute of a user
                p.skipRead(4);
                User t = se.users.get(p.readDWORD());
                if (t != null) t.env = (t.env & ~0x30) | (p.readByte() & 3) << 4;
                break;
            }
            case 24: { // draw enable
                p.skipRead(4);
                User t = se.users.get(p.readDWORD());
                if (t != null) t.env = p.readByte() != 0 ? t.env | 4 : t.env & ~4;
                break;
            }
            case 26: { // hand
                User t = se.users.get(p.readDWORD());
                if (t != null) t.env = p.readByte() != 0 ? t.env | 8 : t.env & ~8;
                break;
            }
            case 100: { // allow share of a user
                p.skipRead(4);
                User t = se.users.get(p.readDWORD());
                if (t != null) t.env = p.readByte() != 0 ? t.env | 0x200 : t.env & ~0x200;
                break;
            }
            case 9: // content open for all: joiners get it in their environment
                if (receiver == 0) {
                    p.skipRead(4);
                    se.openContentID = p.readDWORD();
                    se.openFileID = p.readDWORD();
                }
                break;
            case 5:
                se.openContentID = se.openFileID = 0;
                break;
            case 17: // call permission: to the supremacy user
                if (receiver == 0) receiver = se.supremacy();
                break;
            case 41: // a content update: the CSS applies it and tells its clients
                s.css.update(s.sessions.get(se.mainId), p.skipRead(12));
            case 40:
                receiver = 0;
                break;
            case 53: // rotate-all notify request: to every user, the sender too (the CSS reporter forwards it)
                toAll(se, b);
                return;
        }
        User t = se.users.get(receiver);
        if (receiver != 0 && t != null) t.conn.send(b);
        else if (receiver == 0) toOthers(u, b);
    }

    void kick(User u, int reason) {
        if (u == null) return;
        TPacket r = pk(6, 18);
        r.write(0);
        r.write(0);
        r.write((byte) reason);
        r.write(0);
        u.conn.send(bytes(r));
    }

    void closeSession(Session se, long requester) {
        if (se == null) return;
        se.closed = true;
        TPacket r = pk(5, 7);
        r.write(0);
        r.write((int) requester);
        r.write((byte) 1);
        r.write((int) se.id);
        toAll(se, bytes(r));
    }

    /**
     * A host setting for every user of a session: chat enable (5/3), A/V control lock (5/5), allow mic unmute (5/0x0E),
     * no user voice playback (5/0x10).
     */
    void flag(Session se, int sub, boolean on) {
        if (se == null) return;
        if (sub == 3) se.chatEnable = on;
        else if (sub == 5) se.lockVAControl = on;
        else if (sub == 0x10) se.noUserVoicePlayback = on;
        else se.allowMicUnMute = on;
        TPacket r = pk(5, sub);
        r.write(0);
        r.write(0);
        r.write((byte) (on ? 1 : 0));
        toAll(se, bytes(r));
    }

    /** Moves a session's end: every user is told the remaining seconds (5/0x0B). */
    void confTime(Session se, long endTime) {
        if (se == null) return;
        se.endTime = endTime;
        TPacket r = pk(5, 0x0B);
        r.write(0);
        r.write(0);
        r.write((int) Math.max(0, (endTime - System.currentTimeMillis()) / 1000));
        toAll(se, bytes(r));
    }

    void notification(Session se, String text) {
        if (se == null) return;
        TPacket r = pk(6, 110);
        r.write(0);
        r.write(0);
        se.seed.writeEncStringW(text, r);
        toAll(se, bytes(r));
    }

    // ---- media control -------------------------------------------------------------------------------

    private void media(User u, int sub, TPacket p, byte[] b) {
        Session se = u.session;
        switch (sub) {
            case 4: { // CAM start request: the user to put on air, the user who granted it (itself when asking for itself)
                User t = se.users.get(p.readDWORD());
                long permission = p.readDWORD();
                if (t == null) return;
                for (User x : se.users.values())
                    if (x != u && x.startResult > 0) { // another user's start is still pending: refused (6/70, the requester)
                        TPacket r = pk(6, 70);
                        r.write((int) u.code);
                        u.conn.send(bytes(r));
                        return;
                    }
                p.skipRead(16); // formats, position
                t.onAir = true;
                t.video = p.readByte() == 1;
                t.startResult = 2;
                TPacket r = pk(7, 6);
                r.write(0);
                r.write((int) t.code);
                r.write((int) permission);
                r.write((int) se.id);
                r.write((byte) 0);
                r.write((byte) 0);
                r.write((byte) (t.video ? 1 : 0));
                toAll(se, bytes(r));
                layout(se);
                return;
            }
            case 7: { // CAM stop request
                p.skipRead(4);
                User t = se.users.get(p.readDWORD());
                if (t == null || !t.onAir) return;
                t.onAir = false;
                TPacket r = pk(7, 8);
                r.write(0);
                r.write((int) t.code);
                r.write(0);
                r.write((byte) 1);
                toAll(se, bytes(r));
                layout(se);
                return;
            }
            case 14: { // video send option
                p.skipRead(4);
                User t = se.users.get(p.readDWORD());
                if (t == null || !t.onAir) return;
                t.video = p.readByte() == 1;
                TPacket r = pk(7, 15);
                r.write(0);
                r.write((int) t.code);
                r.write((int) se.id);
                r.write((byte) (t.video ? 1 : 0));
                toAll(se, bytes(r));
                return;
            }
            case 11: { // CAM supremacy: to its target
                User t = se.users.get(p.readDWORD());
                if (t != null) t.conn.send(b);
                return;
            }
            case -94: // layout
                p.skipRead(8);
                se.videoLayout = p.readByte();
                toAll(se, b);
                return;
            case -93: case -92:
                toAll(se, b);
                return;
            case -81: { // VR background document chunk: DWORD offset, DWORD total, WORD index, WORD count, WORD n, the chunk
                int offset = (int) p.readDWORD(), total = (int) p.readDWORD();
                p.skipRead(4);
                byte[] d = new byte[p.readWORD()];
                p.Read(d, d.length);
                if (offset == 0 || se.vrBackground == null || se.vrBackground.length != total) {
                    se.vrBackground = new byte[total];
                    se.vrReceived = 0;
                }
                System.arraycopy(d, 0, se.vrBackground, offset, d.length);
                se.vrReceived += d.length;
                return;
            }
            case 9: case 10: case -95:
                return;
            default: // MAC and screen-share streams and the like: to the others
                toOthers(u, b);
        }
    }

    /** Video layout (7/3): the on-air users in a grid of a 1280x720 picture. */
    private void layout(Session se) {
        List<User> on = new ArrayList<>();
        for (User x : se.users.values()) if (x.onAir) on.add(x);
        int n = on.size(), cols = (int) Math.ceil(Math.sqrt(n)), rows = n == 0 ? 1 : (n + cols - 1) / cols;
        TPacket r = pk(7, 3);
        r.write(0);
        r.write(n);
        r.write((short) 1280);
        r.write((short) 720);
        for (int i = 0; i < n; i++) {
            User x = on.get(i);
            int w = 1280 / cols, h = 720 / rows;
            r.write((int) x.code);
            r.write((byte) (0x03 | (x.video ? 0x10 : 0)));
            r.write((short) (i % cols * w));
            r.write((short) (i / cols * h));
            r.write((short) w);
            r.write((short) h);
        }
        toAll(se, bytes(r));
    }

    // ---- timer: CAM start results, volume reports, net status --------------------------------------

    void startTimer() {
        timer = new Timer("stub-netstatus", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (s) {
                    for (Session se : s.sessions.values()) {
                        volumes(se);
                        for (User u : se.users.values()) {
                            if (u.startResult > 0 && --u.startResult == 0) { // CAM start result: user, ack 0 (started)
                                TPacket r = pk(7, 5);
                                r.write(0);
                                r.write((int) u.code);
                                r.write((byte) 0);
                                u.conn.send(bytes(r));
                            }
                            if (!u.netStatus) continue;
                            TPacket r = pk(15, 2);
                            for (int v : u.stats) r.write(v);
                            u.conn.send(bytes(r));
                        }
                    }
                }
            }
        }, 1000, 1000);
    }

    /** Volume report (12): sub, DWORD, BYTE count, then DWORD user and BYTE level of each user heard since the last one. */
    private static void volumes(Session se) {
        TPacket r = pk(12, 1);
        r.write(0);
        r.write((byte) 0);
        int n = 0;
        for (User u : se.users.values())
            if (u.level >= 0) {
                r.write((int) u.code);
                r.write((byte) u.level);
                u.level = -1;
                n++;
            }
        byte[] b = bytes(r);
        b[9] = (byte) n; // the count
        if (n > 0) toAll(se, b);
    }

    void stopTimer() {
        if (timer != null) timer.cancel();
    }

    // ---- breakout ------------------------------------------------------------------------------------

    /** Each group becomes a session of its own (id = main id * 100 + group); every user is told its group (5/0x1E). */
    void breakoutStart(Session main, Map<Long, Integer> groups) {
        if (main == null) return;
        main.breakoutStatus = 2;
        Map<Integer, Session> made = new HashMap<>();
        for (User u : main.users.values()) {
            int g = groups.getOrDefault(u.code, 0);
            Session se = g == 0 ? main : made.computeIfAbsent(g, n -> {
                Session c = s.defineSession(main.id * 100 + n, main.name + " " + n, main.password, main.endTime);
                c.mainId = main.id;
                c.breakoutNumber = n;
                c.breakoutStatus = 2;
                c.creatorID = main.creatorID;
                return c;
            });
            TPacket r = pk(5, 0x1E);
            r.write(0);
            r.write((byte) g);
            r.write((int) se.id);
            u.conn.send(bytes(r));
        }
    }

    /** Stop (status 3, 5/0x1F) or close (status 4, 5/0x20): every user of the main session and its groups goes back. */
    void breakoutEnd(Session main, boolean close) {
        if (main == null) return;
        main.breakoutStatus = close ? 4 : 3;
        if (close) main.contents.values().removeIf(c -> c.breakout != 0); // closed groups take their contents along
        TPacket r = pk(5, close ? 0x20 : 0x1F);
        r.write(0);
        byte[] b = bytes(r);
        for (Session se : s.sessions.values())
            if (se.mainId == main.id) {
                if (se != main) se.closed = true;
                toAll(se, b);
            }
    }

    /** A breakout message from code/name: to one group's session (107) or to the main session and all groups (108). */
    void breakoutMessage(Session main, int group, long from, String name, String text) {
        if (main == null) return;
        for (Session se : s.sessions.values()) {
            if (se.mainId != main.id || se.closed && se != main || group != 0 && se.breakoutNumber != group) continue;
            TPacket r = pk(6, group == 0 ? 108 : 107);
            r.write((int) from);
            se.seed.writeEncStringW(name, r);
            se.seed.writeEncStringW(text, r);
            byte[] b = bytes(r);
            for (User o : se.users.values()) if (o.code != from) o.conn.send(b);
        }
    }

    /** Exam start (6/59) for every user of a session. */
    void examStart(Session se, boolean start) {
        if (se == null) return;
        se.examStart = start;
        TPacket r = pk(6, 59);
        r.write(0);
        r.write(0);
        r.write((byte) (start ? 1 : 0));
        toAll(se, bytes(r));
    }

    // ---- helpers -------------------------------------------------------------------------------------

    static void toAll(Session se, byte[] b) {
        for (User o : se.users.values()) o.conn.send(b);
    }

    static void toOthers(User u, byte[] b) {
        for (User o : u.session.users.values()) if (o != u) o.conn.send(b);
    }
}
