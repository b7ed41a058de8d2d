package com.BriteTor.Ta.Converters;

/** Integer conversions. */
public class ConvertInt {
    /** The 8 bits of b as 0/1, index = bit position from the least significant bit. */
    public static int[] getBinaryArrayFromByte(byte b) {
        int[] bits = new int[8];
        for (int i = 0; i < 8; i++) bits[i] = (b >> i) & 1;
        return bits;
    }
}
