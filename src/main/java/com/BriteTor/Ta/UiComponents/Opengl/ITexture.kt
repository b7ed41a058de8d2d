package com.BriteTor.Ta.UiComponents.Opengl

import android.util.Size
import android.view.Surface

/** An external texture a producer (camera, decoder) draws into through its surface. */
interface ITexture {
    val surface: Surface
    fun setDefaultBufferSize(size: Size)
    fun updateTexture(direction: TextureDirection)
}
