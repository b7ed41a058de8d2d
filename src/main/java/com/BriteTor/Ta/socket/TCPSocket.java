/*
 * Gives TSocket its open, receive, transmit and close over a blocking TCP socket. Because TCP is a
 * byte stream, receive cuts it into packets using the length in each 4-byte header. It asks for
 * the live signal.
 */
package com.BriteTor.Ta.socket;

import android.os.Handler;

import com.BriteTor.Ta.Utils.ManagedByteBuffer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/** A TCP connection; packets are framed by the length in their header. */
public class TCPSocket extends TSocket {
    private volatile Socket m_socket;
    private DataInputStream m_in;
    private OutputStream m_out;

    public TCPSocket(int socketID, BlockingQueue<ManagedByteBuffer> queue, Handler handler, PacketProcessListener packetListener) {
        super(socketID, queue, handler, null, packetListener);
    }

    public TCPSocket(int socketID, BlockingQueue<ManagedByteBuffer> queue, ConnectionListener listener, PacketProcessListener packetListener) {
        super(socketID, queue, null, listener, packetListener);
    }

    @Override
    protected void open(String host, int port) throws IOException {
        Socket s = new Socket();
        m_socket = s;
        // Gives up after 10 s; the IOException makes TSocket report a failure.
        s.connect(new InetSocketAddress(host, port), 10000);
        // Nagle's delay is turned off so small packets leave at once.
        s.setTcpNoDelay(true);
        m_in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        m_out = s.getOutputStream();
        m_remoteIP = s.getInetAddress().getHostAddress();
        m_localIP = s.getLocalAddress().getHostAddress();
    }

    @Override
    protected byte[] receive() throws IOException {
        byte[] head = new byte[4];
        m_in.readFully(head);
        // The length is little-endian in header bytes 2 and 3 and includes the header. Bytes 0x10,
        // 0x01 give 0x0110 = 272, so 268 more bytes are read.
        int len = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
        // The header is copied into the front of a buffer of the full length, and readFully fills
        // the rest.
        byte[] buf = Arrays.copyOf(head, len);
        m_in.readFully(buf, 4, len - 4);
        return buf;
    }

    @Override
    protected void transmit(byte[] data) throws IOException {
        // Called only from TSocket's single writer thread, so packets are never interleaved.
        m_out.write(data);
    }

    @Override
    protected void close() {
        try {
            if (m_socket != null) m_socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean needSendLiveSignal() { return true; }
}
