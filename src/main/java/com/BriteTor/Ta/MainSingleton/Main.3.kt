package com.BriteTor.Ta.MainSingleton

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.BriteTor.Ta.Crypto.RSACrypto
import com.BriteTor.Ta.Crypto.SeedXHelper
import com.BriteTor.Ta.Crypto.SeedXHelperCSS
import com.BriteTor.Ta.Extensions.getNameTag
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol
import com.BriteTor.Ta.T
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.TUser
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.socket.TSocket

object Main {

    interface TFXSessionCtrlDelegate {
        fun onNeedUpdateViewLayout()
        fun onChangeAuthority(presenter: Long, moderator: Long, oldSupremacyUser: Long)
        fun onChangeFreeAuthority(freeAuthority: Boolean)
        fun onChangeAudioOnlyMode(audioOnly: Boolean)
        fun shouldReceiveCAMStartRequestBusy(receiver: Long)
    }

    internal var appContext_: Context? = null
    /**
     * This is set when the DTS reports a different server version and is never cleared here.
     */
    private var isServerVersionCheckFault_ = false
    private var sessionControlDelegate: TFXSessionCtrlDelegate? = null
    private val sessionInfo = SessionInfo()
    private val launcherParam = LauncherParameter()
    private val socket_ = arrayOfNulls<TSocket>(3)

