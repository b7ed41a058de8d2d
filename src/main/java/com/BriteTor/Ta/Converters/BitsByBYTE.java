package com.BriteTor.Ta.Converters;

/** Bit fields of a byte; positions count from the least significant bit. */
public class BitsByBYTE {
    public static int Get(byte v, int pos, int len) {
        return ((v & 0xFF) >>> pos) & ((1 << len) - 1);
    }
}
