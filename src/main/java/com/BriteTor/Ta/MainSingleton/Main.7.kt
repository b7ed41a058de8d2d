package com.BriteTor.Ta.MainSingleton

import android.util.Log
import com.BriteTor.Ta.Extensions.getNameTag
import com.BriteTor.Ta.MediaCodec.EncodingInfo
import com.BriteTor.Ta.T
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.socket.TSocket

class Main {
    interface TFXSessionCtrlDelegate {
        fun onChangeAuthority(presenter: Long, moderator: Long, oldSupremacyUser: Long)
        fun shouldReceiveCAMStartRequestBusy(receiver: Long)
        fun onChangeFreeAuthority(freeAuthority: Boolean)
        fun onNeedUpdateViewLayout()
        fun onChangeAudioOnlyMode(audioOnly: Boolean)
    }

    interface TFXSessionCtrlMediaProcDelegate {
        fun procMediaVideoFromMPS(p: TPacket)
        fun procMediaAudioFromMPS(p: TPacket)
        fun changeAudioTransferNetwork(isUDP: Boolean)
        fun procStreamAudio(p: TPacket)
        fun enableStream(video: Boolean, audio: Boolean)
        fun setEncodingInfo(encodingInfo: EncodingInfo)

        fun startMACAudioStream(codec: Byte, sampleRate: Int, bitRate: Byte, channels: Byte)
        fun setMACAudioVolume(volume: Float)
        fun stopMACAudioStream()
        fun setOriginalVideoSize(width: Int, height: Int)
        fun readFrameCountAndReset(): Int
        fun setAudioOnly(audioOnly: Boolean)
        fun getVrxJitter(): Float
        fun shouldReceiveNoUserVoicePlayback(noPlayback: Boolean)
    }

    companion object {
        private var sessionControlDelegate: TFXSessionCtrlDelegate? = null
        private var mediaDelegate_: TFXSessionCtrlMediaProcDelegate? = null

        private val sessionInfo: SessionInfo = SessionInfo()
        private val launcherParam: LauncherParameter = LauncherParameter()
        private val socket_ = arrayOfNulls<TSocket>(3)
    }

    private fun procMediaControlSubMACStart(p: TPacket) {
        val nTargetUser = p.readDWORD().toLong()
        val nSetCode = p.readDWORD().toLong()
        val nVideoEnable = p.readByte()
        val nVideoCodec = p.readByte()
        val nVideoWidth = p.readWORD().toInt()
        val nVideoHeight = p.readWORD().toInt()
        val nAudioEnable = p.readByte()
        val nAudioCodec = p.readByte()
        val nSamplesPerSec = p.readWORD().toInt()
        val nBitsPerSample = p.readByte()
        val nChannels = p.readByte()
        val nVideoFrameRate = p.readWORD().toInt()
        val nVideoBitrate = p.readWORD().toInt()
        Logout.d(getNameTag(), "## RECV TCmdMediaControlSubMACStart - recv: ${java.lang.Long.toHexString(nTargetUser)} / set: ${java.lang.Long.toHexString(nSetCode)} / video {enable: ${nVideoEnable.toInt()}, codec: ${nVideoCodec.toInt()}, size: [${nVideoWidth}, ${nVideoHeight}], frame: $nVideoFrameRate, bitrate: ${nVideoBitrate}} / audio {enable: ${nAudioEnable.toInt()}, codec: ${nAudioCodec.toInt()}, samplesPerSec: ${nSamplesPerSec}, bitsPerSample: ${nBitsPerSample.toInt()}, channels: ${nChannels.toInt()}}")
        sessionInfo.macUser = nSetCode
        sessionInfo.macAudioCodec = nAudioCodec
        sessionInfo.macSamplesPerSec = nSamplesPerSec
        sessionInfo.macBitsPerSample = nBitsPerSample
        sessionInfo.macChannels = nChannels
        sessionInfo.macVideoEnable = nVideoEnable
        Log.d(getNameTag(), "sessionInfo.macVideoEnable:${sessionInfo.macVideoEnable}")
        // The layout message and the view update are sent only when MAC video is enabled. Audio is
        // started separately, based on its own flag.
        if (sessionInfo.macVideoEnable.toInt() != 0) {
            val map = HashMap<String, Boolean>()
            map["start"] = true
            map["noVideo"] = false
            map["mac_start"] = true
            postMessage(43, map)
            sessionControlDelegate?.onNeedUpdateViewLayout()
        }
        // This throws if no media delegate has been set.
        if (nAudioEnable.toInt() != 0) mediaDelegate_!!.startMACAudioStream(nAudioCodec, nSamplesPerSec, nBitsPerSample, nChannels)
    }

