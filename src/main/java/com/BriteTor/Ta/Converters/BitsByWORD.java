package com.BriteTor.Ta.Converters;

/** Bit fields of a 16-bit value; positions count from the least significant bit. */
public class BitsByWORD {
    public static int Get(int v, int pos, int len) {
        return (v >>> pos) & ((1 << len) - 1);
    }
}
