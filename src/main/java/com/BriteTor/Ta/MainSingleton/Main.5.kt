package com.BriteTor.Ta.MainSingleton

import android.os.SystemClock
import android.util.Log
import com.BriteTor.Ta.ContentManager
import com.BriteTor.Ta.Converters.BitsByBYTE
import com.BriteTor.Ta.Converters.BitsByWORD
import com.BriteTor.Ta.Converters.ConvertInt
import com.BriteTor.Ta.Converters.ConvertString
import com.BriteTor.Ta.Extensions.getNameTag
import com.BriteTor.Ta.Functions
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol
import com.BriteTor.Ta.MediaCodec.EncodingInfo
import com.BriteTor.Ta.R
import com.BriteTor.Ta.ServerRecordingItem
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.TPreset
import com.BriteTor.Ta.Utils.Logout

// This file shows part 5 of 10 of the class Main. It handles incoming control and network
// messages, sends some replies, and sets up the session environment from the server.
// Members used here, declared in other parts:
//   fun getString(resId: Int): String
//   fun getString(resId: Int, vararg formatArgs: Any): String
//   fun postMessage(what: Int, obj: Any?)
//   fun postMessage(what: Int)
//   fun setMicMuteAll(micMuteAll: Boolean)
//   fun setAudioOnly(audioOnly: Boolean)
//   private fun procMessageSubInitEnvFromSupremacyForVer1(env: SupremacyEnvVer1)
//   private fun procControlSubSetMVASPosChange(p: TPacket)
//   private fun procControlSubSetConfTime(p: TPacket)
//   private fun procControlSetAllowMicUnMute(p: TPacket)
//   private fun procControlSubSetCAMAutoStart(p: TPacket)
//   private fun procControlSubSetNoUserVoicePlayback(p: TPacket)
//   fun sendMessageSubInitEnvFromPrivate(receiver: Long)
//   fun sendSystemSubNetStatus(status: Byte)
//   private fun sendMessageSubContentsRotateAllRequest(contentID: Long, direction: Byte, tick: Long)
//   private fun sendMessageSubContentsRotateAllNotifyRequest(contentID: Long, rotate: Byte, timeStamp: Long)
//   private fun sendMessageSubContentsRotateAllNotify(contentID: Long, rotate: Byte, timeStamp: Long)
class Main private constructor() {
    interface TFXSessionCtrlDelegate {
        fun onChangeAuthority(presenter: Long, moderator: Long, oldSupremacyUser: Long)
        fun onChangeFreeAuthority(freeAuthority: Boolean)
        fun onChangeAudioOnlyMode(audioOnly: Boolean)
        fun shouldReceiveCAMStartRequestBusy(receiver: Long)
        fun onNeedUpdateViewLayout()
    }

    interface TFXSessionCtrlMediaProcDelegate {
        @Throws(Exception::class)
        fun procMediaVideoFromMPS(p: TPacket)
        @Throws(Exception::class)
        fun procMediaAudioFromMPS(p: TPacket)
        fun readFrameCountAndReset(): Int
        fun enableStream(video: Boolean, audio: Boolean)
        val vrxJitter: Float
        @Throws(Exception::class)
        fun procStreamAudio(p: TPacket)
        fun stopMACAudioStream()
        fun startMACAudioStream(codec: Byte, sampleRate: Int, bitRate: Byte, channels: Byte)
        fun changeAudioTransferNetwork(isUDP: Boolean)
        fun setAudioOnly(audioOnly: Boolean)
        fun setOriginalVideoSize(width: Int, height: Int)
        fun setEncodingInfo(encodingInfo: EncodingInfo)
        fun shouldReceiveNoUserVoicePlayback(noPlayback: Boolean)
        fun setMACAudioVolume(volume: Float)
    }

    /**
     * These are companion fields, so every Main instance shares one session, launcher state and
     * delegate pair.
     */
    companion object {
        private val sessionInfo = SessionInfo()
        private val launcherParam = LauncherParameter()
        private var sessionControlDelegate: TFXSessionCtrlDelegate? = null
        private var mediaDelegate_: TFXSessionCtrlMediaProcDelegate? = null
    }