    private fun makeUserStatus(): String {
        val builder = StringBuilder("\r\n[INFORMATION]\r\n")
        builder.append("Session Code\t: ${sessionInfo.sessionCode} (${sessionInfo.sessionName})\r\n")
        builder.append(
            "My Info\t\t: ${sessionInfo.myID()}(${sessionInfo.myName()}) - Local IP:${sessionInfo.localIP}" +
                    "(Remote IP:${sessionInfo.remoteIP}) - Primary Spk : " +
                    "${if (sessionInfo.myInfo.fixedOnAir()) "1" else "0"}\r\n"
        )
        builder.append("DTS\t\t: ${sessionInfo.dtsIP}:${sessionInfo.dtsPort}\r\n")
        builder.append("MPS\t\t: ${sessionInfo.mpsIP}:${sessionInfo.mpsPort}\r\n")
        builder.append("CSS\t\t: ${sessionInfo.cssIP}:${sessionInfo.cssPort}\r\n")
        // Only a missing package is caught. If appContext_ is still null, the !! throws out of
        // this method.
        try {
            val packageManager = appContext_!!.packageManager
            val packageInfo = packageManager.getPackageInfo(appContext_!!.packageName, 0)
            builder.append("Version\t\t: ${packageInfo.versionName}.${packageInfo.versionCode} (android)\r\n")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // user function bit flags
        val functions = StringBuilder()
        // The names are joined with '/' and only CTRL has no slash before it. For example, 0x7
        // gives "CTRL/Video/Audio", 0x6 gives "/Video/Audio", and 0 leaves the field empty.
        val userFunc = sessionInfo.myInfo.userFunc()
        if ((userFunc and 0x1L) == 0x1L) functions.append("CTRL")
        if ((userFunc and 0x2L) == 0x2L) functions.append("/Video")
        if ((userFunc and 0x4L) == 0x4L) functions.append("/Audio")
        if ((userFunc and 0x8L) == 0x8L) functions.append("/Doc")
        if ((userFunc and 0x10L) == 0x10L) functions.append("/MAC")
        if ((userFunc and 0x20L) == 0x20L) functions.append("/SCRShare")
        if ((userFunc and 0x40L) == 0x40L) functions.append("/Chat")
        if ((userFunc and 0x80L) == 0x80L) functions.append("/REC")
        if ((userFunc and 0x100L) == 0x100L) functions.append("/SCRCAP")
        if ((userFunc and 0x200L) == 0x200L) functions.append("/PRT")
        if ((userFunc and 0x400L) == 0x400L) functions.append("/File")
        if ((userFunc and 0x8000000L) == 0x8000000L) functions.append("/Digisonic")
        if ((userFunc and 0x4000000L) == 0x4000000L) functions.append("/VRMode")
        return builder.append("User Function\t: $functions\r\n").toString()
    }

    private fun makeDeviceInfo(): String {
        val info = StringBuilder()
        info.append("Device Info : ${Build.BRAND} ${Build.MODEL} / OS Version : ${Build.VERSION.RELEASE}\r\n")
        return info.toString()
    }

    @Throws(Exception::class)
    private fun procInitDTS(p: TPacket) {
        // Only subtype 2 is handled; every other subtype is ignored.
        if (p.readByte().toInt() == 2) {
            procInitDTSSubResponseInfo(p)
        }
    }

    @Throws(Exception::class)
    private fun procInitDTSSubResponseInfo(p: TPacket) {
        val serverVersion = p.readDWORD()
        val serverSocketKey = p.readDWORD()
        val initType = p.readByte()
        // A failure here is swallowed, so remoteIP can be updated while localIP keeps its old
        // value.
        try {
            sessionInfo.remoteIP = p.readInAddrV4()
            // Slot 0 of socket_ supplies the local IP.
            sessionInfo.localIP = socket_[0]!!.localIP()
        } catch (e: Exception) {
            // address information is optional
        }
        // On a version mismatch the socket key is not stored and no sub-session init is sent,
        // though the addresses above are already recorded.
        if (serverVersion != T.DTS_SERVER_VERSION) {
            isServerVersionCheckFault_ = true
            postMessage(53, null)
            return
        }
        sessionInfo.DTSServerSocketKey = serverSocketKey
        if (initType.toInt() == 3) {
            sendUserSubSessionInit()
        }
    }

    @Throws(Exception::class)
    private fun procUser(p: TPacket) {
        // Unknown subtypes are ignored and the rest of the packet is left unread.
        when (p.readByte().toInt()) {
            2 -> procUserSubSessionReady(p)
            4 -> procUserSubSessionKeyResponse(p)
            8 -> procUserSubSuccessInDTS(p)
            9 -> procUserSubNewUser(p)
            22 -> procUserSubExistUser2(p)
            12 -> procUserSubDisconnect(p)
            13 -> procUserSubDisconnectOnDTS(p)
            15 -> procUserSubRC(p)
            17 -> procUserSubAuthorityInfo(p)
            21 -> procUserSubChangeNormalUser(p)
            25 -> procUserSubRequestAudioDataSocket(p)
            29 -> procUserSubRequestAudioDataUDPSocket(p)
        }
    }

    @Throws(Exception::class)
    private fun procUserSubSessionReady(p: TPacket) {
        launcherParam.setUserCode(p.readDWORD())
        sessionInfo.externalCode = launcherParam.externalID()
        sessionInfo.sessionCode = launcherParam.sessionID()
        // In breakout the CSS is addressed with the main session's ID, not the breakout session's.
        sessionInfo.cssSessionCode =
            if (BreakoutProtocol.isBreakoutEnable()) launcherParam.mainSessionID() else launcherParam.sessionID()
        sessionInfo.userID = launcherParam.userID()
        sessionInfo.displayName = launcherParam.userName()
        sessionInfo.lastUserCode = launcherParam.userCode()
        sessionInfo.host = launcherParam.creatorID()
        Log.d(getNameTag(), " creator = ${sessionInfo.host}")
        // This starts the key exchange. The reply is handled in procUserSubSessionKeyResponse.
        sendUserSubSessionKeyRequest()
    }

    @Throws(Exception::class)
    private fun procUserSubSessionKeyResponse(p: TPacket) {
        // Two DWORD fields come before the key length and are not used.
        p.skipRead(4)
        p.skipRead(4)
        val keyLength = p.readWORD()
        // An empty key ends the handshake here: no cipher is set up and sendUserSubInit is never
        // sent.
        if (keyLength == 0) {
            Logout.e(getNameTag(), "[SessionKey] Main::ProcUserSubSessionKeyResponse() sessionKeyLength : $keyLength")
            return
        }
        val encryptedKey = ByteArray(keyLength)
        if (!p.Read(encryptedKey, keyLength)) {
            Logout.e(getNameTag(), "[SessionKey] Main::ProcUserSubSessionKeyResponse() read fail.")
            return
        }
        // ReverseMemory runs on the buffer before Decoding reads it, so these two calls must stay
        // in this order.
        RSACrypto.ReverseMemory(encryptedKey)
        val sessionKey = RSACrypto.Decoding(encryptedKey)
        Logout.d(getNameTag(), "[SessionKey] procUserSubSessionKeyResponse() sessionKey = ${sessionKey.size}")
        // SeedXHelper always gets the new key, but SeedXHelperCSS gets it only outside breakout,
        // so in breakout the CSS cipher keeps whatever key it already had.
        SeedXHelper.init(sessionKey!!)
        if (!BreakoutProtocol.isBreakoutEnable()) {
            SeedXHelperCSS.init(sessionKey)
        }
        // The next handshake step is sent only after the key is installed, so anything encrypted
        // from here on uses the new key.
        sendUserSubInit()
    }

    @Throws(Exception::class)
    private fun procUserSubSuccessInDTS(p: TPacket) {
        sessionInfo.userCode = p.readDWORD()
        sessionInfo.maxFixedUserCount = p.readInt()
        Log.i(getNameTag(), "Main::ProcUserSubSuccessInDTS() sessionInfo.userCode : ${sessionInfo.userCode}")
        // Fields must be read in packet order: width, height, bitrate, key frame, fps. Each WORD
        // is narrowed to Short, so a value of 40000 is stored as -25536.
        sessionInfo.m_EncodingInfo[0].wWidth = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[0].wHeight = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[0].wBitRate = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[0].wKeyFrame = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[0].wFramesPerSec = p.readWORD().toShort()
        Log.i(
            getNameTag(),
            "Encoding Info [0] = {W : ${sessionInfo.m_EncodingInfo[0].wWidth.toInt()}, H : " +
                    "${sessionInfo.m_EncodingInfo[0].wHeight.toInt()}, K : ${sessionInfo.m_EncodingInfo[0].wKeyFrame.toInt()}" +
                    ", B : ${sessionInfo.m_EncodingInfo[0].wBitRate.toInt()}Kbps, F : " +
                    "${sessionInfo.m_EncodingInfo[0].wFramesPerSec.toInt()}fps}"
        )
        sessionInfo.m_EncodingInfo[1].wWidth = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[1].wHeight = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[1].wBitRate = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[1].wKeyFrame = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[1].wFramesPerSec = p.readWORD().toShort()
        Log.i(
            getNameTag(),
            "Encoding Info [1] = {W : ${sessionInfo.m_EncodingInfo[1].wWidth.toInt()}, H : " +
                    "${sessionInfo.m_EncodingInfo[1].wHeight.toInt()}, K : ${sessionInfo.m_EncodingInfo[1].wKeyFrame.toInt()}" +
                    ", B : ${sessionInfo.m_EncodingInfo[1].wBitRate.toInt()}Kbps, F : " +
                    "${sessionInfo.m_EncodingInfo[1].wFramesPerSec.toInt()}fps}"
        )
        // The CSS request follows only after DTS reports success, which completes this part of the
        // handshake.
        sendInitCSSSubRequestInfo()
    }

    @Throws(Exception::class)
    private fun procUserSubNewUser(p: TPacket) {
        // The first DWORD is skipped and the user code follows it.
        p.skipRead(4)
        val userCode = p.readDWORD()
        Log.d(getNameTag(), "procUserSubNewUser() new user = $userCode my code = ${sessionInfo.userCode}")
        // The last argument is false only for this client's own user.
        val user = TUser.create(userCode, p, userCode != sessionInfo.userCode)
        if (userCode == sessionInfo.userCode) {
            // For our own code, registration completes before the user is announced as connected.
            onRegisterSuccess(user!!)
            onNewUserConnect(user)
            postMessage(1002)
        } else {
            onNewUserConnect(user!!)
        }
    }

    @Throws(Exception::class)
    private fun procUserSubExistUser2(p: TPacket) {
        p.readDWORD()
        val userCount = p.readByte()
        for (i in 0 until userCount) {
            // A leading WORD of zero stops the whole list, so any users after it are not read.
            if (p.readWORD() <= 0) {
                return
            }
            val user = TUser.create(p.readDWORD(), p, true)
            UserManager.getInstance().addUser(user)
            postMessage(18)
        }
    }

    @Throws(Exception::class)
    private fun procUserSubDisconnect(p: TPacket) {
        p.skipRead(4)
        // A disconnect for any other session is ignored.
        if (p.readDWORD() != sessionInfo.sessionCode) {
            return
        }
        try {
            // user codes follow until the packet runs out
            while (true) {
                onDisconnectUser(p.readDWORD())
            }
        } catch (e: Exception) {
            return
        }
    }

    @Throws(Exception::class)
    private fun procUserSubDisconnectOnDTS(p: TPacket) {
        p.skipRead(4)
        val sessionCode = p.readDWORD()
        val dtsKey = p.readPtr64()
        if (sessionCode != sessionInfo.sessionCode) {
            return
        }
        onDisconnectDTS(dtsKey)
    }

    @Throws(Exception::class)
    private fun procUserSubRC(p: TPacket) {
        sessionInfo.representClient = true
    }

    @Throws(Exception::class)
    private fun procUserSubAuthorityInfo(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        val newModerator = p.readDWORD()
        val newPresenter = p.readDWORD()
        // This is read before moderator and presenter change, so the comparisons below can tell
        // who lost supremacy.
        val oldSupremacy = sessionInfo.supremacyUserKey()
        Logout.d(
            getNameTag(),
            "oldSupremacy : $oldSupremacy newModerator : $newModerator newPresenter : $newPresenter"
        )
        var changed = false
        if (sessionInfo.moderator != newModerator) {
            sessionInfo.moderator = newModerator
            changed = true
        }
        if (sessionInfo.presenter != newPresenter) {
            sessionInfo.presenter = newPresenter
            changed = true
        }
        if (changed) {
            // the file sender loses the right to share when authority moves away
            if (!sessionInfo.enableShareControl(sessionInfo.fileSender)) {
                // Only the sender itself sends the stop message; everyone else just clears
                // fileSender.
                if (sessionInfo.fileSender == sessionInfo.userCode) {
                    sendMessageSubFileSend(1.toByte(), 0L)
                }
                sessionInfo.fileSender = 0L
            }
        }
        postMessage(4, isChatEnabled())
        val newSupremacy = sessionInfo.supremacyUserKey()
        // Both this branch and the one below post 26 with false. They fire on different
        // conditions: holding supremacy now, or having just lost it.
        if (sessionInfo.userCode == newSupremacy) {
            sendMessageSubInitEnvFromSupremacy(0L)
            postMessage(26, false)
        }
        if (oldSupremacy != newSupremacy && oldSupremacy == sessionInfo.userCode) {
            CallPermissionManager.getInstance().removeAllPermissionCall()
            postMessage(26, false)
        }
        // Drawing is re-enabled here. The mic is unmuted only if mute-all was on and auto mic is
        // configured.
        if (sessionInfo.enableShareControl(0L)) {
            sessionInfo.myInfo.setEnableDraw(true)
            if (sessionInfo.micMuteAll && TConfig.getInstance().isAutoMic()) {
                AudioControllerManager.getInstance().getAudioInputController().setMute(false)
                sessionInfo.myInfo.setMicMuteAll(false)
            }
        }
        // The delegate is told last, after all session state is updated. Nothing is called when no
        // delegate is set.
        sessionControlDelegate?.onChangeAuthority(newPresenter, newModerator, oldSupremacy)
    }

    @Throws(Exception::class)
    private fun procUserSubChangeNormalUser(p: TPacket) {
        p.skipRead(4)
        val userCode = p.readDWORD()
        if (userCode == sessionInfo.userCode) {
            sessionInfo.myInfo.changeNormalUser()
        } else {
            val user = TUser.create(userCode, p, true)
            onNewUserConnect(user!!)
        }
    }

    @Throws(Exception::class)
    private fun procUserSubRequestAudioDataSocket(p: TPacket) {
        val userCode = p.readDWORD()
        val socketKey = p.readDWORD()
        if (userCode != sessionInfo.userCode) {
            return
        }
        // The TCP audio socket opens only when both the user code and the socket key match the
        // values stored during DTS init, and it always uses the launcher's DTS port.
        if (socketKey != sessionInfo.DTSServerSocketKey) {
            return
        }
        connectAudioSocket(userCode, socketKey, true, launcherParam.dtsPort())
    }

    @Throws(Exception::class)
    private fun procUserSubRequestAudioDataUDPSocket(p: TPacket) {
        val userCode = p.readDWORD()
        val port = p.readWORD()
        // Unlike the TCP request, only the user code is checked here, and the port comes from the
        // packet.
        val socketKey = p.readPtr64()
        if (userCode != sessionInfo.userCode) {
            return
        }
        connectAudioSocket(userCode, socketKey, false, port)
    }

    @Throws(Exception::class)
    private fun procMessage(p: TPacket) {
        when (p.readByte().toInt()) {
            9 -> procMessageSubContentsOpen(p)
            5 -> procMessageSubContentsClose(p)
            6 -> procMessageSubContentsDrawData(p)
            7 -> procMessageSubContentsDrawClear(p)
            8 -> procMessageSubContentsInitRequest(p)
            10 -> procMessageSubContentsPollData(p)
            11 -> procMessageSubContentsPollControl(p)
            12 -> procMessageSubContentsRotate(p)
            16 -> procMessageSubInitEnvFromPrivate(p)
            15 -> procMessageSubInitEnvFromSupremacy(p)
            2 -> procMessageSubUserChat(p)
            17 -> procMessageSubCallPermission(p)
            18 -> procMessageSubUserKick(p)
            24 -> procMessageSubSetDrawEnable(p)
            26 -> procMessageSubSetHand(p)
            29 -> procMessageSubSetUserMicMute(p)
            30 -> procMessageSubShowUserInfo(p)
            31 -> procMessageSubShowUserStatus(p)
            37 -> procMessageSubNetStatusRequest(p)
            14, 52 -> procMessageSubContentsRotateAll(p)
            // relayed to the CSS only by the reporting client
            40, 41 -> if (sessionInfo.isCSSReporter) {
                sendToCSS(p)
            }
            51 -> procMessageSubContentsRotateAllResponse(p)
            42 -> procMessageSubContentsRotateAllRequestForTomms(p)
            53 -> procMessageSubContentsRotateAllNotifyRequest(p)
            100 -> procMessageSubSetUserAllowShare(p)
            101 -> procMessageSubUserQuestion(p)
            102 -> procMessageSubUserQuestionBefore(p)
            103 -> procMessageSubNotification(p)
            104 -> procMessageSubNotificationBefore(p)
            106 -> BreakoutProtocol.procBreakoutSubSessionInfo(p)
            107, 108 -> BreakoutProtocol.procBreakoutSubMessage(p)
            110 -> procMessageSubDisplayNotification(p)
            59 -> {
                Logout.d(getNameTag(), "procMessage - TCmdMessageSubExamStart")
                BreakoutProtocol.procMessageSubExamStart(p)
            }
            70 -> procMessageSubCAMStartRequestBusy(p)
        }
    }
}
