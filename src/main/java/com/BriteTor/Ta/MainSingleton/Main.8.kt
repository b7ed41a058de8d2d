package com.BriteTor.Ta.MainSingleton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.BriteTor.Ta.ByteBuffer
import com.BriteTor.Ta.Converters.BitsByDWORD
import com.BriteTor.Ta.Crypto.RSACrypto
import com.BriteTor.Ta.Crypto.SeedXHelper
import com.BriteTor.Ta.Crypto.SeedXHelperCSS
import com.BriteTor.Ta.Extensions.getGetLifecycleScope
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.post
import com.BriteTor.Ta.MainActivity
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TFDraw
import com.BriteTor.Ta.TFXPollData
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.TPreset

import java.security.NoSuchAlgorithmException

import kotlinx.coroutines.Dispatchers

/**
 * Every sender follows one order: createNewPacket with the category, a sub-command byte, the
 * fields in wire order, then MakePacketLength and send. Reordering or inserting writes changes the
 * layout the peer parses.
 */
object Main {
    private var activity_: MainActivity? = null
    internal var appContext_: Context? = null
    private val sessionInfo = SessionInfo()
    private val launcherParam = LauncherParameter()

    /**
     * The session and user codes come from launcherParam here, while the later requests read them
     * from sessionInfo.
     */
    private fun sendUserSubSessionKeyRequest() {
        try {
            // A new key pair is made on every request, and it must exist before the public key is
            // read below. If the algorithm is missing, the catch only prints the trace and nothing
            // is sent.
            RSACrypto.CreateKeyPair()
            val baKey = RSACrypto.GetPublicKeyByteArray()
            val packet = createNewPacket(3.toByte())
            packet.write(3.toByte())
            packet.write(0)
            // Long codes go out as Int through toInt(), so only their low 32 bits reach the wire.
            // The same holds for every Long field in this file.
            packet.write(launcherParam.userCode().toInt())
            packet.write(launcherParam.sessionID().toInt())
            // The key length is narrowed to Short, so the encoded public key must stay under 32768
            // bytes.
            packet.WriteWithLength(baKey, baKey.size.toShort())
            packet.MakePacketLength()
            send(packet)
            Log.i(nameTag, "[SessionKey] Main::sendUserSubSessionKeyRequest() sessionID = " + launcherParam.sessionID())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    /**
     * The byte fields go first, then the session check, then the encrypted strings in a fixed
     * order: password, display name, then after the option and func ints, dts IP, css IP, partner
     * ID and company ID.
     */
    private fun sendUserSubInit() {
        val packet = createNewPacket(3.toByte())
        packet.write(5.toByte())
        packet.write(launcherParam.userType().toInt().toByte())
        packet.write(sessionInfo.videoType)
        packet.write(sessionInfo.audioType)
        packet.writeA(launcherParam.sessionCheck())
        // The password and the string fields after it go through the SeedX encrypted writers.
        // sessionCheck alone is written plain with writeA.
        SeedXHelper.seedXUtil.writeEncStringA(launcherParam.sessionPassword(), packet)
        SeedXHelper.seedXUtil.writeEncStringW(sessionInfo.displayName, packet)
        packet.write(sessionInfo.userOption)
        packet.write(launcherParam.userFunc().toInt())
        SeedXHelper.seedXUtil.writeEncStringW(launcherParam.dtsIP(), packet)
        SeedXHelper.seedXUtil.writeEncStringW(launcherParam.cssIP(), packet)
        SeedXHelper.seedXUtil.writeEncStringW(launcherParam.partnerID(), packet)
        SeedXHelper.seedXUtil.writeEncStringW(launcherParam.companyID(), packet)
        packet.MakePacketLength()
        send(packet)
    }

    private fun sendUserSubMediaInfoAndMulticastGroup() {
        val packet = createNewPacket(3.toByte())
        packet.write(14.toByte())
        packet.write(sessionInfo.enableMulticast())
        packet.write(launcherParam.sessionID().toInt())
        packet.write(launcherParam.userCode().toInt())
        packet.write(sessionInfo.multicastGroupKey().toInt())
        // m_EncodingInfo must hold at least two entries. Entry 0 is written fully before entry 1,
        // each as width, height, bit rate, key frame, then frames per second.
        packet.write(sessionInfo.m_EncodingInfo[0].wWidth)
        packet.write(sessionInfo.m_EncodingInfo[0].wHeight)
        packet.write(sessionInfo.m_EncodingInfo[0].wBitRate)
        packet.write(sessionInfo.m_EncodingInfo[0].wKeyFrame)
        packet.write(sessionInfo.m_EncodingInfo[0].wFramesPerSec)
        packet.write(sessionInfo.m_EncodingInfo[1].wWidth)
        packet.write(sessionInfo.m_EncodingInfo[1].wHeight)
        packet.write(sessionInfo.m_EncodingInfo[1].wBitRate)
        packet.write(sessionInfo.m_EncodingInfo[1].wKeyFrame)
        packet.write(sessionInfo.m_EncodingInfo[1].wFramesPerSec)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendUserSubAuthorityRequest(userKey: Long, authority: Byte) {
        val packet = createNewPacket(3.toByte())
        packet.write(16.toByte())
        packet.write(sessionInfo.sessionCode.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(authority)
        packet.write(userKey.toInt())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendUserSubRequestAudioDataSocketChange() {
        Log.i(nameTag, "SEND TCmdUserSubRequestAudioDataSocketChange")
        val packet = createNewPacket(3.toByte())
        packet.write(32.toByte())
        packet.write(sessionInfo.sessionCode.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMediaControlSubCAMStartRequest(requestKey: Int, pos: Int) {
        Log.i(nameTag, "Main::sendMediaControlSubCAMStartRequest()")
        val packet = createNewPacket(7.toByte())
        packet.write(4.toByte())
        packet.write(sessionInfo.myCode().toInt())
        // A requestKey of 0 is replaced by the user's own code, so the request targets itself.
        if (requestKey == 0) packet.write(sessionInfo.myCode().toInt()) else packet.write(requestKey)
        packet.write(1.toByte())
        packet.write(1.toByte())
        packet.write(TPreset.videoEncodeWidth().toShort())
        packet.write(TPreset.videoEncodeHeight().toShort())
        packet.write(1.toByte())
        packet.write((if (TPreset.useOPUS()) 102 else 101).toByte())
        packet.write(16000.toShort())
        packet.write(0x10.toByte())
        packet.write(1.toByte())
        packet.write(pos)
        val videoEnabled = (if (TConfig.getInstance().isVideoEnabled) 0x01 else 0x00).toByte()
        // Video capture is reported only when the camera permission is granted.
        var hasCamareAccess: Byte = 0x00
        // appContext_ must be set before this runs, or the !! throws. The flag is 1 only when
        // video is enabled in TConfig and the camera permission is also granted; otherwise it is
        // 0.
        if (ContextCompat.checkSelfPermission(appContext_!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            hasCamareAccess = videoEnabled
        }
        packet.write(hasCamareAccess)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMediaControlSubCAMStopRequest(requestKey: Int) {
        // The local stop notice (message 43, start=false) is posted only when removeOnAirMap
        // returns 0 and neither MAC nor screen share is active. The stop packet below is sent in
        // every case.
        if (UserManager.getInstance().removeOnAirMap(requestKey) == 0) {
            if (!sessionInfo.isUseMACShare && !sessionInfo.isUseScreenShare) {
                val map = HashMap<String, Any?>()
                map["start"] = false
                postMessage(43, map)
            }
        }
        val packet = createNewPacket(7.toByte())
        packet.write(7.toByte())
        packet.write(sessionInfo.myCode().toInt())
        // A requestKey of 0 is replaced by the user's own code, mirroring the start request.
        if (requestKey == 0) packet.write(sessionInfo.myCode().toInt()) else packet.write(requestKey)
        packet.MakePacketLength()
        send(packet)
    }

    private fun sendMediaControlSubCAMSupremacy(targetUserCode: Long, requestUserCode: Long, type: Byte, position: Long) {
        val packet = createNewPacket(7.toByte())
        packet.write(11.toByte())
        packet.write(targetUserCode.toInt())
        packet.write(requestUserCode.toInt())
        packet.write(type)
        packet.write(position.toInt())
        // Only type 1 carries the extra trailing byte. For other types the packet ends after
        // position.
        if (type == 1.toByte()) packet.write(2.toByte())
        packet.MakePacketLength()
        send(packet)
    }

    private fun sendMediaControlSubSetLayout(sessionCode: Long, requestUserCode: Long, layout: Byte) {
        val packet = createNewPacket(7.toByte())
        // (-94).toByte() puts 0xA2 on the wire.
        packet.write((-94).toByte())
        packet.write(sessionCode.toInt())
        packet.write(requestUserCode.toInt())
        packet.write(layout)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMediaControlSubCAMVideoSendOptionChangeRequest(user: Long) {
        val packet = createNewPacket(7.toByte())
        packet.write(14.toByte())
        packet.write(sessionInfo.myCode().toInt())
        // A user of 0 is replaced by the user's own code.
        if (user == 0L) packet.write(sessionInfo.myCode().toInt()) else packet.write(user.toInt())
        packet.write((if (TConfig.getInstance().isVideoEnabled) 0x01 else 0x00).toByte())
        packet.MakePacketLength()
        send(packet)
    }

    private fun sendMessageSubContentsInitRequest() {
        val supremacyUserKey = sessionInfo.supremacyUserKey()
        val packet = createNewPacket(6.toByte())
        packet.write(8.toByte())
        packet.write(supremacyUserKey.toInt())
        packet.write(sessionInfo.myCode().toInt())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentsOpen(receiver: Long, contentID: Long, fileID: Long, viewNum: Byte) {
        val packet = createNewPacket(6.toByte())
        packet.write(9.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.myCode().toInt())
        packet.write(contentID.toInt())
        packet.write(fileID.toInt())
        packet.write(viewNum)
        packet.write(0)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubInitEnvFromSupremacy(receiver: Long) {
        val packet = createNewPacket(6.toByte())
        packet.write(15.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        var dwConfig = 0L
        // Config bits: bit 0 alwaysOnTop, bit 1 fullscreen, bit 2 viewName. For example, on-top
        // and viewName without fullscreen give 0b101 = 5.
        dwConfig =
            BitsByDWORD.Set(dwConfig, 0, 1, if (sessionInfo.alwaysOnTop) 1L else 0L)
        dwConfig =
            BitsByDWORD.Set(dwConfig, 1, 1, if (sessionInfo.isFullScreen) 1L else 0L)
        dwConfig =
            BitsByDWORD.Set(dwConfig, 2, 1, if (sessionInfo.viewName) 1L else 0L)
        packet.write(1.toByte())
        // This is written with writeReverse, not write like the other ints here, so its byte order
        // on the wire comes from that method.
        packet.writeReverse(dwConfig.toInt())
        packet.write(sessionInfo.view1FitMode.toShort())
        packet.write(sessionInfo.fileSender.toInt())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubInitEnvFromPrivate(receiver: Long) {
        val packet = createNewPacket(6.toByte())
        packet.write(16.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        val privateControl = PrivateEnvVer1()
        privateControl.environment = 0L
        // Environment bit layout: bit 0 cam controllable, bit 2 draw enabled, bit 3 hand, bits 4–5
        // micMuteRaw, bit 6 cleared, and bit 1 left at 0. For example, controllable, no draw, hand
        // raised and micMuteRaw 2 give 1 + 8 + (2 << 4) = 41.
        privateControl.environment = BitsByDWORD.Set(
            privateControl.environment,
            0,
            1,
            if (sessionInfo.myInfo.camControllable()) 1L else 0L
        )
        privateControl.environment = BitsByDWORD.Set(
            privateControl.environment,
            2,
            1,
            if (sessionInfo.myInfo.enableDraw()) 1L else 0L
        )
        privateControl.environment = BitsByDWORD.Set(
            privateControl.environment,
            3,
            1,
            if (sessionInfo.myInfo.isHand) 1L else 0L
        )
        // micMuteRaw gets a two-bit field, so only values 0 to 3 fit.
        privateControl.environment =
            BitsByDWORD.Set(privateControl.environment, 4, 2, sessionInfo.myInfo.micMuteRaw)
        privateControl.environment = BitsByDWORD.Set(privateControl.environment, 6, 1, 0L)
        packet.write(1.toByte())
        packet.writeReverse(privateControl.environment.toInt())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubFileSend(mode: Byte, fileSender: Long) {
        val packet = createNewPacket(6.toByte())
        packet.write(32.toByte())
        packet.write(0)
        packet.write(sessionInfo.userCode.toInt())
        packet.write(mode)
        packet.write(fileSender.toInt())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubShowUserStatus(receiver: Long, mode: Byte, info: String?) {
        val packet = createNewPacket(6.toByte())
        packet.write(31.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(mode)
        SeedXHelper.seedXUtil.writeEncStringW(info, packet)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubNetStatusData(
        target: Long,
        data: ByteArray?,
        offset: Int,
        length: Int
    ) {
        val packet = createNewPacket(6.toByte())
        packet.write(38.toByte())
        packet.write(target.toInt())
        packet.write(sessionInfo.userCode.toInt())
        // Offset and length are narrowed to Short, so both must stay below 32768.
        packet.write(data, offset.toShort(), length.toShort())
        packet.MakePacketLength()
        send(packet)
    }

    private fun sendResponseAudioVolume(receiver: Long) {
        val buffer = ByteBuffer(512)
        // A missing controller reports gain 0. Gain is scaled by 100 and truncated, so 0.755 is
        // sent as 75.
        val input: Float = AudioControllerManager.getInstance().audioInputController?.gain()?:0f
        val output: Float = AudioControllerManager.getInstance().audioOutputController?.gain()?:0f
        val maxAudioLvl = 100f
        buffer.Write((input * maxAudioLvl).toInt())
        buffer.Write((output * maxAudioLvl).toInt())
        // Mode 8 carries two ints, input level then output level.
        sendMessageSubShowUserInfo(receiver, 8.toByte(), buffer)
    }

    private fun sendResponseUserIP(receiver: Long) {
        val buffer = ByteBuffer(512)
        // Here the encrypted string goes into a scratch buffer, whose used bytes become the
        // payload of sendMessageSubShowUserInfo.
        SeedXHelper.seedXUtil.writeEncStringW(sessionInfo.localIP, buffer, true)
        // Mode 15 carries the local IP string.
        sendMessageSubShowUserInfo(receiver, 15.toByte(), buffer)
    }

    private fun sendResponseResourceInfo(receiver: Long) {
        // Resource info is built on the IO dispatcher in the activity's lifecycle scope, so the
        // reply is sent after this call returns.
        post(getGetLifecycleScope(activity_), Dispatchers.IO, SendResponseResourceInfo(receiver))
    }

    fun sendMessageSubShowUserInfo(target: Long, mode: Byte, data: ByteBuffer) {
        val packet = createNewPacket(6.toByte())
        packet.write(30.toByte())
        packet.write(target.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(mode)
        // Only the bytes up to currentWriteIndex are copied, not the buffer's full 512-byte
        // capacity. That count must also fit in a Short.
        packet.write(data.GetData(), data.currentWriteIndex.toShort())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentsPollData(
        target: Long,
        viewNum: Byte,
        redraw: Boolean,
        pollData: TFXPollData
    ) {
        val answer = pollData.answers()
        val packet = createNewPacket(6.toByte())
        packet.write(10.toByte())
        packet.write(target.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(viewNum)
        packet.write((if (redraw) 1 else 0).toByte())
        packet.write(pollData.elapseTime().toInt())
        // The answers go out with a Short length taken from the array size.
        packet.write(answer, answer.size.toShort())
        packet.writeW(pollData.userID())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentPollControl(
        target: Long,
        viewNum: Byte,
        subCmd: Byte,
        enablePoll: Boolean
    ) {
        val packet = createNewPacket(6.toByte())
        packet.write(11.toByte())
        packet.write(target.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(viewNum)
        packet.write(subCmd)
        packet.write((if (enablePoll) 1 else 0).toByte())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubSetUserMicMute(
        target: Long,
        userCode: Long,
        muteState: Int
    ) {
        val packet = createNewPacket(6.toByte())
        packet.write(29.toByte())
        packet.write(target.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(userCode.toInt())
        packet.write(muteState.toByte())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubUserChat(chat_message: String?, receiver: Long) {
        val packet = createNewPacket(6.toByte())
        packet.write(2.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        SeedXHelper.seedXUtil.writeEncStringW(chat_message, packet)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubUserQuestion(message: String?, receiver: Long) {
        // This uses category 60 with sub-command 101, unlike the category 6 used by the other
        // message senders.
        val packet = createNewPacket(60.toByte())
        packet.write(101.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        SeedXHelper.seedXUtil.writeEncStringW(message, packet)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentsDrawDataToDTS(
        receiver: Long,
        viewNum: Byte,
        contentID: Long,
        fileID: Long,
        draw: TFDraw?
    ) {
        val packet = createNewPacket(6.toByte())
        packet.write(6.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(contentID.toInt())
        packet.write(fileID.toInt())
        packet.write(viewNum)
        // With no draw object, a zero size is still written, so the field count stays the same.
        if (draw == null) {
            packet.write(0.toShort()) // size
        } else {
            val drawdata = draw.makeData()
            // Only the written part of the draw data is sent, with its length narrowed to Short.
            packet.write(drawdata.GetData(), drawdata.currentWriteIndex.toShort())
        }
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentsDrawClearToDTS(receiver: Long, viewNum: Byte) {
        val packet = createNewPacket(6.toByte())
        packet.write(7.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(viewNum)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubCallPermission(receiver: Long, callType: Byte) {
        val packet = createNewPacket(6.toByte())
        packet.write(17.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(callType)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubSetDrawEnable(receiver: Long, targetUserCode: Long, enableDraw: Boolean) {
        val packet = createNewPacket(6.toByte())
        packet.write(24.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(targetUserCode.toInt())
        packet.write((if (enableDraw) 1 else 0).toByte())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentsClose(viewNum: Int) {
        val packet = createNewPacket(6.toByte())
        packet.write(5.toByte())
        packet.write(0)
        packet.write(sessionInfo.userCode.toInt())
        packet.write(viewNum.toByte())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentListUpdate(
        contentID: Long,
        isApproval: Byte,
        isAccessable: Byte,
        isDelete: Byte,
        contentName: String?
    ) {
        val packet = createNewPacket(6.toByte())
        packet.write(41.toByte())
        // Two zero ints come before the CSS socket key.
        packet.write(0)
        packet.write(0)
        packet.write(sessionInfo.CSSServerSocketKey.toInt())
        packet.write(SharingManager.getInstance().contentManager.uniqueNumber.toInt())
        packet.write(contentID.toInt())
        packet.write(isApproval)
        packet.write(isAccessable)
        packet.write(isDelete)
        // The content name is encrypted with SeedXHelperCSS, not with SeedXHelper as in the other
        // senders.
        SeedXHelperCSS.seedXUtil.writeEncStringW(contentName, packet)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendSystemSubNetStatus(status: Byte) {
        val packet = createNewPacket(15.toByte())
        packet.write(1.toByte())
        packet.write(status)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMediaControlSubCAMChangePosByIndex(selectedUserCode: Long, layoutIndex: Int)
    {
        val packet = createNewPacket(7.toByte())
        packet.write(10.toByte())
        packet.write(sessionInfo.userCode.toInt())	// from
        packet.write(selectedUserCode.toInt())
        packet.write(layoutIndex)
        packet.MakePacketLength()
        send(packet)
    }
}