    @Throws(Exception::class)
    private fun procMessageSubNetStatusRequest(p: TPacket) {
        // Skips the 4-byte field that comes before the user code.
        p.skipRead(4)

        val userCode = p.readDWORD()
        val onOff = p.readByte()

        // A request carrying our own user code is ignored.
        if (userCode == sessionInfo.userCode)
            return

        // An unknown user code returns before the monitor list is changed, so no status is sent.
        val user = UserManager.getInstance().getUser(userCode) ?: return

        if (onOff.toInt() == 1) {
            // bSendStatus is taken before the user is added, so status 1 is sent only when the
            // monitor list goes from empty or null to one entry. Later monitors are added without
            // sending again.
            val bSendStatus = (UserManager.getInstance().mNetStatusMonitorUser == null
                    || UserManager.getInstance().mNetStatusMonitorUser!!.size == 0)
            UserManager.getInstance().addNetStatusMonitorUser(user)
            if (bSendStatus) sendSystemSubNetStatus(1)
        } else {
            UserManager.getInstance().removeNetStatusMonitorUser(user)
            // Status 0 is sent only when this removal leaves the monitor list empty or null. The
            // other monitors keep the report going.
            if (UserManager.getInstance().mNetStatusMonitorUser == null
                    || UserManager.getInstance().mNetStatusMonitorUser!!.size == 0) {
                sendSystemSubNetStatus(0)
            }
        }
    }

    @Throws(Exception::class)
    private fun procMessageSubContentsRotateAllRequestForTomms(p: TPacket) {

        // The two leading DWORDs are discarded before the tick count.
        p.readDWORD()
        p.readDWORD()


        val tickCount = p.readDWORD()
        val contentID = p.readDWORD()
        val rotate = p.readByte()
        sendMessageSubContentsRotateAllRequest(contentID, rotate, tickCount)
    }

    @Throws(Exception::class)
    private fun procMessageSubContentsRotateAllResponse(p: TPacket) {
        p.readDWORD()
        p.readDWORD()

        val contentID = p.readDWORD()
        val rotate = p.readByte()

        // The timestamp is the local elapsedRealtime in milliseconds, not a value from the packet.
        sendMessageSubContentsRotateAllNotifyRequest(contentID, rotate, SystemClock.elapsedRealtime());
    }

    @Throws(Exception::class)
    private fun procMessageSubContentsRotateAllNotifyRequest(p : TPacket) {

        p.readDWORD()
        p.readDWORD()

        val publishID = p.readDWORD()
        val contentID = p.readDWORD()
        val rotate = p.readByte()

        // Only the reporter forwards the notify. Other clients read the packet and drop it.
        if (sessionInfo.isCSSReporter) {
            sendMessageSubContentsRotateAllNotify(contentID, rotate, publishID)
        }
    }

    @Throws(Exception::class)
    private fun procMessageSubCAMStartRequestBusy(p : TPacket) {

        val torchUser = p.readDWORD()

        sessionControlDelegate?.shouldReceiveCAMStartRequestBusy(torchUser)
    }

    @Throws(Exception::class)
    private fun ProcControl(p: TPacket) {
        // Subcommands not listed here fall through. Their payload is left unread.
        val subCMD = p.readByte()
        
        if (subCMD.toInt() == 0x00) // initEnv
            procControlSubInitEnvFromMPS(p)
        else if (subCMD.toInt() == 0x14) // allowShare
            procControlSubAllowShare(p)
        else if (subCMD.toInt() == 0x01) // setAudioOnly
            procControlSubSetAudioOnly(p)
        else if (subCMD.toInt() == 0x02) { // setCallEnable: ignored
        }
        else if (subCMD.toInt() == 0x03) // setChatEnable
            procControlSubSetChatEnable(p)
        else if (subCMD.toInt() == 0x04) // setFixedOnAir
            procControlSubSetFixedOnAir(p)
        else if (subCMD.toInt() == 0x05) // setLockOnAir
            procControlSubSetLockOnAir(p)
        else if (subCMD.toInt() == 0x06) // micMuteAll
            procControlSubSetMicMuteAll(p)
        else if (subCMD.toInt() == 0x07) // sessionControl
            procControlSubSessionControl(p)
        else if (subCMD.toInt() == 0x08) // MVASPosChange
            procControlSubSetMVASPosChange(p)
        else if (subCMD.toInt() == 0x0B) // setConTime
            procControlSubSetConfTime(p)
        else if (subCMD.toInt() == 0x0E) // setAllowMicUnMute
            procControlSetAllowMicUnMute(p)
        else if (subCMD.toInt() == 0x0F) // setCAMAutoStart
            procControlSubSetCAMAutoStart(p)
        else if (subCMD.toInt() == 0x10) // setNoUserVoicePlayback
            procControlSubSetNoUserVoicePlayback(p)
        else if (subCMD.toInt() == 0x1E) // breakoutStart
            BreakoutProtocol.procBreakoutSubStart(p)
        else if (subCMD.toInt() == 0x1F) // breakoutStop
            BreakoutProtocol.procBreakoutSubStop(p)
        else if (subCMD.toInt() == 0x20) // breakoutClose
            BreakoutProtocol.procBreakoutSubClose(p)
        else if (subCMD.toInt() == 0x21) { // ignored
        }
        else if (subCMD.toInt() == 0x3F) { // server recording
            procControlSubServerRecordingResult(p)

        } else if(subCMD.toInt() == 0x40) {// sever record result
            procControlSubServerRecordingResponse(p)

        } else if(subCMD.toInt() == 0x41) {// 사진촬링 응답
            procControlSubTakePictureResponse(p)
        }

    }

