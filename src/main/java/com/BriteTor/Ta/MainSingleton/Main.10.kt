package com.BriteTor.Ta.MainSingleton

import android.util.Log
import com.BriteTor.Ta.Crypto.RSACrypto
import com.BriteTor.Ta.Crypto.SeedXHelperCSS
import com.BriteTor.Ta.Extensions.getNameTag
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol
import com.BriteTor.Ta.MediaCodec.EncodingInfo
import com.BriteTor.Ta.TFDraw
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.socket.TSocket

/**
 * Singleton, so the sockets, session info and launcher parameters are shared by every caller in
 * the process.
 */
object Main {
    interface TFXSessionCtrlDelegate {
        fun shouldReceiveCAMStartRequestBusy(receiver: Long)
        fun onChangeFreeAuthority(freeAuthority: Boolean)
        fun onChangeAudioOnlyMode(audioOnly: Boolean)
        fun onChangeAuthority(presenter: Long, moderator: Long, oldSupremacyUser: Long)
        fun onNeedUpdateViewLayout()
    }

    interface TFXSessionCtrlMediaProcDelegate {
        fun setEncodingInfo(encodingInfo: EncodingInfo)
        fun startMACAudioStream(codec: Byte, sampleRate : Int, bitRate: Byte, channels: Byte)
        fun stopMACAudioStream()
        @Throws(Exception::class)
        fun procMediaVideoFromMPS(p: TPacket)
        @Throws(Exception::class)
        fun procStreamAudio(p: TPacket)
        @Throws(Exception::class)
        fun procMediaAudioFromMPS(p: TPacket)
        fun enableStream(video: Boolean, audio: Boolean)
        fun changeAudioTransferNetwork(isUDP : Boolean)
        fun setAudioOnly(audioOnly : Boolean)
        fun setOriginalVideoSize(width: Int, height: Int)
        fun readFrameCountAndReset() : Int
        fun getVrxJitter() : Float
        fun setMACAudioVolume(volume: Float)
        fun shouldReceiveNoUserVoicePlayback(noPlayback: Boolean)
    }

    /**
     * Three socket slots, each null until set. sendInitCSSSubClientInit checks slot 1 and sends
     * nothing when it is empty.
     */
    private val socket_: Array<TSocket?> = arrayOfNulls(3)
    private val sessionInfo: SessionInfo = SessionInfo()
    private val launcherParam: LauncherParameter = LauncherParameter()

    fun sendInitCSSSubRequestInfo()
    {
        Logout.d(getNameTag(), "[Breakout] Main::sendInitCSSSubRequestInfo()")
        // Command -56 packets go to InitCSS. The first byte after it selects the request: 2, 4, 8
        // or 10 here.
        val packet: TPacket = createNewPacket((-56).toByte());
        packet.write(2.toByte())
        packet.write(0.toByte())
        packet.MakePacketLength()
        sendToInitCSS(packet)
    }

    //protocol user init
    fun sendInitCSSSubClientInit()
    {
        Logout.d(getNameTag(), "[Breakout] Main::sendInitCSSSubClientInit()")
        // Returning here leaves lastContentUserCode untouched, so a later call can still send it.
        if (socket_[1] == null) {
            return
        }
        val p: TPacket = createNewPacket((-56).toByte())
        p.write(4.toByte())
        p.write(sessionInfo.CSSServerSocketKey.toInt())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.write(1.toByte())
        p.writeA(launcherParam.userID())
        if (sessionInfo.myInfo != null) {
            // The flag byte and code are written only when myInfo is set and the code is positive.
            // Otherwise the packet ends after the user ID.
            if (sessionInfo.lastContentUserCode > 0L) {
                p.write(1.toByte())
                p.write(sessionInfo.lastContentUserCode.toInt())
                // 한번만 보내고 다시 초기화
                sessionInfo.lastContentUserCode = 0L
            }
        }
        p.MakePacketLength()
        sendToInitCSS(p)
    }

