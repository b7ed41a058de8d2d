package com.BriteTor.Ta.UiComponents.Opengl

import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface

/** An external texture a producer (camera, decoder) draws into through its surface. */
interface ITexture {
    val surface: Surface
    val surfaceTexture: SurfaceTexture
    fun setDefaultBufferSize(size: Size)
    fun updateTexture(direction: TextureDirection)
}