    private fun procMediaControlSubMACStop(p: TPacket) {
        val nTargetUser = p.readDWORD().toLong()
        val nSetUser = p.readDWORD().toLong()
        val nRequestUser = p.readDWORD().toLong()
        Log.d(getNameTag(), "## RECV TCmdMediaControlSubMACStop - recv: ${java.lang.Long.toHexString(nTargetUser)} / set: ${java.lang.Long.toHexString(nSetUser)} / request: ${java.lang.Long.toHexString(nRequestUser)}")
        // The stop is ignored if the requesting user is unknown or the set user is not the current
        // MAC user.
        if (UserManager.getInstance().getUser(nRequestUser) == null) return
        if (sessionInfo.macUser != nSetUser) return
        sessionInfo.macUser = 0
        sessionInfo.macVideoEnable = 0
        val map = HashMap<String, Boolean>()
        // After the stop, "start" stays true if any user video is still displayed.
        map["start"] = if (UserManager.getInstance().getDisplayUserVideoCount() > 0) true else false
        map["noVideo"] = if (UserManager.getInstance().getOnAirCount() > 0) true else false
        map["mac_start"] = false
        postMessage(43, map)
        sessionControlDelegate?.onNeedUpdateViewLayout()
        mediaDelegate_!!.stopMACAudioStream()
    }

    private fun procMediaControlSubMACSpkSync(p: TPacket) {
        p.readDWORD()
        val nTarget = p.readDWORD().toLong()
        val nLevel = p.readDWORD().toLong()
        // Volume is applied only for the current MAC user. The level is a percentage, so 50
        // becomes 0.5f.
        if (sessionInfo.macUser != nTarget) return
        mediaDelegate_!!.setMACAudioVolume(nLevel / 100.0f)
    }

    private fun procMediaControlSubScrStart(p: TPacket) {
        val nTargetUser = p.readDWORD().toLong()
        val nSetCode = p.readDWORD().toLong()
        val nVideoFrameRate = p.readWORD().toInt()
        val nVideoBitrate = p.readWORD().toInt()
        val nSrcWidth = p.readWORD().toInt()
        val nSrcHeight = p.readWORD().toInt()
        Log.d(getNameTag(), "## RECV TCmdMediaControlSubScrStart - recv: ${java.lang.Long.toHexString(nTargetUser)} / set: ${java.lang.Long.toHexString(nSetCode)} / {size: [${nSrcWidth}, ${nSrcHeight}], frame: $nVideoFrameRate, bitrate: ${nVideoBitrate}}")
        // A value of 0 means no screen share is active. A start is ignored while another share is
        // running.
        if (sessionInfo.screenShareUser != 0L) return
        sessionInfo.screenShareUser = nSetCode
        val map = HashMap<String, Boolean>()
        map["start"] = true
        map["noVideo"] = false
        map["mac_start"] = true
        postMessage(43, map)
        sessionControlDelegate?.onNeedUpdateViewLayout()
    }

    private fun procMediaControlSubScrStop(p: TPacket) {
        p.readDWORD()
        // The second DWORD is the sharing user and the third is the user whose existence is
        // checked.
        val nSet = p.readDWORD().toLong()
        val nTarget = p.readDWORD().toLong()
        if (UserManager.getInstance().getUser(nTarget) == null) return
        if (sessionInfo.screenShareUser != nSet) return
        sessionInfo.screenShareUser = 0
        val map = HashMap<String, Boolean>()
        map["start"] = if (UserManager.getInstance().getDisplayUserVideoCount() > 0) true else false
        map["noVideo"] = if (UserManager.getInstance().getOnAirCount() > 0) true else false
        map["mac_start"] = false
        postMessage(43, map)
        sessionControlDelegate?.onNeedUpdateViewLayout()
    }

