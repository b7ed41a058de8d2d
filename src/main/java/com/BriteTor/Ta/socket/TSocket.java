/*
 * Runs a connection on background threads. connect starts a processing thread for the receive
 * queue, if that queue has none yet, and a reader thread that opens the subclass's connection.
 * Once open, the reader starts a writer thread and reports success, then queues each received
 * packet tagged with its socket. The processing thread hands packets to the packet listener in
 * queue order, while send queues copies for the writer. Failure to open, or the end of reading, is
 * reported once through report. disconnect sets m_closed first, which silences later reports and
 * drops queued packets of this socket.
 */
package com.BriteTor.Ta.socket;

import android.os.Handler;

import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.Utils.ManagedByteBuffer;
import com.BriteTor.Ta.VAPlayMPS;

import java.io.IOException;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A connection to a server: a reader thread queues each received packet, one thread per queue processes them in
 * order, a writer thread sends. Success, failure and loss go to the ConnectionListener, else to Main (via the Handler).
 */
public abstract class TSocket {
    public interface PacketProcessListener {
        void onPacket(byte[] buf) throws InterruptedException;
    }

    public interface ConnectionListener {
        void onConnectSuccess(int socketID);

        void onConnectFail(int socketID);

        void onConnectClosed(int socketID);
    }

    /**
     * Maps each receive queue to its one processing thread, so sockets sharing a queue share a
     * thread and its order. Identity is used instead of equals, and the map is touched only inside
     * the synchronized startProcessing.
     */
    private static final Map<BlockingQueue<ManagedByteBuffer>, Thread> processors = new IdentityHashMap<>();

    private final int m_socketID;
    private final BlockingQueue<ManagedByteBuffer> m_QueueRecv;
    private final Handler m_handler;
    private final ConnectionListener m_listener;
    private final PacketProcessListener m_packetListener;
    /**
     * Unbounded, so send never blocks. Packets sent before the connection opens wait here until
     * the writer starts.
     */
    private final LinkedBlockingQueue<byte[]> m_sendQueue = new LinkedBlockingQueue<>();
    private volatile Thread m_writer;
    private volatile boolean m_connected, m_closed;
    protected volatile String m_remoteIP = "", m_localIP = "";

    protected TSocket(int socketID, BlockingQueue<ManagedByteBuffer> queue, Handler handler,
                      ConnectionListener listener, PacketProcessListener packetListener) {
        m_socketID = socketID;
        m_QueueRecv = queue;
        m_handler = handler;
        m_listener = listener;
        m_packetListener = packetListener;
    }

    /** 1: the command goes on the audio socket (audio media and the UDP live check); 0: on the DTS. */
    public static int getCommandPriority(byte cmd, byte subCmd) {
        return cmd == VAPlayMPS.AUDIO || cmd == 52 ? 1 : 0;
    }

    protected abstract void open(String host, int port) throws IOException;

    /** One whole packet; throws when the connection ends. */
    protected abstract byte[] receive() throws IOException;

    protected abstract void transmit(byte[] data) throws IOException;

    protected abstract void close();

    public abstract boolean needSendLiveSignal();

    /**
     * Returns true at once; success, failure or loss comes later through report.
     */
    public boolean connect(String host, int port) {
        startProcessing(m_QueueRecv);
        Thread reader = new Thread(() -> run(host, port), "TSocket-" + m_socketID);
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void run(String host, int port) {
        try {
            open(host, port);
        } catch (IOException e) {
            report(1);
            return;
        }
        // If disconnect was called while open was running, the new connection is closed and
        // nothing is reported.
        if (m_closed) {
            close();
            return;
        }
        m_connected = true;
        // The writer starts only after open, so transmit always has an open connection.
        m_writer = new Thread(this::writeLoop, "TSocketWriter-" + m_socketID);
        m_writer.setDaemon(true);
        m_writer.start();
        report(0);
        // Each packet is queued with its socket so the processor can skip sockets closed since.
        // put blocks while a bounded queue is full.
        try {
            while (true) m_QueueRecv.put(new ManagedByteBuffer(this, receive()));
        } catch (IOException | InterruptedException e) {
            // When reading ends, the writer is also interrupted out of its take, and a loss is
            // reported, unless disconnect has set m_closed.
            m_connected = false;
            close();
            m_writer.interrupt();
            report(2);
        }
    }

    /**
     * If a write fails, closing the socket makes the reader's blocked receive throw, so the reader
     * reports the loss.
     */
    private void writeLoop() {
        try {
            while (true) transmit(m_sendQueue.take());
        } catch (IOException | InterruptedException e) {
            close();
        }
    }

    /** kind: 0 success, 1 failure, 2 loss. Skipped once the socket was disconnected. */
    private void report(int kind) {
        // m_closed is checked when the runnable runs, so a disconnect between posting and running
        // also suppresses the report.
        Runnable r = () -> {
            if (m_closed) return;
            if (m_listener != null) {
                if (kind == 0) m_listener.onConnectSuccess(m_socketID);
                else if (kind == 1) m_listener.onConnectFail(m_socketID);
                else m_listener.onConnectClosed(m_socketID);
            } else {
                if (kind == 0) Main.getInstance().onConnectSuccess(m_socketID);
                else if (kind == 1) Main.getInstance().onConnectFail(m_socketID);
                else Main.getInstance().onConnectClosed(m_socketID);
            }
        };
        // With a Handler, the report runs on that Handler's thread; otherwise it runs on the
        // reader thread.
        if (m_handler != null) m_handler.post(r);
        else r.run();
    }

    private static synchronized void startProcessing(BlockingQueue<ManagedByteBuffer> queue) {
        if (processors.containsKey(queue)) return;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    ManagedByteBuffer mb = queue.take();
                    // Packets of a socket disconnected after they were queued are dropped here.
                    if (!mb.socket.m_closed) mb.socket.m_packetListener.onPacket(mb.data);
                }
            } catch (InterruptedException ignored) {
            }
        }, "PacketProcess");
        t.setDaemon(true);
        t.start();
        processors.put(queue, t);
    }

    /** Queues one packet; its length comes from its header, so a larger backing buffer may be passed. */
    public void send(byte[] buf) {
        if (m_closed) return;
        // The header length decides how much is copied. A 4096-byte backing buffer whose header
        // says 100 queues 100 bytes, and the caller may reuse buf once this returns.
        m_sendQueue.offer(Arrays.copyOf(buf, (buf[2] & 0xFF) | (buf[3] & 0xFF) << 8));
    }

    public void disconnect() {
        // m_closed is set before closing, so the reader's loss report and any queued packets are
        // skipped.
        m_closed = true;
        m_connected = false;
        close();
        if (m_writer != null) m_writer.interrupt();
    }

    /** Drops the connection as a loss would, so it is reported as closed. */
    public void shutdown() {
        close();
    }

    /**
     * False before open succeeds, after reading ends, and after disconnect.
     */
    public boolean isConnected() { return m_connected && !m_closed; }

    public int socketID() { return m_socketID; }

    public String remoteIP() { return m_remoteIP; }

    public String localIP() { return m_localIP; }
}
