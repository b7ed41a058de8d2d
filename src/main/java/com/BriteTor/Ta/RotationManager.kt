package com.BriteTor.Ta

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.OrientationEventListener

/**
 * Follows the device's rotation with the orientation sensor (the meeting screen is held to one
 * orientation): on a turn to portrait, landscape or reverse landscape it turns the activity and
 * reports the new ActivityInfo.SCREEN_ORIENTATION_* code to the layout-changed callback.
 */
object RotationManager {
    private var screenOrientation = Configuration.ORIENTATION_UNDEFINED
    private var onLayoutChanged: ((Int) -> Unit)? = null
    private var listener: OrientationEventListener? = null

    fun initialize(activity: Activity) {
        listener?.disable()
        listener = object : OrientationEventListener(activity) {
            override fun onOrientationChanged(degrees: Int) {
                val orientation = when (degrees) {
                    ORIENTATION_UNKNOWN -> return
                    in 60..120 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    in 240..300 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    in 0..30, in 330..359 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> return
                }
                if (orientation == screenOrientation) return
                screenOrientation = orientation
                activity.requestedOrientation = orientation
                onLayoutChanged?.invoke(orientation)
            }
        }.apply { enable() }
    }

    /** Stops following the sensor when the meeting screen goes; initialize starts it again. */
    fun release() {
        listener?.disable()
        listener = null
        onLayoutChanged = null
    }

    fun setOnLayoutChanged(callback: (Int) -> Unit) {
        onLayoutChanged = callback
    }

    fun getScreenOrientation(): Int = screenOrientation

    fun setScreenOrientation(orientation: Int) {
        screenOrientation = orientation
    }
}
