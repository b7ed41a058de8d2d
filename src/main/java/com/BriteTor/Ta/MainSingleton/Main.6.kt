package com.BriteTor.Ta.MainSingleton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.util.Log
import android.util.Size
import androidx.core.content.ContextCompat
import com.BriteTor.Ta.Extensions.getNameTag
import com.BriteTor.Ta.MediaCodec.EncodingInfo
import com.BriteTor.Ta.R
import com.BriteTor.Ta.TApplication
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.TUser
import com.BriteTor.Ta.TVALayoutInfo
import com.BriteTor.Ta.Threading.UiBehaviour
import com.BriteTor.Ta.Utils.Logout

object Main {

    /**
     * This must be set before the supremacy and auto-start handlers run, because they dereference
     * it with !!.
     */
    internal var appContext_: Context? = null

    interface TFXSessionCtrlMediaProcDelegate {
        fun enableStream(video: Boolean, audio: Boolean)
        @Throws(Exception::class)
        fun procStreamAudio(p: TPacket)
        fun readFrameCountAndReset(): Int
        fun setEncodingInfo(encodingInfo: EncodingInfo)
        @Throws(Exception::class)
        fun procMediaVideoFromMPS(p: TPacket)
        @Throws(Exception::class)
        fun procMediaAudioFromMPS(p: TPacket)
        fun setMACAudioVolume(volume: Float)
        fun startMACAudioStream(codec: Byte, sampleRate: Int, bitRate: Byte, channels: Byte)
        fun setOriginalVideoSize(width: Int, height: Int)
        fun stopMACAudioStream()
        fun changeAudioTransferNetwork(isUDP: Boolean)
        fun setAudioOnly(audioOnly: Boolean)
        fun shouldReceiveNoUserVoicePlayback(noPlayback: Boolean)
        fun getVrxJitter(): Float
    }
    private var mediaDelegate_: TFXSessionCtrlMediaProcDelegate? = null
    private var sessionControlDelegate: TFXSessionCtrlDelegate? = null
    private val sessionInfo = SessionInfo()

    private fun procControlSubSetMVASPosChange(p: TPacket) {
        p.skipRead(4)

        // user
        p.readDWORD()
        // enBleChange
        val enBleChange = (p.readByte().toInt() != 0)
        sessionInfo.enableMVASPosChange = enBleChange
        postMessage(91)
    }

    private fun procControlSubSetConfTime(p: TPacket) {
        p.skipRead(4)

        p.skipRead(4) // user
        val confLimitTime = p.readDWORD()
        postMessage(47,confLimitTime)
    }

    private fun procControlSetAllowMicUnMute(p: TPacket) {
        p.readDWORD()

        p.readDWORD();

        val allowMicUnMute = p.readByte()
        // Only a byte of exactly 1 allows unmuting. Other nonzero values leave it disallowed.
        sessionInfo.allowMicUnMute = allowMicUnMute == 1.toByte()
        Logout.d(this.getNameTag(), "procControlSetAllowMicUnMute allowMicUnMute goes to "+sessionInfo.allowMicUnMute)
    }

    private fun procControlSubSetCAMAutoStart(p: TPacket) {
        p.skipRead(4) // user

        p.skipRead(4) // ExceptUser

        val autoStart = (p.readByte() == 1.toByte())
        sessionInfo.autoVASend = autoStart
    }

    private fun procControlSubSetNoUserVoicePlayback(p: TPacket) {
        p.skipRead(4) // user
        p.skipRead(4) // canBroadcasting
        val state = p.readByte()

        // This runs only when a session control delegate is set.
        sessionControlDelegate?.let {
            this@Main.mediaDelegate_!!.shouldReceiveNoUserVoicePlayback((state==1.toByte()))
        }
    }

