/*
 * Keeps the capture devices in line with a set of volatile request flags. Each public call changes
 * flags and posts update to the VACapture handler thread. There refresh works out whether video
 * and audio are wanted, then starts or stops the encoder, the camera sessions or the VR-background
 * pipeline, and the audio thread. Camera sessions open and configure asynchronously on the same
 * handler; encoded frames go out through VAPlayMPS.sendVideo and audio packets through
 * VAPlayMPS.sendAudio.
 */
package com.BriteTor.Ta

import android.content.Context
import android.graphics.Color
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.fragment.app.FragmentActivity
import com.BriteTor.Ta.Camera.CameraFacing
import com.BriteTor.Ta.Camera.TTomsk
import com.BriteTor.Ta.Camera.VideoEncoder
import com.BriteTor.Ta.Extensions.cameraManager
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.MediaCodec.CalculatedEncodingParams
import com.BriteTor.Ta.Utils.BitmapFactory
import com.BriteTor.Ta.Utils.Logout
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Capture: the camera (camera2) into the render pipeline, whose picture the H.264 encoder sends, and the
 * microphone (AudioRecord, 16 kHz mono 16-bit PCM in 20 ms packets). Both go to the server as media
 * packets (layout in VAPlayMPS) while the server keeps this client on air (enableStream). The devices are
 * driven on one handler thread, which brings them in line with the requested state.
 */
class VACapture(private val activity: FragmentActivity) {
    /** One camera2 device repeating a recording request into the given surfaces. */
    internal class CameraSession(context: Context, facing: CameraFacing, private val targets: List<Surface>, private val handler: Handler) {
        /**
         * Set by close; onOpened and onConfigured both check it, so a session closed before its
         * camera opens or configures never starts a repeating request.
         */
        @Volatile private var closed = false
        private var device: CameraDevice? = null

        init {
            try {
                val manager = context.cameraManager
                val id = facing.cameraId(manager)
                if (id == null) {
                    Logout.w(nameTag, "no camera for $facing")
                } else {
                    manager.openCamera(id, object : CameraDevice.StateCallback() {
                        override fun onOpened(camera: CameraDevice) {
                            device = camera
                            // If close came first, calling close again posts the device's release
                            // now that device is set.
                            if (closed) close() else configure(camera)
                        }

                        override fun onDisconnected(camera: CameraDevice) {
                            camera.close()
                        }

                        override fun onError(camera: CameraDevice, error: Int) {
                            Logout.e(nameTag, "camera error $error")
                            camera.close()
                        }
                    }, handler)
                }
            } catch (e: Exception) {
                Logout.e(nameTag, "camera open failed", e)
            }
        }

