package com.BriteTor.Ta;

/** Fixed media presets: video encode size, audio codec, and the key-frame period the server sets. */
public class TPreset {
    private static byte idrPeriod = 1;

    public static int videoEncodeWidth() { return 640; }
    public static int videoEncodeHeight() { return 360; }
    /** Codec 102 (OPUS) or 101; no OPUS codec is at hand, so 101. */
    public static boolean useOPUS() { return false; }

    public static void setIDRPeriod(byte period) { idrPeriod = period; }
}
