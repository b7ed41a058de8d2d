package com.BriteTor.Ta;

import com.BriteTor.Ta.Converters.ConvertString;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One protocol packet. Wire format (app and stand-in servers alike):
 * - Plain multi-byte fields are little-endian; every ...Reverse reader/writer is big-endian.
 * - Header, 4 bytes: [0] command byte, [1] 0, [2..3] total length incl. the header (WORD LE).
 *   MakeHeader(cmd) writes it and sets the write index to 4; MakePacketLength() stores the write index
 *   in [2..3] (last write). Offset 4 holds the sub-command. A received TPacket(buf) wraps one whole
 *   packet; SetReadIndex(4) then SetPacketLength2WriteIndex().
 * - Sizes: Byte 1; Short/WORD 2 (readWORD unsigned); Int 4 (readInt signed); DWORD 4 (readDWORD unsigned
 *   Long); Ptr64 8 (readPtr64; written as two write(Int), low first); BOOL 1 (0/1); InAddrV4 4 bytes a,b,c,d.
 * - Strings: writeA/ReadA = WORD byte count + UTF-8; writeW/ReadW = WORD count of UTF-16 units + UTF-16LE
 *   (null is count 0). write(bytes) raw; write(bytes, len) and WriteWithLength = WORD len + bytes;
 *   write(bytes, offset, len) raw.
 * - SYSTEMTIME, 8 bytes: WORD year, BYTE month, day, hour, minute, second, BYTE 0.
 * - Encrypted strings (Crypto.SeedXUtil): WORD ciphertext length + SEED/ECB/PKCS7 of UTF-16LE (W) or UTF-8 (A).
 * - Reads past the end throw IndexOutOfBoundsException.
 */
public class TPacket extends ByteBuffer {
    private int m_readIndex;

    public TPacket(int size) { super(size); }

    public TPacket(byte[] buf) { super(buf); }

    public void MakeHeader(byte cmd) {
        m_writeIndex = 0;
        write(cmd);
        write((byte) 0);
        write((short) 0);
        m_readIndex = 4;
    }

    public void MakePacketLength() {
        m_data[2] = (byte) m_writeIndex;
        m_data[3] = (byte) (m_writeIndex >> 8);
    }

    public int GetPacketLength() { return (m_data[2] & 0xFF) | (m_data[3] & 0xFF) << 8; }

    public void SetPacketLength2WriteIndex() { m_writeIndex = GetPacketLength(); }

    public void SetReadIndex(short index) { m_readIndex = index; }

    public byte GetCommand() { return m_data[0]; }

    public byte GetSubCommand() { return m_data[4]; }

    public byte[] GetBuffer() { return m_data; }

    public int GetCurrentWriteIndex() { return m_writeIndex; }

    public int GetCurrentReadPos() { return m_readIndex; }

    public long GetLeftReadableBufferLength() { return m_writeIndex - m_readIndex; }

    private int need(int n) {
        if (n < 0 || m_readIndex + n > m_writeIndex) throw new IndexOutOfBoundsException("packet underflow");
        int i = m_readIndex;
        m_readIndex += n;
        return i;
    }

    private long readLE(int n) {
        int i = need(n);
        long v = 0;
        for (int k = n - 1; k >= 0; k--) v = v << 8 | (m_data[i + k] & 0xFF);
        return v;
    }

    private long readBE(int n) {
        int i = need(n);
        long v = 0;
        for (int k = 0; k < n; k++) v = v << 8 | (m_data[i + k] & 0xFF);
        return v;
    }

    public TPacket skipRead(int n) {
        need(n);
        return this;
    }

    public byte readByte() { return m_data[need(1)]; }

    public boolean readBOOL() { return readByte() != 0; }

    public int readWORD() { return (int) readLE(2); }

    public int readWORDReverse() { return (int) readBE(2); }

    public long readDWORD() { return readLE(4); }

    public long readDWORDReverse() { return readBE(4); }

    public int readInt() { return (int) readLE(4); }

    public long readPtr64() { return readLE(8); }

    public int GetWORD() { return readWORD(); }

    public byte GetBYTE() { return readByte(); }

    public String readInAddrV4() {
        int i = need(4);
        return ConvertString.InAddrByte2String(Arrays.copyOfRange(m_data, i, i + 4));
    }

    public SYSTEMTIME readSYSTEMTIME() {
        int year = readWORD();
        int i = need(6);
        return new SYSTEMTIME(year, m_data[i] & 0xFF, m_data[i + 1] & 0xFF, m_data[i + 2] & 0xFF,
                m_data[i + 3] & 0xFF, m_data[i + 4] & 0xFF);
    }

    public boolean Read(byte[] dst, int len) {
        if (len > GetLeftReadableBufferLength()) return false;
        System.arraycopy(m_data, need(len), dst, 0, len);
        return true;
    }

    public String ReadW() {
        int n = readWORD() * 2;
        return new String(m_data, need(n), n, StandardCharsets.UTF_16LE);
    }

    public String ReadA() {
        int n = readWORD();
        return new String(m_data, need(n), n, StandardCharsets.UTF_8);
    }
}
