package com.BriteTor.Ta.Camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.hardware.camera2.CameraCharacteristics
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.fragment.app.FragmentActivity
import com.BriteTor.Ta.Extensions.cameraManager
import com.BriteTor.Ta.Extensions.main
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.VACapture
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * The VR-background ("TOMSK") pipeline in its plainest form: the camera feeds an ImageReader and each
 * frame is composed on the CPU (none: as it is; blur: scaled down and up; image: the background with the
 * middle of the frame kept in an oval) and drawn onto the TOMSK render surface and the selection preview.
 */
class TTomsk(private val activity: FragmentActivity) {
    companion object {
        @Volatile private var runningDialog = false
        @Volatile private var previewSurface: Surface? = null

        @JvmStatic fun setRunningDialog(running: Boolean) { runningDialog = running }

        @JvmStatic fun setTomskSelectPreviewSurface(surface: Surface) { previewSurface = surface }
    }

    @Volatile private var mode = 0
    @Volatile private var background: Bitmap? = null
    private var reader: ImageReader? = null
    private var camera: VACapture.CameraSession? = null
    private var facing: CameraFacing? = null
    private val handler = Handler(HandlerThread("TTomsk").apply { start() }.looper)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    val isOpen: Boolean get() = camera != null

    fun setNone() { mode = 0 }

    fun setBlur() { mode = 1 }

    fun setBackgroundImage(bitmap: Bitmap) {
        background = bitmap
        mode = 2
    }

    fun onRotateBackgroundBitmapForFrontCamera() {
        val b = background ?: return
        background = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { preScale(-1f, 1f) }, true)
    }

    @Synchronized
    fun open(facing: CameraFacing) {
        if (camera != null && this.facing == facing) return
        close()
        this.facing = facing
        try {
            val manager = activity.cameraManager
            val characteristics = facing.cameraId(manager)?.let { manager.getCameraCharacteristics(it) }
            val sensor = characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val front = characteristics?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            val r = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2)
            r.setOnImageAvailableListener({ it.acquireLatestImage()?.use { image -> draw(image, sensor, front) } }, handler)
            reader = r
            camera = VACapture.CameraSession(activity, facing, listOf(r.surface), handler)
        } catch (e: Throwable) {
            Logout.e(nameTag, "tomsk pipeline open failed", e)
        }
    }

    @Synchronized
    fun close() {
        camera?.close()
        camera = null
        reader?.close()
        reader = null
    }

    private fun draw(image: Image, sensor: Int, front: Boolean) {
        try {
            val out = compose(upright(toBitmap(image), sensor, front))
            for (s in listOfNotNull(VideoEncoder.tomsk, previewSurface)) {
                val c = s.lockCanvas(null)
                c.drawBitmap(out, null, Rect(0, 0, c.width, c.height), paint)
                s.unlockCanvasAndPost(c)
            }
            if (runningDialog) {
                runningDialog = false
                main.postMessage(11, 0)
            }
        } catch (e: Exception) {
            Logout.e(nameTag, "tomsk frame dropped", e)
        }
    }

    private fun upright(frame: Bitmap, sensor: Int, front: Boolean): Bitmap {
        @Suppress("DEPRECATION")
        val display = activity.windowManager.defaultDisplay.rotation * 90
        val degrees = if (front) (sensor + display) % 360 else (sensor - display + 360) % 360
        val m = Matrix().apply {
            postRotate(degrees.toFloat())
            if (front) postScale(-1f, 1f)
        }
        return Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, m, true)
    }

    private fun compose(frame: Bitmap): Bitmap {
        val w = frame.width
        val h = frame.height
        return when (mode) {
            1 -> Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(frame, max(1, w / 16), max(1, h / 16), true), w, h, true)
            2 -> Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                val c = Canvas(it)
                background?.let { b -> c.drawBitmap(b, null, Rect(0, 0, w, h), paint) }
                c.clipPath(Path().apply { addOval(RectF(w * 0.2f, h * 0.05f, w * 0.8f, h * 1.2f), Path.Direction.CW) })
                c.drawBitmap(frame, 0f, 0f, paint)
            }
            else -> frame
        }
    }

    private fun toBitmap(image: Image): Bitmap {
        val w = image.width
        val h = image.height
        val nv21 = ByteArray(w * h * 3 / 2)
        val y = image.planes[0]
        for (row in 0 until h) {
            y.buffer.position(row * y.rowStride)
            y.buffer.get(nv21, row * w, w)
        }
        val u = image.planes[1]
        val v = image.planes[2]
        var o = w * h
        for (row in 0 until h / 2) for (col in 0 until w / 2) {
            nv21[o++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
            nv21[o++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
        }
        val jpeg = ByteArrayOutputStream()
        YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(Rect(0, 0, w, h), 80, jpeg)
        return android.graphics.BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
    }
}
