/*
 * Gives TSocket its open, receive, transmit and close over a connected DatagramChannel, so the
 * shared reader and writer threads handle UDP like any socket. Each read returns one datagram as
 * one packet, and each transmit sends one packet as one datagram. It asks for no live signal.
 */
package com.BriteTor.Ta.socket;

import android.content.Context;
import android.os.Handler;

import com.BriteTor.Ta.Utils.ManagedByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/** A connected UDP channel (the audio socket); one datagram is one packet. */
public class NIOUDPSocket extends TSocket {
    private volatile DatagramChannel m_channel;
    /**
     * Reused for every read; 64 KiB holds any UDP datagram's payload.
     */
    private final ByteBuffer m_rx = ByteBuffer.allocate(65536);

    public NIOUDPSocket(int socketID, BlockingQueue<ManagedByteBuffer> queue, Handler handler, PacketProcessListener packetListener, Context context) {
        super(socketID, queue, handler, null, packetListener);
    }

    public NIOUDPSocket(int socketID, BlockingQueue<ManagedByteBuffer> queue, ConnectionListener listener, PacketProcessListener packetListener, Context context) {
        super(socketID, queue, null, listener, packetListener);
    }

    @Override
    protected void open(String host, int port) throws IOException {
        DatagramChannel ch = DatagramChannel.open();
        m_channel = ch;
        // Connecting fixes the peer, so read and write need no address and datagrams from other
        // hosts are not delivered.
        ch.connect(new InetSocketAddress(host, port));
        m_remoteIP = ((InetSocketAddress) ch.getRemoteAddress()).getAddress().getHostAddress();
        m_localIP = ((InetSocketAddress) ch.getLocalAddress()).getAddress().getHostAddress();
    }

    @Override
    protected byte[] receive() throws IOException {
        m_rx.clear();
        // Blocks on the reader thread until a datagram arrives. Closing the channel from another
        // thread makes it throw, which ends TSocket's read loop.
        int n = m_channel.read(m_rx);
        // A copy of just n bytes is returned, so the shared buffer can be reused by the next read.
        return Arrays.copyOf(m_rx.array(), n);
    }

    @Override
    protected void transmit(byte[] data) throws IOException {
        m_channel.write(ByteBuffer.wrap(data));
    }

    @Override
    protected void close() {
        try {
            if (m_channel != null) m_channel.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean needSendLiveSignal() { return false; }
}
