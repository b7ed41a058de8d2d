package com.BriteTor.Ta;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte buffer with a write index and the writers of the wire format (see TPacket); TPacket adds the header and the readers. */
public class ByteBuffer {
    protected byte[] m_data;
    protected int m_writeIndex;

    public ByteBuffer(int capacity) {
        m_data = new byte[Math.max(capacity, 16)];
    }

    protected ByteBuffer(byte[] data) {
        m_data = data;
        m_writeIndex = data.length;
    }

    private void put(byte[] data, int offset, int len) {
        if (len <= 0) return;
        if (m_writeIndex + len > m_data.length)
            m_data = Arrays.copyOf(m_data, Math.max(m_data.length * 2, m_writeIndex + len));
        System.arraycopy(data, offset, m_data, m_writeIndex, len);
        m_writeIndex += len;
    }

    private void putLE(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        put(b, 0, n);
    }

    public byte[] GetData() { return m_data; }

    public int getCurrentWriteIndex() { return m_writeIndex; }

    public void Write(int v) { write(v); }

    public void write(byte v) { putLE(v, 1); }

    public void write(short v) { putLE(v, 2); }

    public void write(int v) { putLE(v, 4); }

    public void writeReverse(int v) {
        put(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
    }

    public void write(byte[] data) {
        if (data != null) put(data, 0, data.length);
    }

    public void write(byte[] data, short len) { WriteWithLength(data, (short) 0, len); }

    public void write(byte[] data, short offset, short len) {
        if (data != null) put(data, offset & 0xFFFF, len & 0xFFFF);
    }

    public void WriteWithLength(byte[] data, short len) { WriteWithLength(data, (short) 0, len); }

    public void WriteWithLength(byte[] data, short offset, short len) {
        write(data == null ? (short) 0 : len);
        write(data, offset, len);
    }

    public void writeA(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        write((short) b.length);
        put(b, 0, b.length);
    }

    public void writeW(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE);
        write((short) (b.length / 2));
        put(b, 0, b.length);
    }
}
