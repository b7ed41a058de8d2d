/*
 * Builds and drives the main session screen, hosted inside a custom TabLayout. Construction
 * chooses a camera facing from the device's lenses and creates render items whose surfaces feed
 * VideoEncoder. It registers a media delegate so Main hands incoming packets to VAPlayMPS, and
 * installs input and output gain controllers. It also wires the toolbar buttons and a four-page
 * ViewPager2 driven by both a portrait and a landscape tab strip. State shared across methods
 * lives in fields such as screenOrientation, isFloating, floatingLayoutParams, renderer and the
 * privacy flags. The host must call refreshLayout with a real orientation before orientation
 * checks mean anything, and should pair onPause with onResume, because onResume rebuilds the
 * render items that onPause removes.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.media.AudioManager
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2

import com.BriteTor.Ta.AudioController
import com.BriteTor.Ta.Camera.CameraFacing
import com.BriteTor.Ta.Camera.TTomsk
import com.BriteTor.Ta.Camera.VideoEncoder
import com.BriteTor.Ta.ContentInfo
import com.BriteTor.Ta.Extensions.audioControllerManager
import com.BriteTor.Ta.Extensions.cameraManager
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.enableShareControl
import com.BriteTor.Ta.Extensions.getLifecycleScope
import com.BriteTor.Ta.Extensions.hideSystemBars
import com.BriteTor.Ta.Extensions.isContents
import com.BriteTor.Ta.Extensions.isOpenContents
import com.BriteTor.Ta.Extensions.isShareable
import com.BriteTor.Ta.Extensions.main
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.post
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.Extensions.setViewMarginForSystemBar
import com.BriteTor.Ta.Extensions.setViewMarginsForSystemBar
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.Main2.SharePages.Fragment.FragmentGalleryPage
import com.BriteTor.Ta.Main2.SharePages.Fragment.FragmentHomeEventPage
import com.BriteTor.Ta.Main2.SharePages.Fragment.FragmentShareEventPage
import com.BriteTor.Ta.Main2.SharePages.Fragment.FragmentWebPage
import com.BriteTor.Ta.MainChatItem
import com.BriteTor.Ta.MainSingleton.UserManager
import com.BriteTor.Ta.MediaCodec.CalculatedEncodingParams
import com.BriteTor.Ta.MediaCodec.EncodingInfo
import com.BriteTor.Ta.R
import com.BriteTor.Ta.TApplication
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TFDraw
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.UiComponents.AudioWavePanel
import com.BriteTor.Ta.UiComponents.Opengl.CameraSurfaceView
import com.BriteTor.Ta.UiComponents.Opengl.IRenderer
import com.BriteTor.Ta.UiComponents.Opengl.SceneManager
import com.BriteTor.Ta.UiComponents.RippleImageButton
import com.BriteTor.Ta.Utils.BitmapFactory
import com.BriteTor.Ta.Utils.Constants
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.Utils.MessageBox
import com.BriteTor.Ta.VACapture
import com.BriteTor.Ta.VAPlayMPS
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.HashMap

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers

class TOMMSManager @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0) : TabLayout(context, attrs, defStyleAttr) {
    /**
     * Log tag passed to Logout; the Log.d calls use nameTag instead.
     */
    private val tag = "TabsLayout"

    /**
     * Written by setAlert to record whether the share tab last got the notification icon.
     */
    private var isAlert = false
    /**
     * Guard shared by showFloatingView and hideFloatingView. Each returns early when the view is
     * already in the requested state, so repeated calls during layout refreshes do not reapply
     * padding and listeners.
     */
    private var isFloating = false

    /**
     * Page order here is the order given to the adapter in init. Code elsewhere compares
     * viewPager.currentItem to 0 for home and 3 for share, so reordering these pages breaks those
     * checks.
     */
    private val fragmentHomePage = FragmentHomeEventPage()
    private val fragmentGalleryPage = FragmentGalleryPage()
    private val fragmentWebPage = FragmentWebPage()
    private val fragmentShareEventPage = FragmentShareEventPage()

    /**
     * The player side of the media path. The delegate built in init forwards incoming video and
     * audio packets and stream control calls to it.
     */
    internal val vaPlayMps = VAPlayMPS()
    private val sceneManager = SceneManager()
    /**
     * The OpenGL surface that shows video. Its click listener toggles the toolbar, and
     * showFloatingView replaces that listener with a drag handler.
     */
    private val mainView: CameraSurfaceView = this.findParentActivity().findViewById(R.id.main_view)
    /**
     * Mutable because onResume takes a fresh renderer from mainView. The capture surface callbacks
     * read this field when they run, so they always target the current renderer.
     */
    internal var renderer: IRenderer = mainView.renderer
    private val vaCapture: VACapture
    /**
     * Stays -1 until refreshLayout runs. Until then isPortrait and isLandscape both return false,
     * so orientation-dependent branches take their fallback paths.
     */
    private var screenOrientation = -1
    /**
     * Written only in refreshLayout, where it keeps the value screenOrientation had before the
     * latest call.
     */
    private var previousOrientation = -1
    private val mediaProcDelegate: Main.TFXSessionCtrlMediaProcDelegate
    private val audioWavePanelContainer: FrameLayout = this.findParentActivity().findViewById(R.id.main_audio_panel_container)
    /**
     * Assigned once in init after the panel's listeners are set. refreshAudioPanel later restyles
     * it.
     */
    private var audioWavePanel: AudioWavePanel
    private val separator2: View = this.findParentActivity().findViewById(R.id.main_separator2)
    private val mainMenu: MainMenu
    private val viewLeaveContainer: LinearLayout = this.findParentActivity().findViewById(R.id.main_view_leave)
    private val mainLeaveApply: TextView = viewLeaveContainer.findViewById(R.id.main_leave_apply)
    private val mainLeaveCancel: TextView = viewLeaveContainer.findViewById(R.id.main_leave_cancel)
    private val mainDisplayNotification: TextView = this.findParentActivity().findViewById(R.id.displayNotificationView)
    private val btnSettingOpen: RippleImageButton = this.findParentActivity().findViewById(R.id.main_setting_open)
    internal val btnContainer: ConstraintLayout = this.findParentActivity().findViewById(R.id.main_toolbar_container)
    private val btnMicOnOff: RippleImageButton = this.findParentActivity().findViewById(R.id.main_toolbar_mic_mute)
    private val btnVideoOnOff: RippleImageButton = this.findParentActivity().findViewById(R.id.main_toolbar_video_on_off)
    private val btnSpeakerOnOff: RippleImageButton = this.findParentActivity().findViewById(R.id.main_toolbar_speaker_mute)
    private val btnMpsSendOnOff: RippleImageButton = this.findParentActivity().findViewById(R.id.main_toolbar_meeting_on_off)
    private val btnCameraChange: RippleImageButton = this.findParentActivity().findViewById(R.id.main_toolbar_camera_change)
    private val viewContainer: FrameLayout = this.findParentActivity().findViewById(R.id.main_view_container)
    internal val mainLogoView: ImageView = this.findParentActivity().findViewById(R.id.main_logo_view)
    internal val mainNoVideoView: ImageView = this.findParentActivity().findViewById(R.id.main_no_video_view)
    private val tabLayoutLandscapeBackground: ConstraintLayout = this.findParentActivity().findViewById(R.id.live_toolbar_open_background)
    private val audioController: AudioController
    private val audioInputGainController: AudioController.GainControlImplementor
    private val audioOutputGainController: AudioController.GainControlImplementor

    private val adapter: TabsPageAdapter
    private val viewPager: ViewPager2
    private val tabLayoutPortrait: TabLayout
    private val tabLayoutLandscape: TabLayout

    /**
     * Set by the video button to the new isVideoEnabled value and reported through
     * isPrivacyCameraEnabled.
     */
    private var privacyCameraEnabled = false
    /**
     * Set to the negation of each effective mute change in the input controller. setMute() reads
     * it to decide whether to mute again.
     */
    private var privacyMicEnabled = false
    /**
     * Cached after the first showFloatingView. Later floats reuse the same params object and do
     * not build new constraints.
     */
    private var floatingLayoutParams: ConstraintLayout.LayoutParams? = null

    /**
     * The steps below run in dependency order. The camera facing is stored before capture starts
     * and render items are created. The delegate and gain controllers must exist before they are
     * registered with Main and audioControllerManager. audioController is built from both
     * controllers.
     */
    init {
        // Stores Solo as the facing and records which single lens it means, using the index
        // convention given below.
        fun setSoloCamera(soloFacing: Int) {
            config.setCameraFacing(CameraFacing.Solo.toInt())
            CameraFacing.setSoloFacing(soloFacing)
        }

        fun setFrontCamera() {
            config.setCameraFacing(CameraFacing.Front.toInt())
        }

        fun setExternalCamera() {
            config.setCameraFacing(CameraFacing.External.toInt())
        }

        fun setNoCamera() {
            config.setCameraFacing(CameraFacing.Nothing.toInt())
        }

        // An empty string means no camera with that lens facing was found.
        var front = ""
        var back = ""
        var external = ""

        // Find the camera id for each lens facing
        val cameraManager = this.findParentActivity().cameraManager
        // When several cameras share a facing, the last id in cameraIdList wins. A camera whose
        // characteristics lookup throws is left out, and the loop continues with the rest.
        cameraManager.cameraIdList.forEach {
            try {
                Logout.d(tag, "LENS FACING=${cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING)}")
                when (cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> front = it
                    CameraCharacteristics.LENS_FACING_BACK -> back = it
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> external = it
                }
            } catch (ex: Exception) {
            }
        }
        when {
            external.isNotEmpty() -> {
                setExternalCamera()
            }
            front.isEmpty() && back.isEmpty() -> {
                setNoCamera()
            }
            front.isNotEmpty() && back.isNotEmpty() -> {
                when (config.getCameraFacing()) {
                    CameraFacing.External,
                    CameraFacing.Solo -> {
                        setFrontCamera()
                    }
                    else -> {}
                }
            }
            else -> {
                // Only one of front/back exists: 0 = front, 1 = back
                setSoloCamera(if (front.isNotEmpty()) 0 else 1)
            }
        }

        // Capture starts before any render item exists. The surface callback only assigns
        // renderer.outputSurface whenever VACapture reports a surface.
        vaCapture = VACapture(findParentActivity())
        vaCapture.start()
        vaCapture.setSurface { surface ->
            renderer.outputSurface = surface
        }

        // Slot 1 always carries the client camera. The first callback gives its surface to
        // VideoEncoder. The second sizes the texture buffer to the current
        // CalculatedEncodingParams dimensions, so a size recalculation in refreshLayout applies
        // the next time this callback runs.
        val texture = renderer.textureFactory.create(1)
        sceneManager.createRenderItem(renderer, 1, texture, false, null,
            { textureAvailableSurface ->
                VideoEncoder.setClientSurface(textureAvailableSurface)
            }, {
                texture.surfaceTexture.setDefaultBufferSize(CalculatedEncodingParams.width(), CalculatedEncodingParams.height())
            })
        // Slot 2 holds the TTomsk surface sized with the separate TOMSK dimensions when TTomsk is
        // available. Otherwise it holds a back-camera surface at the normal encoding size.
        if (config.isTomskAvailable()) {
            val tomskTexture = renderer.textureFactory.create(2)
            sceneManager.createRenderItem(renderer, 2, tomskTexture, false, null,
                { textureAvailableSurface ->
                    VideoEncoder.setTomskSurface(textureAvailableSurface)
                }, {
                    tomskTexture.surfaceTexture.setDefaultBufferSize(CalculatedEncodingParams.widthForTOMSK, CalculatedEncodingParams.heightForTOMSK)
                })
        } else {
            val backTexture = renderer.textureFactory.create(2)
            sceneManager.createRenderItem(renderer, 2, backTexture, false, null,
                { textureAvailableSurface ->
                    VideoEncoder.setClientBackSurface(textureAvailableSurface)
                }, {
                    backTexture.surfaceTexture.setDefaultBufferSize(CalculatedEncodingParams.width(), CalculatedEncodingParams.height())
                })
            // Slot 3 exists only without TTomsk and with dual camera support. It gives
            // VideoEncoder a front-camera surface alongside the back one in slot 2.
            if (config.isDualCameraAvailable()) {
                val helperTexture = renderer.textureFactory.create(3)
                sceneManager.createRenderItem(renderer, 3, helperTexture, false, null,
                    { textureAvailableSurface ->
                        VideoEncoder.setClientFrontSurface(textureAvailableSurface)
                    }, {
                        helperTexture.surfaceTexture.setDefaultBufferSize(CalculatedEncodingParams.width(), CalculatedEncodingParams.height())
                    })
            }
        }

        // Bridge from Main to the local player and capture objects. Most methods forward straight
        // to vaPlayMps. setAudioOnly and enableStream act on vaCapture, and setOriginalVideoSize
        // also records the size in sessionInfo.
        mediaProcDelegate = object : Main.TFXSessionCtrlMediaProcDelegate {
            override fun changeAudioTransferNetwork(UDP_Use: Boolean) {
                vaPlayMps.changeAudioTransferNetwork(UDP_Use)
            }

            override fun setAudioOnly(audioOnly: Boolean) {
                vaCapture.setAudioOnly(audioOnly)
            }

            override fun procMediaVideoFromMPS(pcket: TPacket) {
                vaPlayMps.ProcMediaVideoFromMPS(pcket)
            }

            override fun procMediaAudioFromMPS(pcket: TPacket) {
                vaPlayMps.ProcMediaAudioFromMPS(pcket)
            }

            override fun setEncodingInfo(encInfo: EncodingInfo) {
            }

            // Acts only when the requested pair differs from what vaCapture is doing now. The
            // message is posted only when at least one stream is being turned on. For example,
            // with video-only capture, a request of (true, false) does nothing. A request of
            // (false, false) calls enableStream without posting.
            override fun enableStream(isEnableVideo: Boolean, isEnableAudio: Boolean) {
                if (isEnableVideo != vaCapture.isVideoCapturing || isEnableAudio != vaCapture.isAudioCapturing) {
                    if (isEnableVideo || isEnableAudio) {
                        main.postMessage(11, 0)
                    }
                    vaCapture.enableStream(isEnableVideo, isEnableAudio)
                }
            }

            override fun setOriginalVideoSize(width: Int, height: Int) {
                vaPlayMps.setOriginalVideoSize(width, height)
                sessionInfo.setMpsVideoSize(width, height)
            }

            override fun readFrameCountAndReset(): Int {
                return vaPlayMps.readFrameCountAndReset()
            }

            override fun procStreamAudio(rx_pkt: TPacket) {
                vaPlayMps.procStreamAudio(rx_pkt)
            }

            override fun startMACAudioStream(stream_type: Byte, sample_rate: Int, frame_type: Byte, channel_count: Byte) {
                vaPlayMps.startMACAudioStream(stream_type, sample_rate, frame_type, channel_count)
            }

            override fun stopMACAudioStream() {
                vaPlayMps.stopMACAudioStream()
            }

            override fun setMACAudioVolume(volume: Float) {
                vaPlayMps.setMACAudioVolume(volume)
            }

            override fun getVrxJitter(): Float {
                return vaPlayMps.getInterJitter()
            }

            override fun shouldReceiveNoUserVoicePlayback(shouldReceive: Boolean) {
                vaPlayMps.setNoUserVoicePlayback(shouldReceive)
            }
        }
        // Registered only after every member the delegate calls has been created, since Main may
        // call it as soon as it holds it.
        main.setMediaDelegate(mediaProcDelegate)

        // The side menu is built here and immediately synced with the current share and mute-all
        // state.
        mainMenu = MainMenu(this.findParentActivity())
        mainMenu.changeShareButtonImage()
        mainMenu.changeMicMuteAllButton()
        // The background chooser is created only when TTomsk is available, because its code works
        // on a TTomsk instance throughout.
        if (config.isTomskAvailable()) mainMenu.setSelectBackground(MainSelectBackground(this.findParentActivity()))

        mainLeaveApply.setOnClickListener {
            main.postMessage(6003)
        }
        mainLeaveCancel.setOnClickListener {
            viewLeaveContainer.visibility = GONE
        }

        // The two logo views change through the activity's lifecycle scope on Dispatchers.Main.
        // The two messages are posted directly from the listener.
        vaPlayMps.setVideoFirstKeyFrameReceiveListener {
            Log.d(nameTag, "setVideoFirstKeyFrameReceiveListener invoke")

            this.findParentActivity().getLifecycleScope.post(Dispatchers.Main) {
                mainLogoView.visibility = GONE
                mainNoVideoView.visibility = GONE
            }
            main.postMessage(96, false)
            main.postMessage(11, 0)
        }

        // Input mute state lives in sessionInfo.myInfo, not in config. When myInfo is null, isMute
        // reports false and setMute does nothing.
        audioInputGainController = object : AudioController.GainControlImplementor {
            override fun isMute(): Boolean {
                return if (sessionInfo.myInfo != null) sessionInfo.myInfo.micMute() else false
            }

            override fun gain(): Float {
                return config.getInputGain()
            }

            override fun setGain(value: Float) {
                // The gain is clamped to 0..1 and stored only if it changed. For example, 1.4 is
                // stored as 1, and -0.2 as 0.
                val realValue = max(0f, min(1f, value))
                if (config.getInputGain() == realValue) return
                config.setInputGain(realValue)
            }

            override fun setMute(value: Boolean) {
                if (sessionInfo.myInfo != null) {
                    val oldValue = sessionInfo.myInfo.micMute()
                    sessionInfo.myInfo.setMicMute(value)
                    // The server message and the privacy flag change only on a real state change.
                    // Muting leaves privacyMicEnabled false, and unmuting sets it true.
                    if (value != oldValue) {
                        main.sendMessageSubSetUserMicMute(0, sessionInfo.myCode(), sessionInfo.myInfo.micMuteRaw)
                        privacyMicEnabled = !value
                    }
                }
            }

            override fun setPause() {
                vaCapture.pauseAudioCapture()
            }

            override fun setResume() {
                vaCapture.resumeAudioCapture()
            }
        }

        // Output state lives entirely in config. Unlike the input side, the gain is stored without
        // clamping.
        audioOutputGainController = object : AudioController.GainControlImplementor {
            override fun isMute(): Boolean {
                return config.isOutputMute()
            }

            override fun gain(): Float {
                return config.getOutputGain()
            }

            override fun setGain(value: Float) {
                config.setOutputGain(value)
            }

            override fun setMute(value: Boolean) {
                // The early return skips touching the player when the stored mute state already
                // matches.
                if (config.isOutputMute() == value) return

                config.setOutputMute(value)
                vaPlayMps.setMute(value)
            }

            override fun setPause() {
                vaPlayMps.pauseAudioDecoding()
            }

            override fun setResume() {
                vaPlayMps.resumeAudioDecoding()
            }
        }
        // These must be registered before AudioController is built below, so both paths hold the
        // same two controller objects.
        audioControllerManager.setAudioInputController(audioInputGainController)
        audioControllerManager.setAudioOutputController(audioOutputGainController)

        // Tapping the docked video shows or hides the toolbar. hideFloatingView reinstalls the
        // same toggle after a float ends.
        mainView.setOnClickListener {
            when (btnContainer.visibility) {
                VISIBLE -> {
                    btnContainer.visibility = GONE
                }
                INVISIBLE, GONE -> {
                    btnContainer.visibility = VISIBLE
                }
            }
        }

        audioController = AudioController(context, audioOutputGainController, audioInputGainController)
        audioController.setup()

        // Mic toggling, then a stop of the MAC audio stream only when Bluetooth is connected and
        // external video is in use, then a stereo mode update. The audio panel's mic listener
        // below repeats the same three steps.
        btnMicOnOff.setOnClickListener {
            onMicMute()
            if (TConfig.getInstance().isConnectBluetooth && Main.getInstance().sessionInfo.isUsingExternalVideo) {
                Main.getInstance().getMediaDelegate()?.stopMACAudioStream()
            }
            audioController.changeAudioStereoMode()
        }

        val audioPanel = AudioWavePanel(this.findParentActivity())
        audioPanel.setMicListener {
            onMicMute()
            if (TConfig.getInstance().isConnectBluetooth && Main.getInstance().sessionInfo.isUsingExternalVideo) {
                Main.getInstance().getMediaDelegate()?.stopMACAudioStream()
            }
            audioController.changeAudioStereoMode()
        }
        audioPanel.setSpeakerListener {
            onSpeakerMute()
        }
        audioPanel.setMpsSendListener {
            onTouchMeetingOnOff()
        }
        // The wave panel is only visible in audio-only mode. refreshAudioPanel reapplies the same
        // rule after layout changes.
        audioWavePanelContainer.visibility = if (sessionInfo.audioOnlyMode()) VISIBLE else GONE
        audioPanel.initializeAvToolsStatus(sessionInfo.audioOnlyMode() || audioPanel.isAvToolsPopup())
        // screenOrientation is still -1 here, so this always picks Flat. The Rounded style appears
        // only after refreshAudioPanel runs on a phone in portrait.
        audioPanel.setAvToolsStyle(if (this.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) AudioWavePanel.AvToolsStyle.Rounded else AudioWavePanel.AvToolsStyle.Flat)
        this.audioWavePanel = audioPanel

        // The enabled flag is flipped before any checks. If the message box path returns early,
        // the new isVideoEnabled value stays stored.
        btnVideoOnOff.setOnClickListener {
            config.isVideoEnabled = !config.isVideoEnabled
            privacyCameraEnabled = config.isVideoEnabled
            if (sessionInfo.supremacyUserKey() == 0L && main.launcherParam.isEnableMyVideoOn) {
                MessageBox.create(context)
                        .setMessage(context.getString(R.string.ids_app_0311))
                        .setPositiveButton(context.getString(R.string.ids_app_ok)) { dialog, which ->
                            dialog.dismiss()
                        }.show()
                return@setOnClickListener
            }
            // With no supremacy user and AV off, this follows the same start/stop choice as
            // onTouchMeetingOnOff. It stops sending while anything is captured, and starts only
            // for a normal user with MPS ready. Every other case returns before the camera button
            // is updated.
            if (sessionInfo.supremacyUserKey() == 0L && !sessionInfo.isAvOn) {
                if (!vaCapture.isVideoCapturing) {
                    changeVideoSendOptionButton()
                }
                when {
                    vaCapture.isAudioCapturing || vaCapture.isVideoCapturing -> {
                        doMpsSendOff()
                    }
                    UserManager.getInstance().isNormalUser(0) -> {
                        if (!sessionInfo.isMPSReady) {
                            return@setOnClickListener
                        } else {
                            doMpsSendOn()
                        }
                    }
                    else -> {
                        return@setOnClickListener
                    }
                }
            }
            // Evaluated after the block above, so it uses whatever capture state the start or stop
            // left behind.
            if (vaCapture.isVideoCapturing || vaCapture.isAudioCapturing) {
                main.sendMediaControlSubCAMVideoSendOptionChangeRequest(0)
            }
            setCameraChangeButtonVisibility()
        }

        btnSpeakerOnOff.setOnClickListener {
            onSpeakerMute()
        }

        btnMpsSendOnOff.setOnClickListener {
            onTouchMeetingOnOff()
        }

        // The next facing is computed once from the value read before the change and reused for
        // capture, mirroring and the icon. Render item 1 is mirrored only when the new facing is
        // Front.
        btnCameraChange.setOnClickListener {
            config.isFrontCamera = !config.isFrontCamera
            val before = config.getCameraFacing()
            config.setCameraFacing(before.next().value)
            // Without TTomsk, the switch also posts a message and flags a running dialog on
            // VideoEncoder. With TTomsk, only the capture switch and the icon update happen.
            if (!config.isTomskAvailable()) {
                Main.getInstance().postMessage(11, 1)
                VideoEncoder.setDialogRunning(true)
            }
            vaCapture.changeCamera(before.next())
            sceneManager.getRenderItem(renderer, 1, { it.isMirror = (before.next() == CameraFacing.Front) })
            btnCameraChange.setImageResource(before.next().imageResource)
        }
        mainNoVideoView.setOnClickListener {
            when (btnContainer.visibility) {
                VISIBLE -> {
                    btnContainer.visibility = GONE
                }
                INVISIBLE, GONE -> {
                    btnContainer.visibility = VISIBLE
                }
            }
        }

        viewPager = this.findParentActivity().findViewById(R.id.main_tabs_page)
        // When share control is disabled, the listener returns true and consumes every touch on
        // the pager. When enabled, passing null removes any listener. Swiping is off either way,
        // because isUserInputEnabled is set to false below.
        viewPager.setOnTouchListener(
            when (enableShareControl) {
                true -> {
                    null
                }
                false -> {
                    OnTouchListener { _, _ ->
                        true
                    }
                }
            }
        )
        // One listener serves both tab strips. It moves the pager without animation first, so the
        // refreshLayout call below already sees the new currentItem.
        val tabSelectedListener = object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                Logout.d(tag, "onTabSelected! tab=${tab.position}")
                viewPager.setCurrentItem(tab.position, false)

                // Home docks the video again unless in audio-only mode. Gallery, web and share in
                // landscape go through refreshLayout, whose landscape branch floats the video
                // because currentItem is no longer 0.
                when (tab.position) {
                    0 -> {
                        if (!sessionInfo.audioOnlyMode()) {
                            hideFloatingView(viewContainer, screenOrientation)
                        }
                        tab.setIcon(R.drawable.svg_home_24_fff)
                    }
                    1, 2, 3 -> {
                        if (isLandscape()) {
                            refreshLayout(screenOrientation)
                        }
                        tab.setIcon(when (tab.position) {
                            1 -> R.drawable.svg_gallery_24_fff
                            2 -> R.drawable.svg_web_24_fff
                            else -> R.drawable.svg_share_24_fff
                        })
                    }
                }
            }

            // Unselected tabs fall back to the grey icon variants, the same icons the mediators
            // assign at start.
            override fun onTabUnselected(tab: Tab) {
                when (tab.position) {
                    0 -> {
                        tab.setIcon(R.drawable.svg_home_24_999)
                    }
                    1 -> {
                        tab.setIcon(R.drawable.svg_gallery_24_999)
                    }
                    2 -> {
                        tab.setIcon(R.drawable.svg_web_24_999)
                    }
                    3 -> {
                        tab.setIcon(R.drawable.svg_share_24_999)
                    }
                }
            }

            override fun onTabReselected(tab: Tab) {
            }
        }
        // Both strips get the same listener, so tab selection behaves the same whichever strip is
        // visible.
        tabLayoutPortrait = this.findParentActivity().findViewById(R.id.main_tabs_layout)
        tabLayoutPortrait.addOnTabSelectedListener(tabSelectedListener)
        tabLayoutLandscape = this.findParentActivity().findViewById(R.id.main_tabs_layout_landscape)
        tabLayoutLandscape.addOnTabSelectedListener(tabSelectedListener)

        // The list order fixes page positions 0 to 3, which match the icon mapping in both
        // mediators and the tab listener.
        adapter = TabsPageAdapter(this.findParentActivity())
        adapter.setFragment(arrayListOf(
                fragmentHomePage,
                fragmentGalleryPage,
                fragmentWebPage,
                fragmentShareEventPage))
        viewPager.adapter = adapter
        viewPager.isUserInputEnabled = false
        // Each mediator ties its strip to the same pager, so both strips follow the current page.
        // The lambdas only set the initial grey icons.
        TabLayoutMediator(tabLayoutLandscape, viewPager) { tab, position ->
            when (position) {
                0 -> tab.setIcon(R.drawable.svg_home_24_999)
                1 -> tab.setIcon(R.drawable.svg_gallery_24_999)
                2 -> tab.setIcon(R.drawable.svg_web_24_999)
                3 -> tab.setIcon(R.drawable.svg_share_24_999)
            }
        }.attach()
        TabLayoutMediator(tabLayoutPortrait, viewPager) { tab, position ->
            when (position) {
                0 -> tab.setIcon(R.drawable.svg_home_24_999)
                1 -> tab.setIcon(R.drawable.svg_gallery_24_999)
                2 -> tab.setIcon(R.drawable.svg_web_24_999)
                3 -> tab.setIcon(R.drawable.svg_share_24_999)
            }
        }.attach()

        // The menu is raised by the sum of both elevations, which puts it above the toolbar and
        // the settings button.
        btnSettingOpen.setOnClickListener {
            val menuElevation = btnContainer.elevation + btnSettingOpen.elevation
            mainMenu.open(menuElevation)
        }

        // Routes share-content events to the share page. When the share page is not showing, the
        // user is alerted through the tab icon and a snackbar.
        ContentFactory.getNavigator().registerListener(object : ContentsNavigator.Listener {
            // setTabInit runs with no argument, so in the shareable case no non-share tab is newly
            // selected. The alert and snackbar are skipped while page 3 is current.
            override fun onContentInserted(contentId: Long, viewerFileId: Long) {
                fragmentShareEventPage.showContent(contentId, viewerFileId)
                fragmentShareEventPage.updateNavigationBar()
                setTabInit()
                if (viewPager.currentItem != 3) {
                    onAlertTab(true)
                    showSnack(R.string.mainEventPagesShareContentUpdated)
                }
            }

            // Passing 0 for both ids clears the share page. The alert icon is then reset through
            // onAlertTab(false).
            override fun onClosed() {
                fragmentShareEventPage.showContent(0, 0)
                setTabInit()
                onAlertTab(false)
            }

            override fun onAuthorityUpdated() {
                fragmentShareEventPage.updateNavigationBar()
                fragmentShareEventPage.onChangeAuthority()
            }

            override fun onAnnotationSaveRequested() {
                fragmentShareEventPage.onAnnotationSaveRequested()
            }

            // Only annotation updates made while VRDocOverBackground is set raise the alert, and
            // only when the share page is not current.
            override fun onAnnotationUpdated(draw: TFDraw?) {
                fragmentShareEventPage.onAnnotationUpdated(draw)
                if (viewPager.currentItem != 3 && sessionInfo.isVRDocOverBackground) {
                    onAlertTab(true)
                    showSnack(R.string.mainEventPagesShareContentUpdated)
                }
            }

            override fun onAnnotationCleared() {
                fragmentShareEventPage.onAnnotationCleared()
            }

            // Anchors to whichever strip the orientation shows. Its action jumps to page 3 with
            // animation. It is only shown while the share page is not current and
            // VRDocOverBackground is set, so inserts outside that mode add no snackbar.
            private fun showSnack(messageId: Int) {
                val snackbar = Snackbar.make((if (isPortrait()) tabLayoutPortrait else tabLayoutLandscape), messageId, Snackbar.LENGTH_LONG)
                val sbView = snackbar.view
                val textView = sbView.findViewById<TextView>(com.britetor.tomms.R.id.snackbar_text)
                snackbar.setAction(R.string.mainEventPagesShareQuickView) {
                    viewPager.setCurrentItem(3, true)
                }
                snackbar.setActionTextColor(Color.rgb(234, 106, 124))
                sbView.setBackgroundColor(Color.rgb(245, 245, 245))
                textView.setTextColor(Color.rgb(102, 102, 102))

                if (!isClicked(TabButtons.Share) && sessionInfo.isVRDocOverBackground) {
                    snackbar.show()
                }
            }
        })

        // Runs after all listeners are in place so the initial audio route is applied once.
        audioController.changeRoutePath()

        // With an external camera or no camera the switch button is hidden. With no camera, video
        // toggling is also disabled.
        when (config.getCameraFacing()) {
            CameraFacing.External -> {
                btnCameraChange.visibility = GONE
            }
            CameraFacing.Nothing -> {
                btnCameraChange.visibility = GONE
                btnVideoOnOff.isEnabled = false
            }
            else -> {}
        }
    }

    private fun isPortrait(): Boolean {
        return this.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun isLandscape(): Boolean {
        return this.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || this.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    }

    /**
     * When isShareable() is true the condition is true regardless of alert; otherwise it equals
     * alert. The current page keeps the white icon, and other pages get the notification icon or
     * the plain grey one.
     */
    private fun setAlert(alert: Boolean) {
        if (if (isShareable()) isShareable() else alert) {
            tabLayoutButtonSettings(3, { tabPortrait, tabLandscape ->
                tabPortrait?.setIcon(if (viewPager.currentItem == 3) R.drawable.svg_share_24_fff else R.drawable.svg_share_notification_24_999)
                tabLandscape?.setIcon(if (viewPager.currentItem == 3) R.drawable.svg_share_24_fff else R.drawable.svg_share_notification_24_999)
            })
            this.isAlert = true
        } else {
            tabLayoutButtonSettings(3, { tabPortrait, tabLandscape ->
                tabPortrait?.setIcon(if (viewPager.currentItem == 3) R.drawable.svg_share_24_fff else R.drawable.svg_share_24_999)
                tabLandscape?.setIcon(if (viewPager.currentItem == 3) R.drawable.svg_share_24_fff else R.drawable.svg_share_24_999)
            })
            this.isAlert = false
        }
    }

    /**
     * Compares the pager position with the enum ordinal, so TabButtons must list its entries in
     * the adapter's page order.
     */
    private fun isClicked(tabButton: TabButtons): Boolean {
        return viewPager.currentItem == tabButton.ordinal
    }

    /**
     * Frame mode 1 always qualifies, and mode 2 qualifies only with VRDocOverBackground or
     * audio-only mode. Open contents and no external video are also required. For example, mode 2
     * without either flag yields false even with contents open.
     */
    private fun isShareTabButtonEnable(): Boolean {
        val isMainOrContentVideo = when (sessionInfo.videoFrameMode) {
            1.toByte() -> {
                true
            }
            2.toByte() -> {
                sessionInfo.isVRDocOverBackground || sessionInfo.audioOnlyMode()
            }
            else -> {
                false
            }
        }
        return sessionInfo.isOpenContents && isMainOrContentVideo && !sessionInfo.isUsingExternalVideo
    }

    /**
     * An unchecked cast, so a context that is not a FragmentActivity throws ClassCastException.
     */
    private fun findParentActivity(): FragmentActivity {
        return context as FragmentActivity
    }

    /**
     * Closes whatever the menu has open and ignores whether it handled the back press.
     */
    fun hideContentsView() {
        mainMenu.onBackPressed()
    }

    /**
     * The menu gets the back press first. Only when it does not consume it does the leave
     * confirmation toggle.
     */
    fun onBackPressed() {
        if (!mainMenu.onBackPressed()) {
            showLeave()
        }
    }

    fun onAudioFocusChange(focusChange: Int) {
        audioController.onAudioFocusChange(focusChange)
    }

    /**
     * The render items removed in onPause are rebuilt inside mainView's resume callback, using the
     * renderer it has just created. They are the same as in init, except that slot 1's surface
     * callback also resumes video decoding.
     */
    fun onResume() {
        main.postMessage(11, 1)
        mainView.onResume(this.context) {
            renderer = mainView.renderer
            val texture = renderer.textureFactory.create(1)
            sceneManager.createRenderItem(renderer, 1, texture, false, null,
                { textureAvailableSurface ->
                    VideoEncoder.setClientSurface(textureAvailableSurface)
                    doInBackground(false)
                }, {
                    texture.surfaceTexture.setDefaultBufferSize(CalculatedEncodingParams.width(), CalculatedEncodingParams.height())
                })
            if (config.isTomskAvailable()) {
                val tomskTexture = renderer.textureFactory.create(2)
                sceneManager.createRenderItem(renderer, 2, tomskTexture, false, null,
                    { textureAvailableSurface ->
                        VideoEncoder.setTomskSurface(textureAvailableSurface)
                    }, {
                        tomskTexture.surfaceTexture.setDefaultBufferSize(CalculatedEncodingParams.widthForTOMSK, CalculatedEncodingParams.heightForTOMSK)
                    })
            } else {
                val backTexture = renderer.textureFactory.create(2)
                sceneManager.createRenderItem(renderer, 2, backTexture, false, null,
                    { textureAvailableSurface ->
                        VideoEncoder.setClientBackSurface(textureAvailableSurface)
                    }, {
                        backTexture.surfaceTexture.setDefaultBufferSize(CalculatedEncodingParams.width(), CalculatedEncodingParams.height())
                    })
                if (config.isDualCameraAvailable()) {
                    val helperTexture = renderer.textureFactory.create(3)
                    sceneManager.createRenderItem(renderer, 3, helperTexture, false, null,
                        { textureAvailableSurface ->
                            VideoEncoder.setClientFrontSurface(textureAvailableSurface)
                        }, {
                            helperTexture.surfaceTexture.setDefaultBufferSize(CalculatedEncodingParams.width(), CalculatedEncodingParams.height())
                        })
                }
            }
            // Re-registered because the earlier callback targeted the previous renderer's output
            // surface.
            vaCapture.setSurface { surface ->
                renderer.outputSurface = surface
            }
        }
        // When config asks for Bluetooth restore, a route change is flagged and a focus gain is
        // replayed through the audio controller.
        if (config.isRestoreBluetooth()) {
            config.setAudioRouteChange(true)
            onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        }
        vaPlayMps.resumeAudioDecoding()
        vaCapture.resumeAudioCapture()
        main.sendFastControlSubSetVideoDataSend(1)
    }

    /**
     * Video data sending is switched off before anything pauses. Render items are removed before
     * mainView pauses and the texture factory is released. The logo is shown so the stale frame
     * stays hidden until video returns.
     */
    fun onPause(onVideo: Boolean, onAudio: Boolean) {
        main.sendFastControlSubSetVideoDataSend(0)
        if (onVideo) {
            vaCapture.pauseVideoCapture()
            vaPlayMps.pauseVideoDecoding()
        }
        if (onAudio) {
            vaCapture.pauseAudioCapture()
            vaPlayMps.pauseAudioDecoding()
        }
        sceneManager.removeAllRenderItems(renderer)
        mainView.onPause()
        renderer.textureFactory.release()
        mainLogoView.visibility = VISIBLE
    }

    /**
     * Resuming hands the decoder the surface of textureFactory.create(1), the same slot onResume
     * uses for the client camera.
     */
    fun doInBackground(isBackground: Boolean) {
        if (isBackground) { // Video 정지
            vaPlayMps.pauseVideoDecoding()
        } else {    // Video 재생
            vaPlayMps.resumeVideoDecoding(renderer.textureFactory.create(1).surface)
        }
    }

    /**
     * The mic toggles when mute-all is off, when the user can share, or when unmute is allowed.
     * For example, with mute-all on, not shareable and unmute not allowed, the state stays as it
     * is but the button is still refreshed and shows as dimmed.
     */
    private fun onMicMute() {
        val _mic_disable = sessionInfo.micMuteAll
        val _shareable = isShareable()
        // _mic_mute holds the current mute state, so setMute receives its inverse, which is a
        // toggle.
        val _mic_mute = audioInputGainController.isMute()
        val _unmute = sessionInfo.allowMicUnMute
        if (!_mic_disable || _shareable || _unmute) {
            audioInputGainController.setMute(!_mic_mute)
        }
        onMicButtonSetting()    // 마이크 버튼 동작 수행
    }

    /**
     * Refreshes both video and mic button states in one call.
     */
    fun onCheckDone() {
        changeVideoSendOptionButton()
        onMicButtonSetting()
    }

    /**
     * The view tag stores the drawable id alongside the image so the current send state can be
     * read back from the button. The capture-dependent block matches the one in
     * changeVideoSendOptionButton.
     */
    fun changeMpsSendButton(isSend: Boolean) {
        this.btnMpsSendOnOff.setImageResource(if (isSend) R.drawable.ic_live_toolbar_meeting_on else R.drawable.ic_live_toolbar_meeting_off)
        this.btnMpsSendOnOff.tag = if (isSend) R.drawable.ic_live_toolbar_meeting_on else R.drawable.ic_live_toolbar_meeting_off
        if (vaCapture.isVideoCapturing) {
            if (config.isVideoEnabled()) {
                main.postMessage(11, 1)
                changeEnableVideoButton(true)
                if (config.isTomskAvailable()) {
                    TTomsk.setRunningDialog(true)
                }
            } else {
                main.postMessage(11, 1)
                changeEnableVideoButton(false)
            }
        }
    }

    fun setMeetingStatus(status: Boolean) {
        audioWavePanel.setMeetingStatus(status)
    }

    /**
     * The icon always follows config, but enabling happens in two steps. While capturing, alpha
     * and clickability follow isVideoEnabled. Then a Nothing facing dims the button, or isEnabled
     * is set to the opposite of audio-only mode.
     */
    fun changeVideoSendOptionButton() {
        val audioOnly = sessionInfo.audioOnlyMode()
        val on = !audioOnly
        btnVideoOnOff.setImageResource(if (config.isVideoEnabled()) R.drawable.ic_live_toolbar_video_on else R.drawable.ic_live_toolbar_video_off)
        if (vaCapture.isVideoCapturing) {
            if (config.isVideoEnabled()) {
                main.postMessage(11, 1)
                changeEnableVideoButton(true)
                if (config.isTomskAvailable()) {
                    TTomsk.setRunningDialog(true)
                }
            } else {
                main.postMessage(11, 1)
                changeEnableVideoButton(false)
            }
        }
        if (config.getCameraFacing() == CameraFacing.Nothing) {
            changeEnableVideoButton(false)
        } else {
            btnVideoOnOff.isEnabled = on
        }
    }

    /**
     * Alpha 1 means the user may change the mic, and 0.7 means mute-all blocks it. The same test
     * drives isEnabled and sessionInfo.stereoModeControl. For example, shareable users always get
     * 1.
     */
    fun onMicButtonSetting() {
        val micAlpha = if (isShareable() || !sessionInfo.micMuteAll || sessionInfo.allowMicUnMute) {
            1f
        } else {
            0.7f
        }
        this.btnMicOnOff.setImageResource(if (audioInputGainController.isMute()) R.drawable.ic_live_toolbar_mic_off else R.drawable.ic_live_toolbar_mic_on)
        this.btnMicOnOff.isEnabled = (micAlpha == 1.0f)
        this.btnMicOnOff.alpha = micAlpha
        sessionInfo.stereoModeControl = (micAlpha == 1.0f)
    }

    /**
     * Does nothing on the home page or when already floating. Otherwise it pads the toolbar,
     * applies floating constraints and swaps the tap toggle for a drag handler. hideFloatingView
     * undoes each of these steps.
     */
    fun showFloatingView(target: FrameLayout) {
        Logout.d(tag, "showFloatingView invoke isFloating=$isFloating, viewPager.currentItem=${viewPager.currentItem}")
        if (isFloating) {
            return
        }
        if (viewPager.currentItem == 0) {
            return
        }
        this.isFloating = true
        Logout.d(tag, "showFloatingView invoke")

        btnContainer.setPadding(0, 0, 0, Constants.convertDipToPx(this.context, 20f).roundToInt())
        if (floatingLayoutParams != null) {
            target.layoutParams = floatingLayoutParams
        } else {
            // 320 by 180 dp window kept at 16:9. Tablets anchor it bottom-end above the portrait
            // tabs, and phones anchor it top-start below the landscape tabs. setMargins takes
            // pixels, so the 24 offsets are not scaled by density.
            val floatingLayoutParams = ConstraintLayout.LayoutParams(Constants.convertDipToPx(this.context, 320f).roundToInt(), Constants.convertDipToPx(this.context, 180f).roundToInt()).apply {
                if (config.isTablet()) {
                    endToEnd = PARENT_ID
                    bottomToTop = tabLayoutPortrait.id

                    setMargins(0, 0, 24, 24)
                } else {
                    topToBottom = tabLayoutLandscape.id
                    startToStart = PARENT_ID

                    setMargins(24, 24, 0, 0)
                }
                dimensionRatio = "16:9"
            }
            target.layoutParams = floatingLayoutParams
            // Stored so later floats reuse exactly these constraints.
            this.floatingLayoutParams = target.layoutParams as ConstraintLayout.LayoutParams
        }

        if (!target.isClickable) {
            target.isClickable = true
        }
        // The offsets are captured fresh on each ACTION_DOWN and live only as long as this
        // listener.
        var dX = 0f
        var dY = 0f
        val touchSlop = 10

        mainView.cornerRadius = 50f
        mainView.setOnClickListener(null)
        // Drag the floating video around
        mainView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dX = target.x - event.rawX
                    dY = target.y - event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    val newX = event.rawX + dX
                    val newY = event.rawY + dY
                    if (abs(newX - target.x) > touchSlop || abs(newY - target.y) > touchSlop) {
                        target.x = newX
                        target.y = newY
                    }
                }
            }
            true
        }
    }

    /**
     * Reverses showFloatingView and re-docks the video at 16:9 along the bottom-biased
     * constraints. It also rebuilds the pager constraints for the given orientation and device
     * type, because the floating layout left them pointing elsewhere.
     */
    fun hideFloatingView(target: FrameLayout, orientation: Int) {
        if (!isFloating) {
            return
        }
        this.isFloating = false
        Logout.d(tag, "hideFloatingView invoke")

        // Restores the docked toolbar padding of 60 dp left and right and 30 dp bottom, replacing
        // the 20 dp bottom-only padding used while floating.
        btnContainer.setPadding(Constants.convertDipToPx(this.context, 60f).roundToInt(), 0, Constants.convertDipToPx(this.context, 60f).roundToInt(), Constants.convertDipToPx(this.context, 30f).roundToInt())

        target.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
            startToStart = PARENT_ID

            if (config.isTablet()) {
                topToTop = PARENT_ID
                bottomToTop = tabLayoutPortrait.id
            } else {
                topToBottom = tabLayoutLandscape.id

                if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    bottomToBottom = PARENT_ID
                }
            }

            endToEnd = PARENT_ID
            verticalBias = 1f

            dimensionRatio = "16:9"
        }
        // The docked video drops the offset that dragging the floating window left.
        target.translationX = 0f
        target.translationY = 0f

        // The square corners, the cleared drag listener and the reinstalled tap toggle together
        // undo the floating-mode view setup.
        mainView.cornerRadius = 0f
        mainView.setOnTouchListener(null)
        mainView.setOnClickListener {
            when (btnContainer.visibility) {
                VISIBLE -> {
                    btnContainer.visibility = GONE
                }
                INVISIBLE, GONE -> {
                    btnContainer.visibility = VISIBLE
                }
            }
        }

        // In landscape the pager fills from the top (tablet) or from below the landscape tabs
        // (phone). In portrait it sits under the video on tablets or under the separator on
        // phones.
        viewPager.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                if (config.isTablet()) {
                    topToTop = PARENT_ID
                    startToStart = PARENT_ID
                    endToEnd = PARENT_ID
                } else {
                    topToBottom = tabLayoutLandscape.id
                    startToStart = PARENT_ID
                    endToEnd = PARENT_ID
                }
            } else {
                if (config.isTablet()) {
                    topToBottom = viewContainer.id

                    startToStart = PARENT_ID
                    endToEnd = PARENT_ID
                    bottomToTop = separator2.id
                } else {
                    topToBottom = separator2.id

                    startToStart = PARENT_ID
                    endToEnd = PARENT_ID
                    bottomToBottom = PARENT_ID
                }
            }
        }
    }

    /**
     * Alerts are ignored in frame mode 2 unless VRDocOverBackground is set.
     */
    fun onAlertTab(tabAlert: Boolean) {
        if (!sessionInfo.isVRDocOverBackground && sessionInfo.videoFrameMode == 2.toByte()) {
            return
        }
        setAlert(tabAlert)
    }

    fun setOrientation(orientation: Int) {
        mainMenu.onContentsViewSetting(orientation)
    }

    /**
     * getTabAt returns null for an index the strip does not have, so callbacks receive nullable
     * tabs. Passing no callback makes the call a no-op.
     */
    private fun tabLayoutButtonSettings(index: Int, tabsInvoke: ((Tab?, Tab?) -> Unit)? = null) {
        val tabPortrait = tabLayoutPortrait.getTabAt(index)
        val tabLandscape = tabLayoutLandscape.getTabAt(index)

        if (tabsInvoke != null) {
            tabsInvoke(tabPortrait, tabLandscape)
        }
    }

    /**
     * A null or false clicked leaves selection alone, and true selects the tab in both strips.
     * enabled only changes the tab view's clickability, and alpha shows the state.
     */
    private fun setTabButtons(index: Int, clicked: Boolean?, enabled: Boolean, alpha: Float) {
        tabLayoutButtonSettings(index, { tabPortrait, tabLandscape ->
            for (tab in arrayOf(tabPortrait, tabLandscape)) {
                if (tab == null) continue
                tab.view.isClickable = enabled
                tab.view.alpha = alpha
                if (clicked == true) {
                    tab.select()
                }
            }
        })
    }

    /**
     * Shareable users get every non-share tab enabled, and only the tab equal to tabButtons
     * selected. The share tab is enabled only with open contents. Other users get tabs narrowed by
     * session state.
     */
    fun setTabInit(tabButtons: TabButtons? = null) {
        if (isShareable()) {
            for (tabButton in TabButtons.entries) {
                if (tabButton == TabButtons.Share) {
                    setTabButtons(TabButtons.Share.ordinal, null, isOpenContents(), if (isOpenContents()) 1f else 0.25f)
                } else {
                    setTabButtons(tabButton.ordinal, tabButtons === tabButton, true, 1f)
                }
            }
        } else {
            // Only used in the final branch, where everything but this one tab is disabled at 0.25
            // alpha.
            val selectedId = if (isShareTabButtonEnable()) {
                TabButtons.Share
            } else {
                TabButtons.Home
            }
            // In this mode gallery and web are always disabled, and home and share depend on the
            // frame mode. With any frame mode other than 1 or 2, home and share are left
            // untouched.
            if (sessionInfo.isVRDocOverBackground) {
                for (tabButton in TabButtons.entries) {
                    if (tabButton != TabButtons.Home && tabButton != TabButtons.Share) {
                        setTabButtons(tabButton.ordinal, false, false, 0.25f)
                    } else {
                        when (sessionInfo.videoFrameMode) {
                            2.toByte() -> {
                                if (tabButton == TabButtons.Share) {
                                    setTabButtons(TabButtons.Share.ordinal, null, isContents(), if (isContents()) 1f else 0.25f)
                                } else {
                                    setTabButtons(TabButtons.Home.ordinal, true, true, 1f)
                                }
                            }
                            // In mode 1 both tabs can request selection. For example, with open
                            // contents and isContents false, home selects because contents are
                            // absent, and share selects because contents are open. The entry later
                            // in TabButtons.entries ends up selected.
                            1.toByte() -> {
                                if (tabButton == TabButtons.Share) {
                                    setTabButtons(TabButtons.Share.ordinal, isOpenContents(), isContents(), if (isContents()) 1f else 0.25f)
                                } else {
                                    setTabButtons(TabButtons.Home.ordinal, !isContents(), true, 1f)
                                }
                            }
                        }
                    }
                }
            } else {
                for (remains in TabButtons.entries.filter { it.ordinal != selectedId.ordinal }) {
                    setTabButtons(remains.ordinal, false, false, 0.25f)
                }
                setTabButtons(selectedId.ordinal, true, true, 1f)
            }
        }
    }

    /**
     * obj must be a HashMap, or the cast throws. A missing start or noVideo key counts as false,
     * and mac_start may be null. The player is started on demand before any receive state is set.
     */
    fun onMPSVideoStartOrStop(obj: Any?) {
        val start = if ((obj as HashMap<*, *>)["start"] != null) obj["start"] as Boolean else false
        val noVideo = if (obj["noVideo"] != null) obj["noVideo"] as Boolean else false
        val macStart = obj["mac_start"] as Boolean?
        if (!vaPlayMps.isVideoAudioPlayRunning) {
            vaPlayMps.start()
        }
        if (macStart == true) {
            vaPlayMps.resetLastVideoTime()
        }
        // Starting resets receiving and enables it only when video is expected. Stopping disables
        // receiving and shows the logo, plus the no-video image when noVideo is set.
        if (start) {
            vaPlayMps.setRestartMPSVideoReceive()
            vaPlayMps.setMPSVideoReceiveStatus(!noVideo)
        } else {
            vaPlayMps.setMPSVideoReceiveStatus(false)
            mainLogoView.visibility = VISIBLE
            mainNoVideoView.visibility = if (noVideo) VISIBLE else GONE
        }
        if (sessionInfo.isContentsVRMode) {
            main.postMessage(90)
        }
    }

    /**
     * The icon is read back from the controller after setMute, so it shows the stored state.
     */
    private fun onSpeakerMute() {
        val mute = !audioOutputGainController.isMute()
        audioOutputGainController.setMute(mute)
        this.btnSpeakerOnOff.setImageResource(if (audioOutputGainController.isMute()) R.drawable.ic_live_toolbar_speaker_off else R.drawable.ic_live_toolbar_speaker_on)
    }

    fun setCameraButtonImage() {
        btnCameraChange.setImageResource(config.getCameraFacing().imageResource)
    }

    /**
     * Shows a message and stops when no supremacy user exists and my-video-on is enabled.
     * Otherwise it stops sending while anything is captured, or starts for a normal user once MPS
     * is ready. The camera button is refreshed only after a stop or start.
     */
    fun onTouchMeetingOnOff() {
        if (sessionInfo.supremacyUserKey() == 0L && main.launcherParam.isEnableMyVideoOn) {
            MessageBox.create(context)
                    .setMessage(context.getString(R.string.ids_app_0311))
                    .setPositiveButton(context.getString(R.string.ids_app_ok)) { dialog, which ->
                        dialog.dismiss()
                    }.show()
            return
        }
        when {
            vaCapture.isAudioCapturing || vaCapture.isVideoCapturing -> {
                doMpsSendOff()
            }
            UserManager.getInstance().isNormalUser(0) -> {
                if (!sessionInfo.isMPSReady) {
                    return
                } else {
                    doMpsSendOn()
                }
            }
            else -> {
                return
            }
        }
        setCameraChangeButtonVisibility()
    }

    /**
     * Under locked AV control for non-shareable users, sending does not start here. If calls are
     * disabled it returns silently. Otherwise a dialog offers to send a call permission request to
     * the supremacy user.
     */
    private fun doMpsSendOn() {
        if (!isShareable() && sessionInfo.lockVAControl) {
            if (!sessionInfo.enableCall) {
                return
            }
            val message = context.getString(R.string.ids_app_0305, UserManager.getInstance().getUserName(sessionInfo.supremacyUserKey()))
            AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.ids_app_ok)) { _, _ ->
                        main.sendMessageSubCallPermission(sessionInfo.supremacyUserKey(), 0.toByte())
                    }
                    .setNegativeButton(context.getString(R.string.ids_app_cancel)) { _, _ ->
                    }
                    .show()
            return
        }
        // Capture itself starts only when video is enabled. The start request, the isAvOn flag and
        // the button update happen either way.
        main.postMessage(11, 1)
        main.sendMediaControlSubCAMStartRequest(0, -1)
        sessionInfo.isAvOn = true
        changeMpsSendButton(true)
        if (config.isVideoEnabled()) this.vaCapture.start()
    }

    /**
     * Both streams stop locally before the stop request is sent, then the button and isAvOn
     * follow.
     */
    private fun doMpsSendOff() {
        vaCapture.enableStream(false, false)
        main.sendMediaControlSubCAMStopRequest(0)
        changeMpsSendButton(false)
        sessionInfo.isAvOn = false
    }

    /**
     * Changes only alpha and clickability, not isEnabled, so it can be combined with the isEnabled
     * writes elsewhere.
     */
    fun changeEnableVideoButton(enable: Boolean) {
        this.btnVideoOnOff.alpha = if (enable) 1f else 0.7f

        this.btnVideoOnOff.isClickable = enable
    }

    /**
     * Solo-camera setups keep whatever visibility the button already has. Otherwise it shows only
     * while video is enabled and AV is on.
     */
    fun setCameraChangeButtonVisibility() {
        if (config.isSoloCamera()) {
            return
        }
        if (!config.isVideoEnabled() || !sessionInfo.isAvOn) {
            this.btnCameraChange.visibility = GONE
        } else {
            this.btnCameraChange.visibility = VISIBLE
            this.btnCameraChange.setImageResource(config.getCameraFacing().imageResource)
        }
    }

    fun changeRoutePath() {
        audioController.changeRoutePath()
    }

    /**
     * Unlike release, this leaves the audio controller alive, and it shows the logo so the
     * reconnect starts from a blank video view.
     */
    fun initializeForReconnect() {
        this.mainLogoView.visibility = VISIBLE
        vaPlayMps.stop()
        vaCapture.onFinish()
    }

    fun closeToolbarButtons() {
        btnContainer.visibility = GONE
        viewLeaveContainer.visibility = GONE
    }

    /**
     * Pressing back repeatedly opens and closes the leave confirmation.
     */
    fun showLeave() {
        viewLeaveContainer.visibility = if (viewLeaveContainer.visibility == VISIBLE) GONE else VISIBLE
    }

    /**
     * Stops capture, then playback, then releases audio routing.
     */
    fun release() {
        vaCapture.onFinish()
        vaPlayMps.stop()
        audioController.release()
    }

    fun restartVideoEncoder() {
        vaCapture.restartVideoEncoder()
    }

    fun restartVideoCapture() {
        vaCapture.restartVideoCapture()
    }

    fun forcedRestartVideoEncoder() {
        vaCapture.forcedRestartAvcEncoder()
    }

    fun setResolutionForTomsk() {
        this.vaCapture.setResolutionForTomsk()
    }

    fun onUpdateVideoLayoutSetting() {
        this.mainMenu.onUpdateVideoLayoutSetting()
    }

    fun onChangeAuthority() {
        this.mainMenu.changeShareButtonImage()
        this.mainMenu.changeMicMuteAllButton()
        this.onMicButtonSetting()
        this.onUpdateVideoLayoutSetting()
        this.mainMenu.changeExamButton() // 시험 시작/종료
    }

    fun changeExamButton() {
        this.mainMenu.changeExamButton()
    }

    fun changeShareButtonImage() {
        this.mainMenu.changeShareButtonImage()
    }

    /**
     * Skipped while the main screen is in the background. The buttons are refreshed on the next
     * call made in the foreground.
     */
    fun onChangeMicMute(activity: FragmentActivity) {
        if (TApplication.isMainInBackground()) {
            return
        }
        this.mainMenu.changeMicMuteAllButton()
        this.onMicButtonSetting()
    }

    /**
     * Mutes unless the user had unmuted before or auto-mic is on. For example, with
     * privacyMicEnabled false and auto-mic off, the mic is muted. Unlike the controller, this
     * sends the mute message even when the state did not change.
     */
    fun setMute() {
        audioInputGainController.setMute(!privacyMicEnabled && !config.isAutoMic())
        main.sendMessageSubSetUserMicMute(0, sessionInfo.myCode(), sessionInfo.myInfo.micMuteRaw)
        onMicButtonSetting()
    }

    fun refreshUserList() {
        mainMenu.loadUserList()
    }

    fun appendChatItem(mci: MainChatItem) {
        mainMenu.appendChatItem(mci)
    }

    fun appendBreakoutChatItem(mci: MainChatItem) {
        mainMenu.appendBreakoutChatItem(mci)
    }

    fun setupRecordingMenu(obj: Any) {
        mainMenu.setupRecordingMenu(obj)
    }

    fun onAddContentToShareList(content: ContentInfo) {
        mainMenu.onAddContentToShareList(content)
    }

    fun onRefreshShareList() {
        mainMenu.onRefreshShareList()
    }

    fun onRemoveContent(content: ContentInfo) {
        mainMenu.onRemoveContent(content)
    }

    fun onRemoveAllContents() {
        mainMenu.onRemoveAllContents()
    }

    fun onCloseBreakout() {
        mainMenu.onCloseBreakout()
    }

    /**
     * Passes through to VACapture. MainSelectBackground uses these three calls to move a TTomsk
     * between capture and the chooser.
     */
    fun pasteTomsk(): TTomsk {
        return vaCapture.pasteTomsk()
    }

    fun copyTomsk(tomsk: TTomsk) {
        vaCapture.copyTomsk(tomsk)
    }

    fun deleteTomsk() {
        vaCapture.deleteTomsk()
    }

    fun onChangeCameraRotation() {
        vaCapture.changeCameraRotation()
    }

    fun setChattingEnabled(enable: Boolean) {
        mainMenu.setChattingEnabled(enable)
    }

    fun onUpdateVasFunction() {
        mainMenu.onUpdateVasFunction()
    }

    fun onRotateTomskPreview() {
        mainMenu.onRotateTomskPreview()
    }

    /**
     * Same button logic as changeVideoSendOptionButton, without the capture-dependent alpha and
     * message step.
     */
    fun setCameraOnOffButtonEnable() {
        val audioOnly = sessionInfo.audioOnlyMode()
        val on = !audioOnly
        btnVideoOnOff.setImageResource(if (config.isVideoEnabled()) R.drawable.ic_live_toolbar_video_on else R.drawable.ic_live_toolbar_video_off)
        if (config.getCameraFacing() == CameraFacing.Nothing) {
            changeEnableVideoButton(false)
        } else {
            btnVideoOnOff.isEnabled = on
        }
    }

    fun changeBackgroundMode() {
        vaCapture.changeBackgroundMode()
    }

    /**
     * Without TTomsk, turning the video stream off and on again restarts the camera path. With
     * TTomsk, a background mode change is used instead.
     */
    fun resetCamera() {
        if (config.isTomskAvailable()) {
            changeBackgroundMode()
        } else {
            vaCapture.enableVideoStream(false)
            vaCapture.enableVideoStream(true)
        }
    }

    /**
     * Like doMpsSendOn, but it does nothing when video is disabled and it does not update the send
     * button.
     */
    fun cameraOn() {
        if (!config.isVideoEnabled()) return
        if (!isShareable() && sessionInfo.lockVAControl) {
            if (!sessionInfo.enableCall) {
                return
            }
            val message = context.getString(R.string.ids_app_0305, UserManager.getInstance().getUserName(sessionInfo.supremacyUserKey()))
            AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.ids_app_ok)) { dialog, which ->
                        main.sendMessageSubCallPermission(sessionInfo.supremacyUserKey(), 0.toByte())
                    }
                    .setNegativeButton(context.getString(R.string.ids_app_cancel)) { dialog, which ->
                    }
                    .show()
            return
        }
        main.postMessage(11, 1)
        Log.d(nameTag, "여긴9")
        main.sendMediaControlSubCAMStartRequest(0, -1)
        sessionInfo.isAvOn = true
        this.vaCapture.start()
    }

    fun isPrivacyCameraEnabled(): Boolean {
        return privacyCameraEnabled
    }

    fun isPrivacyMicEnabled(): Boolean {
        return privacyMicEnabled
    }

    /**
     * A null message hides the view. Any other object is shown through its toString.
     */
    fun displayNotification(msg: Any?) {
        if (msg == null) {
            mainDisplayNotification.clearComposingText()
            mainDisplayNotification.visibility = GONE
        } else {
            mainDisplayNotification.text = msg.toString()
            mainDisplayNotification.visibility = VISIBLE
        }
    }

    fun refreshAudioPanel(orientation: Int) {
        when {
            // Tablets keep their audio panel layout. On phones, orientation 1 gives a full-width
            // 64 dp bar above the portrait tabs, and 0 or 8 gives a 27 dp strip beside the
            // landscape tabs.
            config.isTablet() -> {}
            else -> {
                when (orientation) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                        audioWavePanelContainer.layoutParams = ConstraintLayout.LayoutParams(0, Constants.convertDipToPx(this.context, 64f).roundToInt()).apply {
                            topToTop = PARENT_ID
                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID
                            bottomToTop = tabLayoutPortrait.id
                        }
                    }
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                        audioWavePanelContainer.layoutParams = ConstraintLayout.LayoutParams(0, Constants.convertDipToPx(this.context, 27f).roundToInt()).apply {
                            startToStart = btnSettingOpen.id
                            topToTop = tabLayoutLandscape.id
                            endToStart = tabLayoutLandscape.id
                            bottomToBottom = tabLayoutLandscape.id
                        }
                    }
                }
            }
        }
        // Visibility and tools status are reapplied on every device, including tablets, whose
        // layout is left as it is.
        audioWavePanelContainer.visibility = if (sessionInfo.audioOnlyMode()) VISIBLE else GONE
        audioWavePanel.initializeAvToolsStatus(sessionInfo.audioOnlyMode() || audioWavePanel.isAvToolsPopup())
        // Rounded only on a phone in portrait; every other case is Flat.
        audioWavePanel.setAvToolsStyle(if (config.isTablet() || orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) AudioWavePanel.AvToolsStyle.Flat else AudioWavePanel.AvToolsStyle.Rounded)
        audioWavePanel.refreshLayout()
    }

    /**
     * Records the new orientation and recalculates the encoding dimensions before touching
     * layouts, then forwards the orientation to the menu. The layout branches depend on tablet
     * versus phone and on whether home is the current page. The Throwable passed to Logout only
     * adds a stack trace to the log line.
     */
    fun refreshLayout(orientation: Int) {
        Logout.d(tag, "refreshLayout orientation=$orientation", Throwable())
        this.previousOrientation = this.screenOrientation
        this.screenOrientation = orientation
        CalculatedEncodingParams.calculate(screenOrientation)
        setOrientation(this.screenOrientation)

        // Tablets keep the portrait tab strip and never change tab visibility here. Only the
        // video, pager and system bar margins move.
        if (config.isTablet()) {
            when (this.screenOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                    if (!sessionInfo.audioOnlyMode()) {
                        hideFloatingView(viewContainer, screenOrientation)
                    }
                    // Portrait
                    viewContainer.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topToTop = PARENT_ID
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID

                        dimensionRatio = "16:9"
                    }
                    viewPager.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        // 하단에 Tabs가 있고 상단에 Event가 있는 구조
                        topToBottom = viewContainer.id

                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        bottomToTop = tabLayoutPortrait.id
                    }
                }

                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                    val activity = this.findParentActivity()
                    val rootView = activity.window.decorView.rootView
                    setViewMarginForSystemBar(activity, rootView, rootView, rootView)

                    // On the home page the video docks above separator2, with the pager below it
                    // or at the top in audio-only mode. Other pages float the video and give the
                    // pager the full height.
                    if (viewPager.currentItem == 0) {
                        if (!sessionInfo.audioOnlyMode()) {
                            hideFloatingView(viewContainer, screenOrientation)
                        }
                        viewContainer.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                            topToTop = PARENT_ID
                            bottomToTop = separator2.id

                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID
                            verticalBias = 1f

                            dimensionRatio = "16:9"
                        }
                        viewPager.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                            if (sessionInfo.audioOnlyMode()) {
                                topToTop = PARENT_ID
                            } else {
                                topToBottom = viewContainer.id
                            }

                            bottomToTop = separator2.id
                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID
                        }
                    } else {
                        showFloatingView(viewContainer)
                        viewPager.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                            topToTop = PARENT_ID
                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID

                            bottomToTop = separator2.id
                        }
                    }
                }
            }
            setViewMarginForSystemBar(this.findParentActivity(), this.findParentActivity().window.decorView.rootView,
                this.findParentActivity().findViewById<View>(R.id.layout_container), this.findParentActivity().findViewById<View>(R.id.layout_container))
        } else {
            // Phones also rearrange separator2 and the leave buttons, and switch tab strips by
            // orientation.
            when (this.screenOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                    if (!sessionInfo.audioOnlyMode()) {
                        hideFloatingView(viewContainer, screenOrientation)
                    }
                    // Portrait
                    viewContainer.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topToBottom = tabLayoutLandscape.id
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        bottomToTop = tabLayoutPortrait.id
                        verticalBias = 1f
                        dimensionRatio = "16:9"
                    }
                    separator2.layoutParams = ConstraintLayout.LayoutParams(0, 1).apply {
                        topToBottom = tabLayoutPortrait.id
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        bottomToTop = viewPager.id
                    }
                    viewPager.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topToBottom = separator2.id
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        bottomToBottom = PARENT_ID
                    }

                    // In portrait the two leave buttons are stacked, each taking half the height.
                    mainLeaveApply.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topToTop = PARENT_ID
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        matchConstraintPercentHeight = 0.5f
                    }
                    mainLeaveCancel.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topToBottom = mainLeaveApply.id
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        matchConstraintPercentHeight = 0.5f
                    }

                    val activity = this.findParentActivity()
                    setViewMarginsForSystemBar(activity, activity.window.decorView.rootView, activity.findViewById<View>(R.id.layout_container))
                }
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                    // On the home page in audio-only mode, separator2 and the pager skip the video
                    // container, so the hidden video takes no space.
                    if (viewPager.currentItem == 0) {
                        if (!sessionInfo.audioOnlyMode()) {
                            hideFloatingView(viewContainer, screenOrientation)
                        }
                        separator2.layoutParams = ConstraintLayout.LayoutParams(0, 1).apply {
                            topToBottom = tabLayoutLandscape.id
                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID
                            bottomToTop = if (sessionInfo.audioOnlyMode()) viewPager.id else viewContainer.id
                        }
                        viewContainer.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                            topToBottom = separator2.id

                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID
                            bottomToBottom = PARENT_ID
                            verticalBias = 1f

                            dimensionRatio = "16:9"
                        }
                        viewPager.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                            topToBottom = if (sessionInfo.audioOnlyMode()) separator2.id else viewContainer.id

                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID
                            bottomToBottom = PARENT_ID
                        }
                    } else {
                        showFloatingView(viewContainer)
                        separator2.layoutParams = ConstraintLayout.LayoutParams(0, 1).apply {
                            topToBottom = tabLayoutLandscape.id
                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID
                            bottomToTop = viewPager.id
                        }
                        viewPager.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                            topToBottom = separator2.id

                            startToStart = PARENT_ID
                            endToEnd = PARENT_ID
                            bottomToBottom = PARENT_ID
                        }
                    }

                    // In landscape the leave buttons sit side by side in a horizontal chain.
                    mainLeaveApply.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topToTop = PARENT_ID
                        startToStart = PARENT_ID
                        endToStart = mainLeaveCancel.id
                        bottomToBottom = PARENT_ID
                    }
                    mainLeaveCancel.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topToTop = PARENT_ID
                        startToEnd = mainLeaveApply.id
                        endToEnd = PARENT_ID
                        bottomToBottom = PARENT_ID
                    }

                    val activity = this.findParentActivity()
                    val root = activity.window.decorView.rootView
                    val target = activity.findViewById<View>(R.id.layout_container)
                    // Phone landscape hides the system bars, while phone portrait applies margins
                    // for them instead.
                    hideSystemBars(activity, root, target)
                }
            }

            // 세로 모드 일 때
            this.tabLayoutPortrait.visibility = if (this.isPortrait()) VISIBLE else GONE
            // 가로 모드 일 때
            this.tabLayoutLandscape.visibility = if (this.isLandscape()) VISIBLE else GONE
            tabLayoutLandscapeBackground.visibility = if (this.isLandscape()) VISIBLE else GONE
        }
        // Runs for every device and orientation, so audio-only mode always hides the video
        // container.
        this.viewContainer.visibility = if (!sessionInfo.audioOnlyMode()) VISIBLE else GONE
        refreshAudioPanel(screenOrientation)
    }

    /**
     * Chooser screen for the TTomsk background, created only when TTomsk is available. It borrows
     * the capture's TTomsk through the outer class's pasteTomsk, deleteTomsk and copyTomsk while
     * it is open, and returns it or releases the pipeline when it closes.
     */
    inner class MainSelectBackground(private val parentActivity: FragmentActivity) {
        private val root: ConstraintLayout

        private val textFinish: TextView
        private val textTopContainer: RelativeLayout
        private val previewTextureView: TextureView
        private val textBottomContainer: RelativeLayout
        private val selectBackgroundViewContainer: FrameLayout
        internal val selectBackgroundView: SelectBackgroundView

        init {
            val selectBackground = parentActivity.findViewById<ConstraintLayout>(R.id.main_select_background_image)
            root = selectBackground
            textFinish = selectBackground.findViewById(R.id.text_select_background_finish)

            textTopContainer = selectBackground.findViewById(R.id.text_top_container)
            previewTextureView = selectBackground.findViewById<TextureView>(R.id.select_background_preview).also {
                // Opens the pipeline only while the chooser is visible. show() covers the case
                // where the texture is already available, and this listener covers a texture that
                // becomes available later. Returning true from onSurfaceTextureDestroyed lets
                // TextureView release the SurfaceTexture.
                it.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        if (root.visibility == View.VISIBLE) {
                            TTomsk.setTomskSelectPreviewSurface(Surface(surface))
                            selectBackgroundView.openTomskPipeline()
                        }
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    }

                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                    }
                }
            }
            textBottomContainer = selectBackground.findViewById(R.id.text_bottom_container)

            selectBackgroundViewContainer = selectBackground.findViewById(R.id.select_background_view_container)
            selectBackgroundView = selectBackground.findViewById(R.id.select_background_view)
        }

        /**
         * Takes the capture's TTomsk if it has one, removes it from capture and reapplies the
         * saved background. Otherwise it creates a new TTomsk marked as created. Both paths open
         * the pipeline before the screen becomes visible.
         */
        fun show() {
            config.setVrSetting(true)

            textFinish.setOnClickListener {
                hide()
            }

            selectBackgroundView.setSelectBackgroundTomsk(pasteTomsk(), SelectBackgroundView.isCopyTomsk)
            if (selectBackgroundView.getSelectBackgroundTomsk() != null) {
                deleteTomsk()
                setBackground()
            } else {
                selectBackgroundView.setSelectBackgroundTomsk(TTomsk(parentActivity), SelectBackgroundView.isCreateTomsk)
            }

            // Tomsk Pipeline 을 열고 Surface 를 지정해줘야 함.
            // previewTextureView 의 SurfaceTexture 가 available 일 때, Surface 를 TTomsk에 전달
            if (previewTextureView.isAvailable) {
                TTomsk.setTomskSelectPreviewSurface(Surface(previewTextureView.surfaceTexture))
                selectBackgroundView.openTomskPipeline()
            }
            selectBackgroundView.show()

            root.visibility = View.VISIBLE
        }

        /**
         * Mode 1 blurs. Mode 2 uses a solid color bitmap for any non-white color, or otherwise the
         * saved bitmap if one exists. For example, white with no saved bitmap changes nothing, and
         * other modes are ignored.
         */
        internal fun setBackground() {
            when (config.getSelectBackgroundMode()) {
                1 -> {
                    selectBackgroundView.getSelectBackgroundTomsk().setBlur()
                }
                2 -> {
                    if (config.getSelectBackgroundColor() != Color.WHITE) {
                        selectBackgroundView.getSelectBackgroundTomsk().setBackgroundImage(BitmapFactory.createSolidColorBitmap(config.getSelectBackgroundColor()))
                    } else if (config.getSelectBackgroundBitmap() != null) {
                        selectBackgroundView.getSelectBackgroundTomsk().setBackgroundImage(config.getSelectBackgroundBitmap()!!)
                    }
                }
            }
        }

        /**
         * Uses a safe call, so it does nothing when no TTomsk is attached.
         */
        fun setRotate() {
            selectBackgroundView.getSelectBackgroundTomsk()?.onRotateBackgroundBitmapForFrontCamera()
        }

        /**
         * Landscape puts the preview on the left and the chooser on the right, with the caption
         * above the chooser. Portrait stacks preview, caption and chooser vertically. The margin
         * values are raw pixels.
         */
        fun newConfiguration(orientation: Int) {
            when (orientation) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                    previewTextureView.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topMargin = 12
                        marginStart = 10
                        marginEnd = 24

                        topToBottom = textTopContainer.id
                        startToStart = PARENT_ID
                        endToStart = selectBackgroundViewContainer.id
                        bottomToBottom = PARENT_ID
                    }

                    textBottomContainer.layoutParams = ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = 12

                        topToBottom = textTopContainer.id
                        startToStart = selectBackgroundViewContainer.id
                        endToEnd = selectBackgroundViewContainer.id
                        bottomToTop = selectBackgroundViewContainer.id
                    }

                    selectBackgroundViewContainer.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topMargin = 12
                        marginStart = 24
                        marginEnd = 10
                        bottomMargin = 12

                        topToBottom = textBottomContainer.id
                        startToEnd = previewTextureView.id
                        endToEnd = PARENT_ID
                        bottomToBottom = PARENT_ID
                    }
                }
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                    previewTextureView.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topMargin = 12
                        marginStart = 10
                        marginEnd = 10

                        topToBottom = textTopContainer.id
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        bottomToTop = textBottomContainer.id
                    }

                    textBottomContainer.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = 12

                        topToBottom = previewTextureView.id
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        bottomToTop = selectBackgroundViewContainer.id
                    }

                    selectBackgroundViewContainer.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                        topMargin = 12
                        marginStart = 10
                        marginEnd = 10
                        bottomMargin = 12

                        topToBottom = textBottomContainer.id
                        startToStart = PARENT_ID
                        endToEnd = PARENT_ID
                        bottomToBottom = PARENT_ID
                    }
                }
            }
        }

        /**
         * After updating the background mode and hiding, a TTomsk taken from capture is handed
         * back through copyTomsk. A newly created one has its pipeline released instead. The
         * reference is cleared last, after it has been used.
         */
        fun hide() {
            selectBackgroundView.changeBackgroundMode()
            root.visibility = View.GONE

            config.setVrSetting(false)

            when (selectBackgroundView.isCopy()) {
                SelectBackgroundView.isCopyTomsk -> {
                    copyTomsk(selectBackgroundView.getSelectBackgroundTomsk())
                }
                else -> {
                    selectBackgroundView.releaseTomskPipeline()
                }
            }
            selectBackgroundView.setSelectBackgroundTomsk(null, SelectBackgroundView.isNothing)
        }
    }
}
