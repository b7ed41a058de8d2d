package com.BriteTor.Ta.Main2.SharePages

import android.view.Surface
import com.BriteTor.Ta.UiComponents.Opengl.IRenderer

// The call form TOMMSManager uses on the renderer.

internal fun IRenderer.setOutputSurface(surface: Surface?) {
    outputSurface = surface
}
