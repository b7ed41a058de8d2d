/*
 * Static helpers that turn a null string into an empty one, read the app's version name and
 * convert dip to pixels.
 */
package com.BriteTor.Ta.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/** Small conversions shared by the screens. */
public final class Constants {
    private Constants() {}

    public static String makeString(String value) {
        return value == null ? "" : value;
    }

    public static String getPackageVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty name instead of an exception.
            return "";
        }
    }

    /**
     * Uses the display density: 16 dip at density 2.0 gives 32 px.
     */
    public static float convertDipToPx(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
