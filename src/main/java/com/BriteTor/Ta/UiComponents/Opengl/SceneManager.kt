package com.BriteTor.Ta.UiComponents.Opengl

import android.graphics.RectF
import android.view.Surface
import android.view.View

/**
 * Places the meeting screen's render items on a renderer. The callbacks run on the render thread,
 * where the GL context is current; the render loop latches each texture's newest frame
 * (Texture.update) before it draws.
 */
class SceneManager {
    /** renderArea null covers the whole view. */
    fun createRenderItem(renderer: IRenderer, id: Int, texture: ITexture, isMirror: Boolean, renderArea: RectF?,
                         onSurfaceAvailable: (Surface) -> Unit, onRequestBufferSize: () -> Unit) {
        renderer.generateRenderItem(id, texture) {
            renderArea?.let { this.renderArea = it }
            this.isMirror = isMirror
            // Item 1 shows the decoded (MPS) video; the camera items 2 and 3 only feed the encoder.
            if (id == 1) texture.updateTexture(TextureDirection.Decoding)
            visibility = if (id == 1) View.VISIBLE else View.INVISIBLE
            recordAble = id != 1
            refreshRenderAssets()
            onRequestBufferSize()
            onSurfaceAvailable(texture.surface)
        }
    }

    fun getRenderItem(renderer: IRenderer, id: Int, callback: (IRenderItem) -> Unit) = renderer.getRenderItem(id, callback)

    fun removeAllRenderItems(renderer: IRenderer) = renderer.clearRenderItems()
}