    private fun procMediaControlSubSetLayout(p: TPacket) {
        val info = sessionInfo
        // The old layout is captured before it is overwritten, so that both entering and leaving
        // layout 0x33 can be detected below.
        val previous = info.videoLayout

        p.skipRead(4)
        p.skipRead(4)
        info.videoLayout = p.readByte().toLong()
        // The trailing fields are optional. Each block is read only if bytes remain, so shorter
        // packets keep the previous values.
        if (p.GetLeftReadableBufferLength() > 0) {
            info.maxVideoNumberDoc = p.readByte().toInt() // [doc. number]
            info.maxVideoNumberVideo = p.readByte().toInt() // [video number]
        }
        if (p.GetLeftReadableBufferLength() > 0) {
            info.vrMode = p.readByte().toInt() // [vr mode]
            // The colour channels are masked to 0..255 because readByte is signed.
            info.vrBackgroundColorR = p.readByte().toInt() and 0xFF // [r]
            info.vrBackgroundColorG = p.readByte().toInt() and 0xFF // [g]
            info.vrBackgroundColorB = p.readByte().toInt() and 0xFF // [b]
            Logout.d(getNameTag(), "vrMode=${info.vrMode}, vrBackgroundColor=${Integer.toUnsignedString(info.vrBackgroundColorR)},${Integer.toUnsignedString(info.vrBackgroundColorG)},${Integer.toUnsignedString(info.vrBackgroundColorB)}")
        }
        // VR mode is only kept for layout 0x33. Any other layout forces it off, even if the packet
        // carried a VR mode.
        if (info.videoLayout != 0x33L) info.vrMode = 0 // 0x33 = 51
        Logout.d(getNameTag(), "vrMode=${info.vrMode}, vrBackgroundColor=${Integer.toUnsignedString(info.vrBackgroundColorR)},${Integer.toUnsignedString(info.vrBackgroundColorG)},${Integer.toUnsignedString(info.vrBackgroundColorB)}")
        Logout.d(getNameTag(),"[VRMODE] procMediaControlSubSetLayout() mode = " + info.videoLayout)
        // Message 118 is posted on any transition into or out of layout 0x33, and only when
        // TConfig reports isTomskAvailable.
        if ((info.videoLayout == 0x33L || previous == 0x33L)
            && TConfig.getInstance().isTomskAvailable) {
            postMessage(118)
        }
        postMessage(83)
        Logout.d(getNameTag(),"[VRMODE] procMediaControlSubSetLayout() videoLayout = " + info.videoLayout)
    }

    private fun procMediaControlSubSetVideoFrameMode(p: TPacket) {
        p.skipRead(4) // nSourceCode
        val nSetCode = p.readDWORD()
        val mode = p.readByte()

        Logout.d(getNameTag(), "[VRMODE] procMediaControlSubSetVideoFrameMode() mode = $mode")
        val info = sessionInfo
        // The frame mode changes only if the setting user passes enableShareControl. Only modes 1
        // and 2 are accepted, and any other value leaves the current mode in place.
        if (!info.enableShareControl(nSetCode)) return

        if ((mode.toInt() != 2) && mode.toInt() != 1) return

        info.videoFrameMode = mode
        sessionControlDelegate?.onNeedUpdateViewLayout()
    }

    private fun procMediaControlSubSetMaxMVASVideoCount(p: TPacket) {
        // This skips two DWORDs and one byte before the counts.
        p.readDWORD()
        p.readDWORD()
        p.readByte()
        val nMaxVideoNumberDoc = p.readByte()
        val nMaxVideoNumberVideo = p.readByte()
        val nVideoQuality = p.readByte()
        val info = sessionInfo
        // The counts are stored unsigned, in the range 0..255.
        info.maxVideoNumberDoc = nMaxVideoNumberDoc.toInt() and 0xFF
        info.maxVideoNumberVideo = nMaxVideoNumberVideo.toInt() and 0xFF
        info.videoQuality = nVideoQuality.toInt() and 0xFF
        Log.i(getNameTag() + ".SPINNER", "--> procMediaControlSubSetMaxMVASVideoCount() maxVideoNumberDoc=" + info.maxVideoNumberDoc + ", maxVideoNumberVideo=" + info.maxVideoNumberVideo)
        postMessage(83)
    }

    private fun procStreamCtrl(p: TPacket) {
        if (p.readByte().toInt() == 1) {
            procReceiverReport(p)
        }
    }

    private fun procReceiverReport(p: TPacket) {
        val nTarget = p.readDWORD().toLong()
        val timeStamp = p.readDWORD().toLong()

        // Reports for other users are dropped before the remaining fields are read.
        if (nTarget != sessionInfo.myCode()) return

        StatInfo.getInstance().setVrxCumPacketsAtRemote(p.readDWORD().toLong())
        StatInfo.getInstance().setVtxCumLostPackets(p.readDWORD().toLong())
        StatInfo.getInstance().seVtxCumDelayPackets(p.readDWORD().toLong())
        StatInfo.getInstance().setVtxJitter(p.readDWORD().toLong())
        // The round trip is the current capture time minus the timestamp echoed back in the
        // report.
        StatInfo.getInstance().setRttAppToMps(AudioControllerManager.getInstance().GetCurrentCaptureTime() - timeStamp)
        StatInfo.getInstance().setRrxJitter(mediaDelegate_!!.getVrxJitter().toLong())
    }