    @Throws(Exception::class)
    private fun procControlSubServerRecordingResult(p:TPacket) {
        Log.d(this.getNameTag(), "procControlSubServerRecordingResult")
        val publishID = p.readDWORD()
        val contentID = p.readDWORD()
        val type = p.readByte()
        val file = p.readWORD().toInt()
        // The file number is narrowed to Short, so 40000 becomes -25536. This message carries no
        // path, and the other fields are read only to move past them.
        postMessage(5001, ServerRecordingItem(file.toShort(), ""))
    }

    @Throws(Exception::class)
    private fun procControlSubServerRecordingResponse(p:TPacket) {
        Log.d(this.getNameTag(), "procControlSubServerRecordingResponse")
        val publishID = p.readDWORD()
        val contentID = p.readDWORD()
        val type = p.readByte()
        val file = p.readWORD().toInt()
        // Throws NullPointerException if GetFileNameNameExt returns null. The exception leaves
        // this method through @Throws.
        val filePath = Functions.GetFileNameNameExt(p.ReadW())!!
        postMessage(5002, ServerRecordingItem(file.toShort(), filePath))
    }

    @Throws(Exception::class)
    private fun procControlSubTakePictureResponse(p:TPacket) {
        Log.d(this.getNameTag(), "procControlSubTakePictureResponse")
        val publishID = p.readDWORD()
        val contentID = p.readDWORD()
        val type = p.readByte()
        val file = p.readWORD().toInt()
        // Same layout as the recording response, but posted as message 5003.
        val filePath = Functions.GetFileNameNameExt(p.ReadW())!!
        postMessage(5003, ServerRecordingItem(file.toShort(), filePath))
    }

