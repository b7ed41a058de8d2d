package com.BriteTor.Ta.Network;

import com.BriteTor.Ta.TPacket;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Reusable outgoing packets; a borrowed packet is already headed for its command. */
public class PacketPool {
    private final ConcurrentLinkedQueue<TPacket> free = new ConcurrentLinkedQueue<>();

    public TPacket borrowMediaPacket(byte cmd) {
        TPacket p = free.poll();
        if (p == null) p = new TPacket(1500);
        p.MakeHeader(cmd);
        return p;
    }

    public void returnMediaPacket(TPacket p) {
        free.offer(p);
    }
}
