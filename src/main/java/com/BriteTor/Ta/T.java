package com.BriteTor.Ta;

/** Protocol constants. */
public class T {
    /** The DTS protocol version this client speaks (0x00010001, as the CSS one). */
    public static final long DTS_SERVER_VERSION = 0x00010001L;
}
