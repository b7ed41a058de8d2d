package com.BriteTor.Ta.Crypto;

/** The SEED string cipher of the content server (CSS) connection. */
public class SeedXHelperCSS {
    public static final SeedXUtil seedXUtil = new SeedXUtil();

    public static void init(byte[] key) {
        seedXUtil.init(key);
    }
}
