package com.BriteTor.Ta.Main2.SharePages

import android.util.Size
import android.view.Surface
import com.BriteTor.Ta.UiComponents.Opengl.IRenderer
import com.BriteTor.Ta.UiComponents.Opengl.ITexture

// The call forms TOMMSManager uses on the renderer and its textures.

internal fun IRenderer.setOutputSurface(surface: Surface?) {
    outputSurface = surface
}

internal val ITexture.surfaceTexture: TextureBufferSize get() = TextureBufferSize(this)

internal class TextureBufferSize(private val texture: ITexture) {
    fun setDefaultBufferSize(width: Int, height: Int) = texture.setDefaultBufferSize(Size(width, height))
}
