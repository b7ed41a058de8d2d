package com.BriteTor.Ta.UiComponents.Opengl

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewOutlineProvider

/**
 * The meeting screen's video view. Its render thread starts once the surface exists; onResume
 * replaces it with a new one (a stopped thread cannot start again).
 */
class CameraSurfaceView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    var renderer: IRenderer = RenderThread(context, this)
        private set

    private var hasSurface = false
    private var surfaceSize = Size(0, 0)

    private var radius = 0f

    init {
        holder.addCallback(this)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }

    /** cornerRadius: rounds the view's corners through its outline (the floating video). */
    override fun setCornerRadius(cornerRadiusPx: Float) {
        radius = cornerRadiusPx
        clipToOutline = radius > 0f
        invalidateOutline()
    }

    override fun getCornerRadius() = radius

    fun onResume(context: Context, onRendererReady: () -> Unit) {
        renderer.stop()
        renderer = RenderThread(context, this).also { it.previewSize = surfaceSize }
        if (hasSurface) renderer.start()
        onRendererReady()
    }

    fun onPause() = renderer.stop()

    /** The leave paths finish the activity without onPause reaching the view. */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        renderer.stop()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        hasSurface = true
        renderer.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        hasSurface = true
        surfaceSize = Size(width, height)
        renderer.previewSize = surfaceSize
        renderer.start()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
        renderer.previewSize = Size(0, 0)
    }
}