    @Throws(Exception::class)
    private fun procControlSubInitEnvFromMPS(p: TPacket) {
        // mpsReceiverID
        p.readDWORD()
        
        // 2Byte, configurationEnvironment
        val confEnv = p.readWORDReverse()
        
        // 8Byte, start
        val dtStart = p.readSYSTEMTIME()
        
        // 8Byte, end
        val dtEnd = p.readSYSTEMTIME()
        
        // 8Byte, confEndTime
        val dtConfEnd = p.readSYSTEMTIME()
        
        // 1Byte, video layout
        // 1Byte, video frame mode
        val videoLayout = p.readByte()
        val videoFrameMode = p.readByte()
        
        // 4Byte, MPS IP
        val bbMPSIP = ByteArray(4)
        // If fewer than 4 bytes remain, this returns before anything is written to sessionInfo.
        // The fields read so far are dropped.
        if (!p.Read(bbMPSIP, bbMPSIP.size))
            return
        
        sessionInfo.mpsIP = ConvertString.InAddrByte2String(bbMPSIP)
        
        // 2Byte, MPS Port
        sessionInfo.mpsPort = p.readWORD()
        
        // 1Byte, enableSessionEnd & enableSessionEndType
        val nEnableSessionEnd = p.readByte()
        
        val bb = ConvertInt.getBinaryArrayFromByte(nEnableSessionEnd)
        var nConfTime = 0
        
        if (bb[0] == 1)
            nConfTime = 1
        
        sessionInfo.enableSessionEnd = BitsByBYTE.Get(nEnableSessionEnd, 1, 2)
        sessionInfo.enableSessionEndType = bb[6]
        sessionInfo.allowMicUnMute = bb[7] == 1


        Logout.d(this.getNameTag(),
                "세션 종료 = " + sessionInfo.enableSessionEnd + " 마지막 사용자 체크 = " + sessionInfo.enableSessionEndType)
        Logout.d(this.getNameTag(),
                "사용자 음소거 임의 해제 가능 = " + sessionInfo.allowMicUnMute)

        // 1Byte, seconference Mode
        val nALL = p.readByte()
        val b2 = ConvertInt.getBinaryArrayFromByte(nALL)


        sessionInfo.allowShareAll = b2[0] == 1
        sessionInfo.examStart = b2[1] == 1
        sessionInfo.largeScaleUserVideo = b2[3] == 1

        val noUserVoicePlayback = b2[6] == 1
        mediaDelegate_?.shouldReceiveNoUserVoicePlayback(noUserVoicePlayback)


        // Length of the conference in seconds, from start to conference end. For example, a start
        // of 10:00:00 and an end of 11:30:00 give 5400. Message 46 gets this value only when bb[0]
        // is set, and 0L otherwise.
        val totalTimeSec = (dtConfEnd.toDate().time - dtStart.toDate().time) / 1000
        postMessage(46, if (nConfTime == 0) 0L else totalTimeSec)
        
        val maxVideoNumberDoc = p.readByte()
        val maxVideoNumberVideo = p.readByte()
        // file edit flag
        p.readWORD()
        val videoQuality = p.readByte()
        // The 10-byte block (DWORD, WORD, DWORD) is present only when this byte is 1. Any other
        // value means the next field follows at once.
        var multiSupremacyMode = p.readByte().toShort()
        if (multiSupremacyMode == 1.toShort()) {
            val info = SupremacyEnvVer1()
            info.environment = p.readDWORDReverse()
            info.viewMode = p.readWORD().toShort()
            info.fileSender = p.readDWORD()
            procMessageSubInitEnvFromSupremacyForVer1(info)
        }
        
        p.readDWORD()
        
        p.readByte()
        
        p.readDWORD()
        val contentID = p.readDWORD()
        val fileID = p.readDWORD()
        p.readByte()
        p.readByte()
        TPreset.setIDRPeriod(p.readByte())
        
        // reserved
        val nReserved = p.readWORD().toInt()
        p.skipRead(nReserved)
        
        p.skipRead(4)

        sessionInfo.vrMode = p.readByte()
        // toUByte().toInt() maps the signed byte to 0..255, so -1 becomes 255.
        sessionInfo.vrBackgroundColorR = p.readByte().toUByte().toInt()
        sessionInfo.vrBackgroundColorG = p.readByte().toUByte().toInt()
        sessionInfo.vrBackgroundColorB = p.readByte().toUByte().toInt()

        Logout.d(this.getNameTag(), "vrMode=${sessionInfo.vrMode}, vrBackgroundColor=${sessionInfo.vrBackgroundColorR.toUInt().toString()},${sessionInfo.vrBackgroundColorG.toUInt().toString()},${sessionInfo.vrBackgroundColorB.toUInt().toString()}")

        // 자유로운 상영
        var bFreeAuthority: Boolean
        // Each flag is one bit of confEnv, which is read with readWORDReverse.
        bFreeAuthority = BitsByWORD.Get(confEnv, 0, 1) == 1
        
        // lock VA control
        val bLockVAControl: Boolean
        bLockVAControl = BitsByWORD.Get(confEnv, 1, 1) == 1
        
        //마이크 모두 음소거
        val bMute: Boolean
        bMute = BitsByWORD.Get(confEnv, 2, 1) == 1
        
        // chat enable
        val bChatEnable: Boolean
        bChatEnable = BitsByWORD.Get(confEnv, 3, 1) == 1
        
        // 전화걸기
        var bCallEnable: Boolean
        bCallEnable = BitsByWORD.Get(confEnv, 4, 1) == 1
        
        // audio only
        val bAudioOnly: Boolean
        bAudioOnly = BitsByWORD.Get(confEnv, 5, 1) == 1
        
        // 피데이터
        val bFedi: Boolean
        bFedi = BitsByWORD.Get(confEnv, 6, 1) == 1
        
        // 슈프리마시 모드 진입
        val bSupremacy: Boolean
        bSupremacy = BitsByWORD.Get(confEnv, 7, 1) == 1
        
        // Collaboration Mode
        val bCollaboration: Boolean
        bCollaboration = BitsByWORD.Get(confEnv, 8, 1) == 1
        
        // 토픽 모드 활성화
        val bTopicMode: Boolean
        bTopicMode = BitsByWORD.Get(confEnv, 9, 1) == 1
        
        // auto VA send
        val bAutoVASend: Boolean
        bAutoVASend = BitsByWORD.Get(confEnv, 10, 1) == 1

        // enable MVAS move
        val bMVASMove: Boolean
        bMVASMove = BitsByWORD.Get(confEnv, 11, 1) == 1
        
        // enable fixed layout
        val bFixedLayout: Boolean
        bFixedLayout = BitsByWORD.Get(confEnv, 12, 1) == 1
        
        // When isNormalUser(0) is false, both call and free authority are forced to false.
        // bCallEnable is already false when it is copied.
        if (!UserManager.getInstance().isNormalUser(0)) {
            bCallEnable = false
            bFreeAuthority = bCallEnable
        }
        sessionInfo.autoVASend = bAutoVASend
        // The same bit sets both autoVASend and the AV-on state.
        sessionInfo.setAvOn(bAutoVASend)
        sessionInfo.isFreeAuthority = bFreeAuthority
        sessionControlDelegate?.onChangeFreeAuthority(bFreeAuthority)
        
        sessionInfo.lockVAControl = BitsByWORD.Get(confEnv, 1, 1) == 1
        
        setMicMuteAll(bMute)
        Logout.d(this.getNameTag(), "[MUTE ALL] ProcControlSubInitEnvFromMPS : mute all : $bMute")
        sessionInfo.enableChat = BitsByWORD.Get(confEnv, 3, 1) == 1
        // The posted value is the combined check from isChatEnabled, not the raw chat bit.
        postMessage(4, isChatEnabled())
        setAudioOnly(BitsByWORD.Get(confEnv, 5, 1) == 1)
        
        sessionInfo.enableCall = bCallEnable
        sessionInfo.enableMVASPosChange = BitsByWORD.Get(confEnv, 11, 1) == 1
        sessionInfo.isFixedLayoutMode = BitsByWORD.Get(confEnv, 12, 1) == 1
                
        sessionInfo.videoFrameMode = videoFrameMode
        sessionControlDelegate?.onNeedUpdateViewLayout()
        
        // 문서 보기
        sessionInfo.videoLayout = videoLayout
        Logout.d(this.getNameTag(), "ProcControlSubInitEnvFromMPS videoLayout: ${sessionInfo.videoLayout}")
        
        // 메인 비디오 개수
        sessionInfo.maxVideoNumberDoc = maxVideoNumberDoc
        sessionInfo.maxVideoNumberVideo = maxVideoNumberVideo
        sessionInfo.videoQuality = videoQuality
        
        // The reply is sent only after sessionInfo holds the new environment.
        sendMessageSubInitEnvFromPrivate(0)
        
        
        // The exam-start message is posted only when the launcher has a non-empty exam URL and the
        // examStart bit was set.
        if (launcherParam.examURL() != null && launcherParam.examURL().length > 0) {
            if (sessionInfo.examStart) postMessage(95)
        }
        
        // Both IDs must be non-zero before view 1 is opened with this content.
        if ((contentID != 0L && fileID != 0L)) {
            SharingManager.getInstance().setOpenContent(contentID, fileID, 1)

            val contentManager: ContentManager = SharingManager.getInstance().contentManager
            val contentFile = contentManager.getContentFile(contentID, fileID)
            // A file the content manager does not know yet is queued for download first. The open
            // message is not posted.
            if (contentFile == null) {
                contentManager.addContentFileToFirstDownloadContentFileArray(contentID, fileID)
                return
            }
            // Only state 2 posts the open message, with type -1. State 1 does nothing, and any
            // other state queues the file for download.
            if (contentFile.downloadState() == 2) {
                val info: MutableMap<String, Any> = HashMap()
                info["type"] = -1
                info["contentID"] = contentID
                info["fileID"] = fileID
                info["viewNum"] = 1
                Log.d(this.getNameTag(), "procMessageSubContentsOpen post HM_OPEN_CONTENT $info")
                postMessage(37, info)
            } else if (contentFile.downloadState() != 1) {
                contentManager.addContentFileToFirstDownloadContentFileArray(contentID, fileID)
            }
        }
    }
    