    private fun procMediaControl(p: TPacket) {
        // The sub-id is a signed byte, so values 128 and above appear negative. For example, -94
        // is 0xA2. Unknown ids are ignored and the rest of the packet is left unread.
        val subMessageId = p.readByte().toInt()

        if (subMessageId == 5)
        {
            procMediaControlSubCAMStartRequestResult(p);
        }
        else if (subMessageId == 6)
        {
            procMediaControlSubCAMStart(p);
        }
        else if (subMessageId == 8)
        {
            procMediaControlSubCAMStop(p);
        }
        else if (subMessageId == 11)
        {
            procMediaControlSubCAMSupremacy(p);
        }
        else if (subMessageId == 12)
        {
            // ignored
        }
        else if (subMessageId == 3)
        {
            procMediaControlSubVideoLayout(p);
        }
        else if (subMessageId == 15)
        {
            procMediaControlSubCAMVideoSendOptionChange(p);
        }
        else if (subMessageId == 13)
        {
            procMediaControlSubCAMAutoStartRequest(p);
        }
        else if (subMessageId == 81 || subMessageId == 84)
        {
            // ignored
        }
        else if (subMessageId == 83)
        {
            procMediaControlSubMACStart(p);
        }
        else if (subMessageId == 85)
        {
            procMediaControlSubMACStop(p);
        }
        else if (subMessageId == 86)
        {
            procMediaControlSubMACSpkSync(p);
        }
        else if (subMessageId == 121 || subMessageId == 124)
        {
            // ignored
        }
        else if (subMessageId == 123)
        {
            procMediaControlSubScrStart(p);
        }
        else if (subMessageId == 125)
        {
            procMediaControlSubScrStop(p);
        }
        else if (subMessageId == -94)
        {
            procMediaControlSubSetLayout(p);
        }
        else if (subMessageId == -93)
        {
            procMediaControlSubSetVideoFrameMode(p);
        }
        else if (subMessageId == -92)
        {
            procMediaControlSubSetMaxMVASVideoCount(p);
        }
        else if (subMessageId == -90)
        {
            // ignored
        }
        else if (subMessageId == -89)
        {
            // ignored
        }
        else if (subMessageId == -87)
        {
            // ignored
        }
        else if (subMessageId == -83)
        {
            // ignored
        }
        else if (subMessageId == -82)
        {
            procMediaControlSubVRLayoutPosition(p)
        }
    }

    private fun procMediaControlSubCAMStartRequestResult(p: TPacket) {
        p.skipRead(4) // user

        val user = p.readDWORD()
        val ack = p.readByte()

        if (UserManager.getInstance().getUser(user) == null) {
            return
        }

        Logout.d(this.getNameTag(), "kShowTurnOnOffCameraDialog 1")
        // This is posted for every ack from a known user. Only acks 6 and 7 add a message.
        postMessage(11, 0)

        if (ack.toInt() == 6) {
            postMessage(19, getString(R.string.meetingCamStartRequestResultPresenterVAFirst))
        }
        else if (ack.toInt() == 7) {
            postMessage(19, getString(R.string.meetingCamStartRequestResultPresenterVAPCOnly))
        }
    }

    private fun procMediaControlSubCAMStart(p: TPacket) {
        Logout.d(this.getNameTag(), "procMediaControlSubCAMStart")
        p.readInt()
        val user = p.readInt()
        val permissionUser = p.readInt()

        p.readInt() // session code

        p.readByte() // cameraPos

        p.readByte() //- cameraMode (not use)
        val vaSend = p.readByte()

        // All fields are read before either early return.
        val userInfo = UserManager.getInstance().getUser(user.toLong()) ?: return

        if (UserManager.getInstance().getUser(permissionUser.toLong()) == null) {
            return
        }

        if (!userInfo.onAir()) {
            userInfo.setOnAir(true)
        }

        // Own media type is 1 and others get 5, matching the layout handler. Audio is always
        // enabled here, and video only when vaSend is 1.
        if (user.toLong() == sessionInfo.myCode()) {
            this@Main.mediaDelegate_?.enableStream((vaSend == 1.toByte()), true)
            userInfo.setMediaType(1.toByte())
            this@Main.postMessage(80, true)
        }
        else {
            userInfo.setMediaType(5.toByte())
        }
        postMessage(18)
    }