    private fun procSystem(p: TPacket) {
        if (p.readByte().toInt() == 2) {
            procSystemSubNetStatusInfo(p)
        }
    }

    private fun procMediaUserVolumeData(packet: TPacket) {
        // The count byte sits after five skipped header bytes. Zero or a negative count means
        // there are no entries, so nothing is reported.
        val nSeq : Int = packet.skipRead(4).skipRead(1).readByte().toInt()
        if (nSeq <= 0) return

        // The first entry seeds the maximum. The loop then reads the remaining nSeq - 1 entries,
        // each a 4-byte code followed by a 1-byte volume.
        var code = packet.readDWORD().toLong()
        var max = packet.readByte().toInt()

        // report the loudest user even if the list is cut short
        try {
            var tmp : Int
            for (i in 1 until nSeq) {
                tmp = packet.readDWORD().toInt()
                val volume = packet.readByte()
                if (max < volume) {
                    max = volume.toInt()
                    code = tmp.toLong()
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()

        } finally {
            // This runs in finally, so the loudest entry found before a short read is still
            // reported.
            if (AudioControllerManager.getInstance().getAudioListener() != null) AudioControllerManager.getInstance().getAudioListener()!!.onAudioOutputLevelChanged(code.toInt(), max)
        }
    }

    private fun procSystemSubNetStatusInfo(p: TPacket) {
        // forward the raw status data to the monitoring users
        val buff = p.GetBuffer()
        for (user in UserManager.getInstance().mNetStatusMonitorUser) {
            sendMessageSubNetStatusData(user.code(), buff, 5, p.GetPacketLength() - 5)
        }

        // Twenty 4-byte values are read in order into indices 0..19.
        val stats = LongArray(20) { p.readInt().toLong() }

        // status columns in four groups of five; the second and fourth field of each group are scaled
        val columns = arrayOf(
            "${stats[5]},",
            "${(stats[6] * 0.0015625).toLong()},",
            "${stats[7]},",
            "${(stats[8] * 0.0015625).toLong()},",
            "${stats[9]},",
            "${stats[15]},",
            "${(stats[16] * 0.0015625).toLong()},",
            "${stats[17]},",
            "${(stats[18] * 0.0015625).toLong()},",
            "${stats[19]},",
            "${stats[0]},",
            "${(stats[1] * 0.0015625).toLong()},",
            "${stats[2]},",
            "${(stats[3] * 0.0015625).toLong()},",
            "${stats[4]},",
            "${stats[10]},",
            "${(stats[11] * 0.0015625).toLong()},",
            "${stats[12]},",
            "${(stats[13] * 0.0015625).toLong()},",
            "${stats[14]},"
        )
    }

    // DTS 정보 요청 패킷
    fun sendInitDTSSubRequestInfo() {
        var p : TPacket = createNewPacket(1.toByte())
        p.write(1.toByte())
        p.write(3.toByte())
        p.write(T.DTS_SERVER_VERSION) // DTS server version
        // The length is filled in only after all fields are written, so it must stay the last
        // write.
        p.MakePacketLength()

        send(p)
       }

    // 오디오 소켓 추가 요청 패킷
    fun sendInitDTSSubAddAudioSocket(userCode: Long, socketKey: Long) {
        var p : TPacket = createNewPacket(1.toByte())
        p.write(4.toByte())
        // Both values are written as 32-bit ints, so the upper bits of the Long are dropped.
        p.write(userCode.toInt())
        p.write(socketKey.toInt())
        p.MakePacketLength()

        // This request is sent on socket index 2, not through send().
        sendTo(2, p)
    }

    // 세션 초기 등록
    private fun sendUserSubSessionInit() {
        // Without socket 0 the init is silently skipped.
        if (socket_[0] == null) {
            return
        }

        var p : TPacket = createNewPacket(3.toByte())
        p.write(1.toByte())
        p.write(sessionInfo.DTSServerSocketKey.toInt())
        p.write(launcherParam.sessionID().toInt())
        p.write(2.toByte())
        Logout.d(getNameTag(), "sendUserSubSessionInit(TCmdUserSubSessionInit) userID=" + launcherParam.userID())
        p.writeA(launcherParam.userID())
        // The last user code is sent at most once. It is cleared after being written, so later
        // inits omit it.
        if (sessionInfo.myInfo != null && sessionInfo.lastUserCode > 0) {
            p.write(1.toByte())
            p.write(sessionInfo.lastUserCode.toInt())
            sessionInfo.lastUserCode = 0L
        }
        p.MakePacketLength()

        send(p)
    }

}
