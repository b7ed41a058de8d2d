package com.BriteTor.Ta.Camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.BriteTor.Ta.R

/**
 * Which camera capture uses. The number (toInt/value/ordinal) is what the settings store: 0 front, 1 back.
 * Solo is a device with one built-in camera, whose side setSoloFacing records (0 front, 1 back).
 */
enum class CameraFacing(val imageResource: Int) {
    Front(R.drawable.ic_camera_facing_front),
    Back(R.drawable.ic_camera_facing_back),
    Solo(R.drawable.ic_camera_facing_fixed),
    External(R.drawable.ic_camera_facing_fixed),
    Nothing(R.drawable.ic_camera_facing_fixed);

    val value: Int
        get() = ordinal

    fun toInt(): Int = ordinal

    fun next(): CameraFacing = when (this) {
        Front -> Back
        Back -> Front
        else -> this
    }

    /** The id of the first camera whose lens faces this way, or null. */
    fun cameraId(manager: CameraManager): String? {
        val lens = when (this) {
            Front -> CameraCharacteristics.LENS_FACING_FRONT
            Back -> CameraCharacteristics.LENS_FACING_BACK
            Solo -> if (soloFacing == 0) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            External -> CameraCharacteristics.LENS_FACING_EXTERNAL
            CameraFacing.Nothing -> return null
        }
        return manager.cameraIdList.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lens }
    }

    companion object {
        private var soloFacing = 0

        @JvmStatic
        fun setSoloFacing(facing: Int) {
            soloFacing = facing
        }
    }
}
