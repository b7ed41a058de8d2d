/*
 * Picks the encoder size from the session's layout size, then the preset, then 640x360, and
 * derives from it a TOMSK size capped at 640 wide plus the overlay and crop EncodingParams.
 * calculate(orientation) stores the orientation and reruns calculate(); every getter returns the
 * last computed values.
 */
package com.BriteTor.Ta.MediaCodec

import android.content.pm.ActivityInfo
import com.BriteTor.Ta.Camera.EncodingParams
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.TPreset
import kotlin.math.min

/**
 * Encoder size (the play area the server's layout gives this client, else the preset) and the viewports
 * derived from it for the current screen orientation (1 = portrait: a 9:16 picture is centre-cropped).
 */
object CalculatedEncodingParams {
    private var encodeWidth = 640
    private var encodeHeight = 360
    private var orientation = 0
    /**
     * Null until calculate first runs.
     */
    private var params: EncodingParams? = null

    var widthForTOMSK = 640
        private set
    var heightForTOMSK = 360
        private set

    fun width(): Int = encodeWidth

    fun height(): Int = encodeHeight

    fun getCurrentEncodingParams(): EncodingParams? = params

    fun calculate(orientation: Int) {
        this.orientation = orientation
        calculate()
    }

    fun calculate() {
        var w = sessionInfo.videoEncodingSizeWidth
        var h = sessionInfo.videoEncodingSizeHeight
        if (w <= 0 || h <= 0) {
            w = TPreset.videoEncodeWidth().toInt()
            h = TPreset.videoEncodeHeight().toInt()
        }
        if (w <= 0 || h <= 0) {
            w = 640
            h = 360
        }
        // 4:2:0 video needs even sizes.
        encodeWidth = w / 2 * 2
        encodeHeight = h / 2 * 2
        widthForTOMSK = min(encodeWidth, 640)
        // Keeps the encoder's aspect ratio, multiplying before dividing: 1280x720 gives 640 wide
        // and 720*640/1280 = 360 high.
        heightForTOMSK = encodeHeight * widthForTOMSK / encodeWidth / 2 * 2
        // The overlay takes the top-right third; in portrait a 360x640 encoder crops 360*16/9 =
        // 640 rows, so cropOffsetY is 0.
        val cropHeight = if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) encodeWidth * 16 / 9 else encodeHeight
        params = EncodingParams(
            offsetX = encodeWidth * 2 / 3, offsetY = 0,
            overlayWidth = encodeWidth / 3, overlayHeight = encodeHeight / 3,
            cropOffsetY = (encodeHeight - cropHeight) / 2, cropWidth = encodeWidth, cropHeight = cropHeight
        )
    }
}
