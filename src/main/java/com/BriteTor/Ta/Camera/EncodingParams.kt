package com.BriteTor.Ta.Camera

/** Viewports the render thread uses on the encoder surface: the dual-camera overlay and the centred crop. */
class EncodingParams(
    val offsetX: Int,
    val offsetY: Int,
    val overlayWidth: Int,
    val overlayHeight: Int,
    val cropOffsetY: Int,
    val cropWidth: Int,
    val cropHeight: Int
)
