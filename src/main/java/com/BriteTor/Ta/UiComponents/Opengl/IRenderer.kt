package com.BriteTor.Ta.UiComponents.Opengl

import android.util.Size
import android.view.Surface

/** The render thread as the view, the scene manager and the meeting screen see it. */
interface IRenderer {
    var outputSurface: Surface?
    var previewSize: Size
    val textureFactory: TextureFactory
    fun queueEvent(runnable: Runnable)
    fun clearRenderItems()
    fun start()
    fun stop()
    fun generateRenderItem(id: Int, texture: ITexture, initializer: IRenderItem.() -> Unit)
    fun getRenderItem(id: Int, callback: (IRenderItem) -> Unit)
    fun deleteRenderItem(item: IRenderItem)
}
