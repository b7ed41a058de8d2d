package com.BriteTor.Ta.UiComponents.Opengl

import android.graphics.RectF

/** A quad the renderer draws; isMirror turns its texture to the front-camera (mirrored) coordinates. */
interface IRenderItem {
    val key: Int
    var elevation: Float
    var visibility: Int
    var renderArea: RectF
    var recordAble: Boolean
    fun refreshRenderAssets()

    var isMirror: Boolean
        get() = (this as? Billboard)?.texture?.direction == TextureDirection.FrontFacingCamera
        set(value) {
            val texture = (this as? Billboard)?.texture ?: return
            // The decoded video keeps its own coordinates; only a camera texture turns.
            if (texture.direction != TextureDirection.Decoding)
                texture.updateTexture(if (value) TextureDirection.FrontFacingCamera else TextureDirection.BackFacingCamera)
        }
}
