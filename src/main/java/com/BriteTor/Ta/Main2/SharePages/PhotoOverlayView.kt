/*
 * Keeps one decoded photo plus a zoom factor and a pan offset; show resets both for each new
 * photo. Touches arrive through onTouchEventProc, which the owning screen calls. The scale
 * detector updates zoom, single-finger moves add to the pan while no pinch is in progress, and UP
 * counts as a click only when the caller allows it. onDraw fits the photo to the view, multiplies
 * the fit by zoom, centres the photo and adds the pan.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.BriteTor.Ta.RescaledBitmapParam
import kotlin.math.min

/** The gallery's full-size photo: fitted to the view, pinch to zoom (1-5×), drag to pan. */
class PhotoOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var bitmap: Bitmap? = null
        private set
    private val drawMatrix = Matrix()
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamping keeps repeated pinches within 1..5; zoom 4 times a factor of 1.5 gives 5.
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 5f)
            invalidate()
            return true
        }
    })

    fun initialize(photoData: String) {
        // An empty string clears the photo without decoding.
        show(if (photoData.isEmpty()) null else RescaledBitmapParam.decode(photoData).mBitmap)
    }

    fun initialize(displayName: String, uri: Uri?) {
        // A null uri, or a stream that cannot be opened, leaves data null and clears the photo.
        val data = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
        show(data?.let { RescaledBitmapParam.decode(it).mBitmap })
    }

    private fun show(photo: Bitmap?) {
        bitmap = photo
        zoom = 1f
        panX = 0f
        panY = 0f
        invalidate()
    }

    fun onTouchEventProc(event: MotionEvent, allowClick: Boolean): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress) {
                // The pan is measured from the previous event's point, in view pixels.
                panX += event.x - lastX
                panY += event.y - lastY
                lastX = event.x
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP -> if (allowClick) performClick()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val photo = bitmap ?: return
        // The fit scale is multiplied by zoom: a 2000×1000 photo in a 1000×1000 view fits at 0.5,
        // and zoom 2 draws it at 1.0.
        val scale = min(width / photo.width.toFloat(), height / photo.height.toFloat()) * zoom
        drawMatrix.setScale(scale, scale)
        drawMatrix.postTranslate((width - photo.width * scale) / 2 + panX, (height - photo.height * scale) / 2 + panY)
        canvas.drawBitmap(photo, drawMatrix, null)
    }
}