        @Suppress("DEPRECATION")
        private fun configure(camera: CameraDevice) {
            try {
                camera.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        if (closed) return
                        try {
                            // One recording request covers every target surface;
                            // VideoEncoder.onCameraStarted is called only once the request
                            // repeats.
                            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                            targets.forEach { request.addTarget(it) }
                            session.setRepeatingRequest(request.build(), null, handler)
                            VideoEncoder.onCameraStarted()
                        } catch (e: Exception) {
                            Logout.e(nameTag, "camera request refused", e)
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Logout.e(nameTag, "camera session refused")
                    }
                }, handler)
            } catch (e: Exception) {
                Logout.e(nameTag, "camera session failed", e)
            }
        }

        fun close() {
            closed = true
            // Posted to the same handler as the camera callbacks, so it runs after any earlier
            // callback. If onOpened has not run yet, device is still null here, and onOpened
            // closes the camera itself when it sees closed.
            handler.post {
                device?.close()
                device = null
            }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16000
    }

    /**
     * Read by refresh, and by the encoder callback before each frame is sent.
     */
    @Volatile var isVideoCapturing = false
        private set
    @Volatile var isAudioCapturing = false
        private set
    @Volatile private var audioOnly = false
    @Volatile private var videoPaused = false
    @Volatile private var audioPaused = false
    @Volatile private var facing = config.getCameraFacing()
    @Volatile private var tomsk: TTomsk? = null
    /**
     * True while the pipeline is lent to the background panel; it keeps video off until copyTomsk
     * hands back a pipeline.
     */
    @Volatile private var tomskLent = false
    private val cameras = ArrayList<CameraSession>()
    /**
     * These, cameras and audioRunning are touched only on the handler thread.
     */
    private var encoderSurface: Surface? = null
    private var encoderSize = Size(0, 0)
    @Volatile private var surfaceListener: ((Surface) -> Unit)? = null
    private var audioRunning: AtomicBoolean? = null
    private var videoSeq = 0
    private val handler = Handler(HandlerThread("VACapture").apply { start() }.looper)

    init {
        // When the encoder's surfaces change, a video pause ends, and the cameras are closed so
        // that refresh opens them again.
        VideoEncoder.onSurfacesChanged = {
            videoPaused = false
            update(restart = true)
        }
    }

    fun start() {
        facing = config.getCameraFacing()
        update()
    }

    /** The listener gets the encoder's input surface now and whenever the encoder is restarted. */
    fun setSurface(listener: (Surface) -> Unit) {
        surfaceListener = listener
        // The current surface, if there is one, is delivered on the handler thread; later surfaces
        // come from startEncoder.
        handler.post { encoderSurface?.let(listener) }
    }

    fun setAudioOnly(audioOnly: Boolean) {
        this.audioOnly = audioOnly
        update()
    }

    fun enableStream(video: Boolean, audio: Boolean) {
        isVideoCapturing = video
        isAudioCapturing = audio
        update()
        // Enabling video also asks the encoder for a key frame.
        if (video) VideoEncoder.requestKeyFrame()
    }

    fun enableVideoStream(enable: Boolean) {
        isVideoCapturing = enable
        // Disabling closes the cameras before refresh runs; enabling keeps any session that is
        // already open.
        update(restart = !enable)
    }

    fun pauseAudioCapture() {
        audioPaused = true
        update()
    }

    fun resumeAudioCapture() {
        audioPaused = false
        update()
    }

    fun pauseVideoCapture() {
        videoPaused = true
        update()
    }

    fun changeCamera(facing: CameraFacing) {
        this.facing = facing
        update(restart = true)
    }

    fun restartVideoCapture() {
        update(restart = true)
    }

    fun restartVideoEncoder() {
        handler.post {
            CalculatedEncodingParams.calculate()
            // Runs only while the encoder is running and the newly computed size differs from
            // encoderSize. For example, 1280x720 becoming 720x1280 restarts it, while an unchanged
            // size does nothing.
            if (VideoEncoder.isRunning && encoderSize != Size(CalculatedEncodingParams.width(), CalculatedEncodingParams.height())) startEncoder()
        }
    }

    fun forcedRestartAvcEncoder() {
        handler.post { if (VideoEncoder.isRunning) startEncoder() }
    }

    fun changeCameraRotation() {
        restartVideoEncoder()
    }

    fun setResolutionForTomsk() {
        // The size is computed on the caller's thread, before the restart is posted.
        CalculatedEncodingParams.calculate()
        update(restart = true)
    }

    /** Applies the background chosen in the settings to the VR-background pipeline. */
    fun changeBackgroundMode() {
        val t = tomsk ?: return
        // Mode 1 blurs. Mode 2 uses a 64x64 bitmap of the chosen colour, or the stored background
        // bitmap when that colour is white, and changes nothing if no bitmap is stored. Any other
        // mode clears the background.
        when (config.getSelectBackgroundMode()) {
            1 -> t.setBlur()
            2 -> if (config.getSelectBackgroundColor() != Color.WHITE) {
                t.setBackgroundImage(BitmapFactory.createSolidColorBitmap(config.getSelectBackgroundColor()))
            } else {
                config.getSelectBackgroundBitmap()?.let { t.setBackgroundImage(it) }
            }
            else -> t.setNone()
        }
    }

    /** Lends the VR-background pipeline to the background selection panel; deleteTomsk/copyTomsk take it away and give it back. */
    fun pasteTomsk(): TTomsk = tomsk ?: TTomsk(activity).also { tomsk = it }

    fun deleteTomsk() {
        // The reference is dropped before refresh runs, so closeCameras no longer reaches the lent
        // pipeline, and video stops without closing it.
        tomsk = null
        tomskLent = true
        update()
    }

    fun copyTomsk(tomsk: TTomsk) {
        this.tomsk = tomsk
        tomskLent = false
        // The restart closes the returned pipeline and any camera sessions before refresh runs.
        update(restart = true)
    }

    fun onFinish() {
        // Clearing both request flags makes refresh stop the cameras, the encoder and the audio
        // thread.
        isVideoCapturing = false
        isAudioCapturing = false
        update()
    }

    private fun update(restart: Boolean = false) {
        // All device work runs in call order on the one handler thread; an exception is logged, so
        // later updates still run.
        handler.post {
            try {
                if (restart) closeCameras()
                refresh()
            } catch (e: Exception) {
                Logout.e(nameTag, "capture update failed", e)
            }
        }
    }

    private fun refresh() {
        // Video needs every condition: it is requested, not audio-only, not paused, the pipeline
        // is not lent and a camera facing is chosen.
        val wantVideo = isVideoCapturing && !audioOnly && !videoPaused && !tomskLent && facing != CameraFacing.Nothing
        if (!wantVideo) {
            closeCameras()
            VideoEncoder.stop()
            encoderSurface = null
        } else {
            if (!VideoEncoder.isRunning) startEncoder()
            if (cameras.isEmpty() && tomsk?.isOpen != true) openCameras()
        }
        val wantAudio = isAudioCapturing && !audioPaused
        // A running audio thread is left alone; a new one is started only when none is running.
        if (wantAudio && audioRunning == null) startAudio() else if (!wantAudio) stopAudio()
    }

    private fun openCameras() {
        when {
            // The VR-background pipeline comes first when it is available, and a new one gets the
            // chosen background before it opens. Dual-camera mode opens back and front into their
            // own encoder inputs; otherwise the chosen facing feeds clientBack.
            config.isTomskAvailable() -> (tomsk ?: TTomsk(activity).also { tomsk = it; changeBackgroundMode() }).open(facing)
            config.isDualCamera() -> {
                openCamera(CameraFacing.Back, VideoEncoder.clientBack)
                openCamera(CameraFacing.Front, VideoEncoder.clientFront)
            }
            else -> openCamera(facing, VideoEncoder.clientBack)
        }
    }

    private fun openCamera(facing: CameraFacing, target: Surface?) {
        if (target != null) cameras.add(CameraSession(activity, facing, listOf(target), handler))
    }

    private fun closeCameras() {
        cameras.forEach { it.close() }
        cameras.clear()
        tomsk?.close()
    }

    private fun startEncoder() {
        // encoderSize records the size that was started, so restartVideoEncoder can compare
        // against it. Frames are sent only while video is requested and not paused, each with the
        // next videoSeq.
        CalculatedEncodingParams.calculate()
        val w = CalculatedEncodingParams.width()
        val h = CalculatedEncodingParams.height()
        encoderSize = Size(w, h)
        encoderSurface = VideoEncoder.start(w, h) { frame, key ->
            if (isVideoCapturing && !videoPaused) VAPlayMPS.sendVideo(++videoSeq, frame, key, w, h)
        }
        encoderSurface?.let { s -> surfaceListener?.invoke(s) }
    }

    private fun startAudio() {
        val running = AtomicBoolean(true)
        // Each thread gets its own flag, so after stopAudio and startAudio the old thread ends at
        // its next check while the new one runs.
        audioRunning = running
        thread(name = "VACapture-audio") { recordAudio(running) }
    }

    private fun stopAudio() {
        audioRunning?.set(false)
        audioRunning = null
    }

    private fun recordAudio(running: AtomicBoolean) {
        // 16000 / 50 = 320 samples of 2 bytes each, so 640 bytes per 20 ms packet.
        val frameBytes = SAMPLE_RATE / 50 * 2
        val record = try {
            // The record buffer holds at least four packets (2560 bytes), or the platform minimum
            // if that is larger.
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frameBytes * 4))
        } catch (e: Exception) {
            Logout.e(nameTag, "microphone refused", e)
            return
        }
        try {
            record.startRecording()
            val buffer = ByteArray(frameBytes)
            val begin = System.nanoTime() / 1_000_000
            var seq = 0
            while (running.get()) {
                val n = record.read(buffer, 0, frameBytes)
                // A negative count is a read error and ends capture.
                if (n < 0) break
                seq++
                if (n > 0 && sessionInfo.myInfo?.micMute() != true) VAPlayMPS.sendAudio(seq, buffer, n, SAMPLE_RATE, 1)
                // A real microphone blocks in read; this keeps the 20 ms pace where it does not.
                val wait = begin + seq * 20L - System.nanoTime() / 1_000_000
                // Packet seq is due at begin + seq * 20 ms: with seq 5 at 90 ms past begin, the
                // thread sleeps 10 ms.
                if (wait > 0) Thread.sleep(wait)
            }
        } catch (e: Exception) {
            Logout.e(nameTag, "microphone capture stopped", e)
        } finally {
            record.release()
        }
    }
}
