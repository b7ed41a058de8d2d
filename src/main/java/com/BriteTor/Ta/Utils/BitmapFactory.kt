package com.BriteTor.Ta.Utils

import android.graphics.Bitmap

/** Bitmaps the app makes itself (background colours for the VR background). */
object BitmapFactory {
    @JvmStatic
    fun createSolidColorBitmap(color: Int): Bitmap =
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}
