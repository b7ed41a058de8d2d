/*
 * Static methods that pass a caller-chosen tag, a message and an optional throwable straight to
 * android.util.Log at debug, info, warning or error level.
 */
package com.BriteTor.Ta.Utils;

import android.util.Log;

/** The app's logger: a thin front of android.util.Log. */
public final class Logout {
    /**
     * No instances; only the static methods are used.
     */
    private Logout() {}

    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void d(String tag, String msg, Throwable t) { Log.d(tag, msg, t); }

    public static void i(String tag, String msg) { Log.i(tag, msg); }

    public static void w(String tag, String msg) { Log.w(tag, msg); }

    public static void e(String tag, String msg) { Log.e(tag, msg); }

    public static void e(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
}
