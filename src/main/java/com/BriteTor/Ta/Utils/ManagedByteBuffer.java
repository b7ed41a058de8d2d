package com.BriteTor.Ta.Utils;

import com.BriteTor.Ta.socket.TSocket;

/** One received packet on its way from a socket's reader thread to the packet processing thread. */
public class ManagedByteBuffer {
    public final TSocket socket;
    public final byte[] data;

    public ManagedByteBuffer(TSocket socket, byte[] data) {
        this.socket = socket;
        this.data = data;
    }
}