    /*******************
     * 오디오 온리 모드 변경 메시지 처리
     */
    @Throws(Exception::class)
    private fun procControlSubSetAudioOnly(p: TPacket) {
        p.skipRead(4)
        
        val userCode = p.readDWORD()
        val audioOnly = p.readByte()
        setAudioOnly(audioOnly.toInt() != 0)
        Logout.d(this.getNameTag(), "RECV TCmdControlSubSetAudioOnly : " + (audioOnly.toInt() != 0))
        
        procControlSubSetAudioOnlyOpenDoc()
    }
    
    private fun procControlSubSetAudioOnlyOpenDoc() {
        val openContent = SharingManager.getInstance().getOpenContent(1)
        if (openContent != null) {
            // The open message is posted only if the content is still known. The log line is
            // written either way.
            val content = SharingManager.getInstance().contentManager.getContentByID(openContent.contentID)
            if (content != null) {
                val info: MutableMap<String, Any> = HashMap()
                info["contentID"] = openContent.contentID
                // Unlike the init path, this map has no "type" entry.
                info["fileID"] = openContent.fileID
                info["viewNum"] = 1
                postMessage(37, info)
            }
            
            Log.e(
                this.getNameTag(),
                "procControlSubSetAudioOnly -> " + openContent.contentID + ", " + openContent.fileID
            )
        }
    }
    
