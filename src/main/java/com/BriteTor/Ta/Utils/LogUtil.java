package com.BriteTor.Ta.Utils;

import android.opengl.GLES20;
import android.util.Log;

/** Logging for the OpenGL render pipeline. */
public final class LogUtil {
    private static final String TAG = "GL";

    private LogUtil() {}

    public static void d(String msg) { Log.d(TAG, msg); }

    public static void e(String msg, Throwable t) { Log.e(TAG, msg, t); }

    public static void glD(String msg) { Log.v(TAG, msg); }

    /** Logs every pending GL error raised by the operation named op. */
    public static void checkGLError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
