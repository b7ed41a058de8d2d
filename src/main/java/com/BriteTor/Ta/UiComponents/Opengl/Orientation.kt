/*
 * Restricts an Int to the landscape, portrait and reverse landscape codes of ActivityInfo; the
 * check exists only in source, for lint.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.content.pm.ActivityInfo
import androidx.annotation.IntDef

/** Screen orientation codes as RotationManager reports them. */
@IntDef(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
@Retention(AnnotationRetention.SOURCE)
annotation class Orientation