    private fun sendInitCSSSubSessionKeyRequest() {
        Logout.i(getNameTag(), "[Breakout] Main::sendInitCSSSubSessionKeyRequest()")

        try {
            val pByte = RSACrypto.GetPublicKeyByteArray()
            val p : TPacket = createNewPacket((-56).toByte())
            p.write(10.toByte())
            p.write(sessionInfo.cssSessionCode.toInt())
            // The key length goes out as a Short, so key sizes must stay below 32768 bytes.
            p.WriteWithLength(pByte, pByte.size.toShort())
            p.MakePacketLength()
            sendToInitCSS(p)
        }
        catch(e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendInitCSSSubSessionCheck() {
        Logout.d(getNameTag(), "[Breakout] Main::sendInitCSSSubSessionCheck()")
        val p: TPacket = createNewPacket((-56).toByte())
        p.write(8.toByte())
        // The session check value is written before the password, each encrypted by
        // writeEncStringA. The receiver reads them in this order.
        SeedXHelperCSS.seedXUtil.writeEncStringA(launcherParam.sessionCheck(), p)
        SeedXHelperCSS.seedXUtil.writeEncStringA(launcherParam.sessionPassword(), p)
        p.MakePacketLength()
        sendToInitCSS(p)
    }

    //endregion

    //region Content List
    fun sendContentListSubListRequest() {
        Log.d(getNameTag(), "Main::sendContentListSubListRequest()")
        val p = createNewPacket((-54).toByte())
        p.write(1.toByte())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentListSubFileListRequest(contentID : Long) {
        Log.d(getNameTag(), "Main::sendContentListSubFileListRequest()")
        val p = createNewPacket((-54).toByte())
        p.write(3.toByte())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.write(contentID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }
    //endregion

    //region Content Control
    fun sendContentControlSubFileDownloadRequest(
        contentID: Long,
        fileID: Long,
        isAnnotation: Boolean,
        blockCount: Byte
    ) {
        val p = createNewPacket((-55).toByte())
        p.write(9.toByte())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.write(if(isAnnotation) 1.toByte() else 0.toByte())
        // blockCount is widened to a 4-byte Int here. sendContentControlSubFileUploadPrepare
        // writes it as one byte.
        p.write(blockCount.toInt())
        p.MakePacketLength()
        sendToCSS(p)
        Logout.d(getNameTag(), ">> SEND TCmdContentControlSubFileDownloadRequest [C : $contentID (${java.lang.Long.toHexString(contentID)}) / F : ${java.lang.Long.toHexString(fileID)} / Anno : ${(if(isAnnotation) "YES" else "NO")}]")
    }

    fun sendContentControlSubFileDownloadResult(contentID: Long, fileID: Long, resultCode: Long) {
        val p = createNewPacket((-55).toByte())
        p.write(10.toByte())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.write(resultCode.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentControlSubFileDownloadAbort(contentID: Long, fileID: Long) {
        val p = createNewPacket((-55).toByte())
        p.write(11.toByte())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    /**
     * Content 수정
     * @param contentID Content 코드
     * @param isApproval 승인 유무
     * @param isAccessable 접근 설정
     * @param isDelete 삭제
     * @param contentName Content 이름
     */
    fun sendContentListSubUpdate(
        contentID: Long,
        isApproval: Byte,
        isAccessable: Byte,
        isDelete: Byte,
        contentName: String?
    ) {
        // Unlike the other content requests, this update carries no CSS session code before the
        // content ID.
        val p = createNewPacket((-54).toByte())
        p.write(6.toByte())
        p.write(contentID.toInt())
        p.write(isApproval)
        p.write(isAccessable)
        p.write(isDelete)
        SeedXHelperCSS.seedXUtil.writeEncStringW(contentName, p)
        p.MakePacketLength()
        sendToCSS(p)
    }

    /**
     * Content 업로드 준비
     * @param contentType Content 종류
     * @param contentName Content 이름
     * @param totalFiles Content 파일 개수
     * @param isApproval 승인 유무
     * @param isAccessable 접근 설정
     * @param isAutoDelete 자동 삭제
     */
    fun sendContentControlSubUploadPrepare(
        contentType: Byte,
        contentName: String,
        totalFiles: Long,
        isApproval: Boolean,
        isAccessable: Boolean,
        isAutoDelete: Boolean
    ) {
        // The log prints the breakout number even when breakout is disabled. It is written to the
        // packet only under the check below.
        Log.d(getNameTag(), "[화이트보드 공유 디버깅] Main::sendContentControlSubUploadPrepare() $contentType contentName = $contentName bn = ${launcherParam.breakoutNumber()}")
        val p = createNewPacket((-55).toByte())
        p.write(1.toByte())
        // This is an Int literal, so the Int overload writes it, not a single byte.
        p.write(0)
        p.write(contentType)
        p.write(totalFiles.toInt())
        p.write(if(isApproval) 1.toByte() else 0.toByte())
        p.write(if(isAccessable) 1.toByte() else 0.toByte())
        p.write(if(isAutoDelete) 1.toByte() else 0.toByte())
        SeedXHelperCSS.seedXUtil.writeEncStringW(contentName, p)
        // The breakout byte is appended only when breakout is enabled, so the packet is one byte
        // shorter otherwise. It is 0 in the main session and the breakout number elsewhere.
        if (BreakoutProtocol.isBreakoutEnable()) {
            if (BreakoutProtocol.inMainSession()) {
                p.write(0.toByte())
            } else {
                p.write(launcherParam.breakoutNumber().toByte())
            }
        }
        // The contents flag is set before the packet is sent, whatever the outcome of the upload.
        sessionInfo.contents = true
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentControlSubUploadAbort(contentID: Long) {
        val p = createNewPacket((-55).toByte())
        p.write(2.toByte())
        p.write(contentID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentControlSubFileUploadPrepare(
        contentID: Long,
        fileID: Long,
        pageNum: Long,
        fileSize: Long,
        blockCount: Byte,
        displayeName: String?
    ) {
        val p: TPacket = createNewPacket((-55).toByte())
        p.write(5.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.write(pageNum.toInt())
        p.write(fileSize.toInt())
        p.write(blockCount)
        SeedXHelperCSS.seedXUtil.writeEncStringW(displayeName, p)
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentControlSubFileUploadAbort(contentID: Long, fileID: Long) {
        val p = createNewPacket((-55).toByte())
        p.write(6.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentControlSubFileUploadComplete(contentID: Long, fileID: Long) {
        val p = createNewPacket((-55).toByte())
        p.write(7.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendBufferToCSS(p: TPacket?) {
        // A null or empty packet (write index 0) is dropped. This sender does not call
        // MakePacketLength, so the caller must finalise the length first.
        if (p == null || p.GetCurrentWriteIndex() == 0)
            return
        sendToCSS(p)
    }

    fun sendContentControlSubUploadComplete(contentID: Long) {
        val p = createNewPacket((-55).toByte())
        p.write(3.toByte())
        p.write(contentID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentControlSubBreakoutStatus(breakoutStatus: Int) {
        val p = createNewPacket((-55).toByte())
        p.write(18.toByte())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.write(breakoutStatus)
        p.MakePacketLength()
        sendToCSS(p)
    }


    //endregion

    //region Message
    fun sendMessageSubContentsDrawDataToCSS(
        contentID: Long,
        fileID: Long,
        draw: TFDraw?
    ) {
        val p = createNewPacket(6.toByte())
        p.write(6.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        if (draw != null) {
            val pb = draw.makeData()
            // The length field counts the draw data plus 6, so 100 bytes of draw data gives 106.
            // It must match the TPacket overload below.
            val packetLen: Int = pb.getCurrentWriteIndex() + 6
            p.write(packetLen)
            // This is the same constant as in the TPacket overload. Both senders must keep it in
            // step.
            p.write(2018915359)
            p.WriteWithLength(pb.GetData(), pb.getCurrentWriteIndex().toShort())
        } else {
            // With no draw, only a zero length is written, with no marker and no data.
            p.write(0)
        }
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendMessageSubContentsDrawDataToCSS(contentID: Long, fileID: Long, p: TPacket) {
        val packet = createNewPacket(6.toByte())
        packet.write(6.toByte())
        packet.write(contentID.toInt())
        packet.write(fileID.toInt())
        // Only the unread tail of p is forwarded, starting at its current read position. The
        // caller's read position therefore decides what is sent.
        packet.write((6 + p.GetLeftReadableBufferLength()).toInt())
        packet.write(2018915359)
        packet.WriteWithLength(
            p.GetData(),
            p.GetCurrentReadPos().toShort(),
            p.GetLeftReadableBufferLength().toInt().toShort()
        )
        packet.MakePacketLength()
        sendToCSS(packet)
    }

    fun sendMessageSubContentsDrawClearToCSS(contentID: Long, fileID: Long) {
        val p = createNewPacket(6.toByte())
        p.write(7.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    private fun sendMessageSubContentsRotateAllRequest(contentID: Long, direction: Byte, tick: Long) {
        val p = createNewPacket(6.toByte())
        p.write(13.toByte())
        p.write(contentID.toInt())
        p.write(direction)
        p.write(tick.toInt())
        // The sender's own code is appended after the tick.
        p.write(sessionInfo.myCode().toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    private fun sendMessageSubContentsDrawDataNotify(contentID: Long, fileID: Long) {
        val p = createNewPacket(6.toByte())
        p.write(49.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    private fun sendMessageSubContentsDrawClearNotify(contentID: Long, fileID: Long) {
        val p = createNewPacket(6.toByte())
        p.write(50.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    private fun sendMessageSubContentsRotateNotify(
        contentID: Long,
        fileID: Long,
        rotate: Byte,
        timeStamp: Long
    ) {
        val p = createNewPacket(6.toByte())
        p.write(48.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.write(rotate)
        p.write(timeStamp.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    private fun sendMessageSubContentsRotateAllNotifyRequest(
        contentID: Long,
        rotate: Byte,
        timeStamp: Long
    ) {
        val p = createNewPacket(6.toByte())
        p.write(53.toByte())
        // This request goes to DTS, not CSS. Two zero Ints and the timestamp come before the
        // content ID, unlike the CSS rotate notify below.
        p.write(0)
        p.write(0)
        p.write(timeStamp.toInt())
        p.write(contentID.toInt())
        p.write(rotate)
        p.MakePacketLength()
        sendToDTS(p)
    }

    private fun sendMessageSubContentsRotateAllNotify(
        contentID: Long,
        rotate: Byte,
        timeStamp: Long
    ) {
        val p = createNewPacket(6.toByte())
        p.write(47.toByte())
        // The field order here is content ID, rotate, then timestamp. It differs from the DTS
        // variant above.
        p.write(contentID.toInt())
        p.write(rotate)
        p.write(timeStamp.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    //endregion
    /// region Media Control
    private fun procMediaControlSubVRLayoutPosition(packet: TPacket) {
        try {
            // The first 8 bytes are skipped unread before the layout fields.
            packet.skipRead(8)
            val nMaxUserNumber: Int = packet.GetWORD()
            val nImageWidth: Int = packet.GetWORD()
            val nImageHeight: Int = packet.GetWORD()
            val nType: Byte = packet.GetBYTE()
            // Only this byte is kept in sessionInfo. The other fields are read solely for the log
            // line.
            sessionInfo.vrDocOverBackground = packet.GetBYTE()
            Logout.d(getNameTag(), "procMediaControlSubVRLayoutPosition -> maxUserNum : $nMaxUserNumber bgImageWidth : $nImageWidth bgImageHeight : $nImageHeight immersiveType : $nType sessionInfo.vrDocOverBackground : ${sessionInfo.vrDocOverBackground}")
        } catch (e: Exception) {
            Logout.e(getNameTag(), "exception in procMediaControlSubVRLayoutPosition()", e)
        }
    }

    fun sendMessageMediaControlSubVRDocImageOverBackground(fileOffset: Long, fileSize: Long, index: Long, sendNum: Long, sendSize: Long, data: ByteArray?) {
        val packet = createNewPacket(7.toByte())
        packet.write((-81).toByte())
        packet.write(fileOffset.toInt())
        packet.write(fileSize.toInt())
        // index, sendNum and sendSize are narrowed to 16 bits, so values above 32767 wrap.
        packet.write(index.toInt().toShort())
        packet.write(sendNum.toInt().toShort())
        packet.write(sendSize.toInt().toShort())
        packet.write(data)
        packet.MakePacketLength()
        sendToDTS(packet)
    }
    //endregion
}
