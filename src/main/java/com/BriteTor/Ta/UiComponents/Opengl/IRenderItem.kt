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
            (this as? Billboard)?.texture?.updateTexture(
                if (value) TextureDirection.FrontFacingCamera else TextureDirection.BackFacingCamera)
        }
}
