package com.BriteTor.Ta.Converters;

/** String conversions. */
public class ConvertString {
    /** 4 address bytes in network order to "a.b.c.d". */
    public static String InAddrByte2String(byte[] b) {
        return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
    }
}
