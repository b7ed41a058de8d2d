package com.BriteTor.Ta.Crypto;

/** The SEED string cipher of the meeting server (DTS) connection. */
public class SeedXHelper {
    public static final SeedXUtil seedXUtil = new SeedXUtil();

    public static void init(byte[] key) {
        seedXUtil.init(key);
    }
}
