/*
 * A second participant that speaks the DTS protocol over a local socket, using the app's own
 * TPacket and SeedXUtil. The constructor connects and starts a daemon reader that splits the
 * stream into packets and queues them. join runs the handshake in order (version, session init,
 * RSA key exchange, user init) and stores the assigned code and the SEED key; chat and the
 * encrypted reads depend on both. Tests build packets with packet(), fill them, and send() stamps
 * the length.
 */
package com.BriteTor.Ta;

import com.BriteTor.Ta.Crypto.SeedXUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/** A second participant for tests: joins the stand-in DTS with the app's own TPacket and SEED util. */
public class Peer implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    /**
     * Filled by the reader thread and drained by until(); packets that until() skips are dropped
     * for good.
     */
    private final BlockingQueue<TPacket> inbox = new LinkedBlockingQueue<>();
    private final KeyPair keys;
    /**
     * Holds a usable key only after join; chat and the tests' readEncStringW calls depend on it.
     */
    public final SeedXUtil seed = new SeedXUtil();
    /**
     * The user code the server assigned in join; 0 before that.
     */
    public long code;

    public Peer(int dtsPort) throws Exception {
        socket = new Socket("127.0.0.1", dtsPort);
        out = socket.getOutputStream();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit key per peer: the public half goes to the server, and the private half
        // unwraps the SEED key.
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The loop ends on EOF or when close() shuts the socket; packets already queued stay
        // readable.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    // The total length is a little-endian 16-bit value in header bytes 2 and 3.
                    // For example, 0x5D and 0x00 give 93 bytes, so 89 more are read after the
                    // 4-byte head.
                    byte[] buf = Arrays.copyOf(head, (head[2] & 255) | (head[3] & 255) << 8);
                    in.readFully(buf, 4, buf.length - 4);
                    TPacket p = new TPacket(buf);
                    p.SetReadIndex((short) 4);
                    p.SetPacketLength2WriteIndex();
                    // Consumes the byte at offset 4, so later reads start past it, as until()
                    // promises.
                    p.readByte();
                    inbox.add(p);
                }
            } catch (IOException closed) {
                // the connection ended
            }
        }, "peer");
        // A daemon, so a reader blocked on the socket never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public static TPacket packet(int cmd, int sub) {
        TPacket p = new TPacket(256);
        p.MakeHeader((byte) cmd);
        p.write((byte) sub);
        return p;
    }

    public void send(TPacket p) throws IOException {
        // Must run before the copy: it sets the length the copy is cut to, so only the filled part
        // of the 256-byte buffer is sent.
        p.MakePacketLength();
        out.write(Arrays.copyOf(p.GetBuffer(), p.GetPacketLength()));
    }

    /** The next packet with this command and sub-command (others are skipped), read past the sub-command. */
    public TPacket until(int cmd, int sub) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Waits only for the time left, so the whole call is bounded by 10 seconds; a null
            // poll just loops back to the deadline check.
            TPacket p = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // Casts to byte, so commands above 127 compare equal to the signed byte read from the
            // packet.
            if (p != null && p.GetCommand() == (byte) cmd && p.GetSubCommand() == (byte) sub) return p;
        }
        throw new AssertionError("peer got no packet " + cmd + "/" + sub);
    }

    /** Joins like the app: version, session init, key exchange, then user init with the password. */
    public Peer join(long sessionId, String userId, String name, String password) throws Exception {
        TPacket p = packet(1, 1);
        p.write((byte) 3);
        p.write((int) T.DTS_SERVER_VERSION);
        send(p);
        // The reply carries the socket key after four skipped bytes, and it is echoed back in
        // session init.
        long socketKey = until(1, 2).skipRead(4).readDWORD();
        p = packet(3, 1);
        p.write((int) socketKey);
        p.write((int) sessionId);
        p.write((byte) 2);
        p.writeA(userId);
        send(p);
        // The server's reply gives this peer's user code, used as the sender in every later
        // packet.
        code = until(3, 2).readDWORD();
        p = packet(3, 3);
        p.write(0);
        p.write((int) code);
        p.write((int) sessionId);
        byte[] pub = keys.getPublic().getEncoded();
        p.WriteWithLength(pub, (short) pub.length);
        send(p);
        TPacket answer = until(3, 4).skipRead(8);
        byte[] key = new byte[answer.readWORD()];
        answer.Read(key, key.length);
        // The wrapped key arrives in the reverse of the byte order the RSA cipher decrypts, so it
        // is flipped in place first.
        for (int i = 0, j = key.length - 1; i < j; i++, j--) { byte t = key[i]; key[i] = key[j]; key[j] = t; }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Everything encrypted after this, including the password and name below, uses this key.
        seed.init(rsa.doFinal(key));
        p = packet(3, 5);
        p.write((byte) 0);
        p.write((byte) 4);
        p.write((byte) 1);
        p.writeA("check");
        seed.writeEncStringA(password, p);
        seed.writeEncStringW(name, p);
        p.write((byte) 0);
        p.write(0x7ff);
        // Four empty encrypted strings fill the remaining fields.
        for (int i = 0; i < 4; i++) seed.writeEncStringW("", p);
        send(p);
        return this;
    }

    /** A chat line to one user (0 = everyone). */
    public void chat(long receiver, String text) throws IOException {
        TPacket p = packet(6, 2);
        p.write((int) receiver);
        p.write((int) code);
        seed.writeEncStringW(text, p);
        send(p);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
