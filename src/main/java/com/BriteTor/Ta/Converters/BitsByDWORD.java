package com.BriteTor.Ta.Converters;

/** Bit fields of a 32-bit value; positions count from the least significant bit. */
public class BitsByDWORD {
    public static long Get(long v, int pos, int len) {
        return (v >>> pos) & ((1L << len) - 1);
    }

    public static long Set(long v, int pos, int len, long bits) {
        long mask = ((1L << len) - 1) << pos;
        return (v & ~mask) | ((bits << pos) & mask);
    }
}