    private fun procMediaControlSubCAMStop(p: TPacket) {
        p.skipRead(4) // user

        val user = p.readDWORD()
        p.skipRead(4) // exceptUser
        p.skipRead(1) //  vaStop

        val userInfo = UserManager.getInstance().getUser(user)
        if (userInfo == null) {
            return
        }
        if (user == sessionInfo.myCode()) {
            mediaDelegate_?.enableStream(false, false)
            postMessage(80, false)
        }
        else if (sessionInfo.isVideoVRMode() || sessionInfo.isContentsVRMode()){
            if (sessionInfo.presenter == user || sessionInfo.moderator == user)
            {
                postMessage(92)
            }
        }

        // The start=false event is posted only when removeOnAirMap returns 0 and no MAC or screen
        // share is active.
        if (UserManager.getInstance().removeOnAirMap(user) == 0) {
            if (!sessionInfo.isUseMACShare && !sessionInfo.isUseScreenShare)
            {
                var eventMap = HashMap<String, Any>()
                eventMap["start"] = false
                postMessage(43, eventMap);
            }
        }
        postMessage(18)
    }

    private fun procMediaControlSubCAMSupremacy(p: TPacket) {
        p.readDWORD()
        val confCode = p.readDWORD()
        val allow = p.readByte()
        if (allow == 1.toByte()){

            // These two fields are read only when allow is 1.
            val videoPos = p.readDWORD()
            val mediaType: Byte = p.readByte()
            // Without microphone permission, the request goes ahead only if mediaType is not 0,
            // the session is not audio-only, and camera permission is granted.
            if (ContextCompat.checkSelfPermission(appContext_!!, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                if (mediaType == 0.toByte())
                        return
                if (sessionInfo.audioOnlyMode())
                        return
                if (ContextCompat.checkSelfPermission(appContext_!!, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
                    return
            }

            // Type 2 leaves the video setting as it is. Type 1 enables video and any other type
            // disables it.
            if (mediaType != 2.toByte())
                    TConfig.getInstance().setVideoEnabled(mediaType == 1.toByte())

            sendMediaControlSubCAMStartRequest(confCode.toInt(), videoPos.toInt());
        }
        else if (allow == 0.toByte()) {
            // The local stream is stopped before the stop request is sent.
            mediaDelegate_?.enableStream(false, false)
            sendMediaControlSubCAMStopRequest(0);
        }
        else if (allow.toInt() == 200) {
            sendMediaControlSubCAMStartRequest(confCode.toInt(), -1)
        }
    }

    /**
     * Each output is either the full input dimension or 0; the loops never divide it down. For
     * 1280x720 into 640x360: 1280/1 > 640 gives 1280, 1280/2 = 640 stops the loop, and the same
     * happens for height, so the result is 1280x720.
     */
    fun getBestEncodingSize(width : Int, height: Int, myWidth: Int, myHeight: Int) : Size
    {
        var outWidth = 0
        var outHeight = 0
        for (count in 1 until 20) {
            if (width/count > myWidth) {
                outWidth = width
                continue
            }
            break
        }
        for (count in 1 until 20) {
            if (height/count > myHeight) {
                outHeight = height
                continue
            }
            break
        }

        // This rebuilds a 16:9 width from the height using integer division. For outHeight 721:
        // (721 / 9) * 16 = 80 * 16 = 1280.
        if(outWidth < outHeight)
        {
            outWidth = (outHeight / 9) * 16
        }

        val size = Size(outWidth,outHeight)
        return size
    }

    private fun procMediaControlSubVideoLayout(p: TPacket) {
        p.skipRead(4) //user

        val userCount = p.readDWORD()
        val originalWidth = p.readWORD().toInt()
        val originalHeight = p.readWORD().toInt()

        Log.d(this.getNameTag(), "procMediaControlSubVideoLayout() width : $originalWidth, height : $originalHeight")

        mediaDelegate_?.setOriginalVideoSize(originalWidth, originalHeight)

        UserManager.getInstance().getArrayLayoutInfo().clear()
        UserManager.getInstance().getMapOnAirListLayout().clear()
        UserManager.getInstance().setOnAirCount(0)

        var displayUserCount : Int = 0
        // Every field of an entry is read before any skip or continue. This keeps the packet
        // position aligned for the next entry, even when usercode is 0 or the user is unknown.
        for (i in 0 until userCount) {
            val usercode = p.readDWORD()
            val mediaType = p.readByte()

            val posX = p.readWORD().toInt()
            val posY = p.readWORD().toInt()
            val playWidth = p.readWORD().toInt()
            val playHeight = p.readWORD().toInt()

            // The index is taken before add, so entries are numbered 0..n-1 in packet order. This
            // relies on the list having been cleared above.
            val layoutIndex = UserManager.getInstance().getArrayLayoutInfo().size
            UserManager.getInstance().getArrayLayoutInfo().add(TVALayoutInfo(usercode, layoutIndex, posX, posY, playWidth, playHeight))

            var useVideo = 0;
            // A zero-sized play area means no video, whatever bit 0x02 says. Only users with video
            // here count as on air.
            if (playWidth > 0 && playHeight > 0) {
                useVideo = if ((mediaType.toInt() and 0x02) == 2) 1 else 0
            }

            if (usercode != 0L) {

                if (usercode == sessionInfo.userCode) {
                    Logout.d(this.getNameTag(), "procMediaControlSubVideoLayout() playWidth : ${playWidth}, playHeight : ${playHeight}")
                    var size = getBestEncodingSize(originalWidth, originalHeight, playWidth, playHeight);
                    Logout.d(this.getNameTag(), "getBestEncodingSize() size : ${size.width}, ${size.height}")
                    sessionInfo.setOriginMyMpsAreaSize(playWidth, playHeight);
                    sessionInfo.setEncodingSize(playWidth, playHeight);
                    postMessage(4013)
                }

                val userAudio = mediaType.toInt() and 0x01
                val userVideo = mediaType.toInt() and 0x10

                if (useVideo > 0) UserManager.getInstance().increaseOnAirCount()
                // A user counts as displayed only when both the play area and send bit 0x10 are
                // present.
                if (useVideo > 0 && userVideo > 0) displayUserCount++

                var userInfo: TUser? = UserManager.getInstance().getMapOnAirList()[usercode]
                if (userInfo == null) {
                    if (usercode == sessionInfo.myCode()) {
                        userInfo = sessionInfo.myInfo
                        userInfo.setMediaType(1)
                    } else {
                        userInfo =
                            UserManager.getInstance().getUser(usercode) ?: continue
                        userInfo.setMediaType(5)
                    }
                    UserManager.getInstance().addOnAirMap(userInfo)
                }

                if (usercode == sessionInfo.myCode()) {
                    this@Main.postMessage(81)
                }

                Log.d(this.getNameTag(), "procMediaControlSubVideoLayout() userID: ${userInfo!!.ID()} mediaType : ${userInfo.mediaType()} useVideo : ${useVideo} useAudio : ${userAudio} sendVideo : ${userVideo}")
                userInfo.setVideoPos(Rect(posX,posY,posX + playWidth,posY + playHeight))

                // The stream is enabled only for media type 1 (own user) and only while the app is
                // in the foreground.
                if ((userInfo.mediaType() == 1.toByte()) && (mediaDelegate_ != null) && !TApplication.isMainInBackground()) {
                    mediaDelegate_?.enableStream(userVideo != 0, userAudio != 0)
                }

                userInfo.setVideoSendOption(userVideo != 0)
                UserManager.getInstance().getMapOnAirListLayout().put(userInfo.code(), userInfo)
            }
        }

        // Users on air before this layout but absent from it are marked off air. The map is then
        // replaced by the layout map, so users skipped by continue are dropped as well.
        for ((_, entry) in UserManager.getInstance().getMapOnAirList()) {
            val userInfo = entry
            if (userInfo != null && UserManager.getInstance().getMapOnAirListLayout()[userInfo.code()] == null) {
                userInfo.setOnAir(false)
            }
        }
        UserManager.getInstance().getMapOnAirList().clear()
        UserManager.getInstance().getMapOnAirList().putAll(UserManager.getInstance().getMapOnAirListLayout())

        // start=true fires only on the change from zero to some displayed video. start=false is
        // posted on every layout with none displayed, unless a MAC or screen share is active.
        if (UserManager.getInstance().getDisplayUserVideoCount() == 0 && displayUserCount != 0)
        {
            var eventMap = HashMap<String, Any>()
            eventMap["start"] = true
            postMessage(43, eventMap);
        }
        else if(displayUserCount <= 0) {
            if (!sessionInfo.isUseMACShare && !sessionInfo.isUseScreenShare) {
                var eventMap = HashMap<String, Any>()
                eventMap["start"] = false
                if (UserManager.getInstance().getOnAirCount() > 0) {
                    eventMap["noVideo"] = true
                } else {
                    eventMap["noVideo"] = false
                }

                postMessage(43, eventMap);
            }
        }
        // This is stored last, so the comparison above uses the count from the previous layout.
        UserManager.getInstance().setDisplayUserVideoCount(displayUserCount)
    }

    private fun procMediaControlSubCAMVideoSendOptionChange(p: TPacket) {
        p.readDWORD() //exceptUser
        val usercode = p.readDWORD()
        p.readDWORD() //sessionCode
        val enBleVideo = p.readByte()
        Log.d(this.getNameTag(), "## RECV procMediaControlSubCAMVideoSendOptionChange()")
        if (UserManager.getInstance().getUser(usercode) == null)
        {
            return
        }

        // Values other than 0 and 1 are ignored. This check runs after the user lookup.
        if ((enBleVideo != 0.toByte()) and (enBleVideo != 1.toByte())) return

        if (usercode == sessionInfo.myCode()) {
            if (this@Main.mediaDelegate_ != null) {
                this@Main.mediaDelegate_!!.enableStream(
                    (enBleVideo == 1.toByte()),
                    true
                )
                TConfig.getInstance().setVideoEnabled(
                    (enBleVideo == 1.toByte())
                )
                this@Main.postMessage(82)
            }
        }

        val userInfo: TUser = UserManager.getInstance().getMapOnAirList()[usercode]!!
        userInfo.setVideoSendOption(enBleVideo == 1.toByte())
        // On-air count becomes the size of the on-air map, and the display count covers users
        // whose video send option is on.
        UserManager.getInstance().setOnAirCount(0);
        val mapOnAir = UserManager.getInstance().getMapOnAirList()
        var displayUserCount : Int = 0
        for ((_, entry) in mapOnAir) {
            val userInfo = entry
            UserManager.getInstance().increaseOnAirCount();
            if (userInfo.videoSendOption()) displayUserCount++
        }

        if (displayUserCount <= 0) {
            if (!sessionInfo.isUseMACShare && !sessionInfo.isUseScreenShare) {
                var eventMap = HashMap<String, Any>()
                eventMap["start"] = false
                if (UserManager.getInstance().getOnAirCount() > 0) {
                    eventMap["noVideo"] = true
                } else {
                    eventMap["noVideo"] = false
                }

                postMessage(43, eventMap);
            }
        }

        // This can't fire together with the block above, since displayUserCount is either zero or
        // not.
        if (UserManager.getInstance().getDisplayUserVideoCount() == 0 && displayUserCount != 0)
        {
            var eventMap = HashMap<String, Any>()
            eventMap["start"] = true
            postMessage(43, eventMap);
        }
        UserManager.getInstance().setDisplayUserVideoCount(displayUserCount)
    }

    private fun procMediaControlSubCAMAutoStartRequest(p: TPacket) {
        // This returns only when both camera and microphone are denied. Either one granted is
        // enough to continue.
        if (ContextCompat.checkSelfPermission(appContext_!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(appContext_!!, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED)
        {
            return
        }

        val userID: Long = p.readDWORD()
        Log.d(this.getNameTag(), "## RECV TCmdMediaControlSubCAMAutoStart - recv: " + java.lang.Long.toHexString(userID))
        val userInfo = UserManager.getInstance().getUser(userID) ?: return
        // The delayed request is sent only for a user who is not on air yet. It uses conference
        // code 0 and position -1.
        if (!userInfo.onAir()) {
            this@Main.postMessage(11, 1)

            // request the camera start after a 3 second delay
            UiBehaviour.instanceOf {
                sendMediaControlSubCAMStartRequest(0, -1);
            }.dispatch(3000)
        }
    }

}