    @Throws(Exception::class)
    private fun procControlSubAllowShare(p: TPacket) {
        val publishTime = p.readDWORD()
        val userCode = p.readDWORD()
        val onOff = p.readByte()
        Log.d(this.getNameTag(), "RECV TCmdControlSubAllowShare allow = $onOff")
        // Any non-zero byte turns sharing on.
        sessionInfo.allowShareAll = onOff.toInt() != 0
        
        postMessage(48)
    }
    
    @Throws(Exception::class)
    private fun procControlSubSetCallEnable(p: TPacket) {
        p.skipRead(4)
        
        val userCode = p.readDWORD()
        val enable = p.readByte()

        // The call flag changes only when enableShareControl allows it for the requesting user.
        if (sessionInfo.enableShareControl(userCode)) sessionInfo.enableCall = enable.toInt() != 0
    }
    
    private fun isChatEnabled(): Boolean {
        // Chat needs user function bit 64, together with either the chat flag or share control.
        return (sessionInfo.checkUserFunc(64L) == 64L
                && (sessionInfo.enableChat || sessionInfo.enableShareControl(0)))
    }
    
    val isDigisonicEnabled: Boolean
        get() = (sessionInfo.checkUserFunc(134217728L) == 134217728L)
    
    val isVRModeEnabled: Boolean
        get() = (sessionInfo.checkUserFunc(67108864L) == 67108864L)
    
    @Throws(Exception::class)
    private fun procControlSubSetChatEnable(p: TPacket) {
        p.skipRead(4)
        
        p.skipRead(4)
        val enable = p.readByte()
        sessionInfo.enableChat = enable.toInt() != 0
        
        postMessage(4, isChatEnabled())
    }
    
    @Throws(Exception::class)
    private fun procControlSubSetFixedOnAir(p: TPacket) {
        p.skipRead(4) // mpsReceiverID

        p.skipRead(4)
        val requestUserCode = p.readDWORD()
        val enable = p.readByte()
        
        val user = UserManager.getInstance().getUser(requestUserCode)
        // A request for an unknown user is ignored.
        user?.setFixedOnAir(enable.toInt() != 0)
    }
    
    @Throws(Exception::class)
    private fun procControlSubSetLockOnAir(p: TPacket) {
        p.skipRead(4) // mpsReceiverID

        p.skipRead(4)
        val enable = p.readByte()
        sessionInfo.lockVAControl = enable.toInt() != 0
    }
    
    @Throws(Exception::class)
    private fun procControlSubSetMicMuteAll(p: TPacket) {
        p.skipRead(4) //mpsReceiverID

        p.skipRead(4)
        val muteAll = p.readByte()
        
        val bNewMuteAllState = muteAll.toInt() != 0
        // If the mute state is unchanged, this returns before setMicMuteAll is called, so its side
        // effects do not repeat.
        if (sessionInfo.micMuteAll == bNewMuteAllState) return
        setMicMuteAll(bNewMuteAllState)
    }
    
    @Throws(Exception::class)
    private fun procControlSubSessionControl(p: TPacket) {
        p.skipRead(4) //mpsReceiverID
        val requestUserCode = p.readDWORD()
        val control = p.readByte()
        val seconferenceCode = p.readDWORD()
        
        // Kick Session
        if (control.toInt() == 0x01) {
            // Only control 0x01 is acted on. The requester gets message 49, and every other user
            // gets message 45 with the leave text.
            if (requestUserCode == sessionInfo.myCode()) {
                postMessage(49)
            } else {
                postMessage(
                    45,
                    getString(R.string.ids_leave_0006)
                ) //Session to be closed
            }
        }
    }
    
}
