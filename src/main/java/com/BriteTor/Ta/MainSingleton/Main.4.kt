package com.BriteTor.Ta.MainSingleton

import android.util.Log
import com.BriteTor.Ta.Converters.BitsByDWORD
import com.BriteTor.Ta.Crypto.SeedXHelper
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.MainChatItem
import com.BriteTor.Ta.R
import com.BriteTor.Ta.SYSTEMTIME
import com.BriteTor.Ta.TFXPollData
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.TUser

// Private handlers that read incoming sub-message packets for content sharing,
// chat, user state and call control, and post the results on.
class Main {

    /**
     * One SessionInfo is shared by every Main instance.
     */
    companion object {
        private val sessionInfo = SessionInfo()
    }

    private fun procMessageSubContentsOpen(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        val contentID = p.readDWORD()
        val fileID = p.readDWORD()
        val viewNum = p.readByte()

        Log.d(nameTag, "RECV TCmdMessageSubContentsOpen [viewNum:$viewNum content id : $contentID file id : $fileID")

        // A zero contentID or fileID means nothing is open. procMessageSubContentsInitRequest
        // sends 0,0 in that case, and it is dropped here before any state changes.
        if( contentID == 0L || fileID == 0L ) return

        val sharingManager = SharingManager.getInstance()
        sharingManager.setOpenContent(contentID, fileID, viewNum)

        val contentManager = sharingManager.getContentManager()
        val contentFile = contentManager.getContentFile(contentID, fileID)
        // The file is not known locally, so it is queued at the front of the download list. The
        // contents flags are left untouched.
        if( contentFile == null ) {
            contentManager.addContentFileToFirstDownloadContentFileArray(contentID, fileID)
            return
        }

        Log.d(nameTag, "procMessageSubContentsOpen downloadState : ${contentFile.downloadState()}")
        // State 2 is ready and opens at once. State 1 is left alone. Any other state is requeued
        // at the front. The contents flags are set in all three cases.
        if( contentFile.downloadState() == 2 ) {
            val hm = HashMap<String, Any>()
            // -1 marks this open as coming from a remote packet, not a local choice.
            hm["type"] = -1L
            hm["contentID"] = contentID
            hm["fileID"] = fileID
            hm["viewNum"] = viewNum.toInt()

            Log.d(nameTag, "procMessageSubContentsOpen1 post HM_OPEN_CONTENT $hm")
            // 준비된 상태이므로 OPEN_CONTENT 처리
            postMessage(37, hm)
        } else if( contentFile.downloadState() != 1 ) {
            contentManager.addContentFileToFirstDownloadContentFileArray(contentID, fileID)
        }

        sessionInfo.setContents(true)
        sessionInfo.setOpenContents(true)
    }

    private fun procMessageSubContentsClose(p: TPacket) {
        p.skipRead(4)
        val contentID = p.readDWORD()
        val viewNum = p.readByte().toInt()
        // If share control is not allowed, the close is dropped and the contents flags stay set.
        if (sessionInfo.enableShareControl(contentID) == false) {
            return
        }

        val hm = HashMap<String, Any>()
        hm["viewNum"] = viewNum

        postMessage(38, hm)

        sessionInfo.setContents(false)
        sessionInfo.setOpenContents(false)
    }

    private fun procMessageSubContentsDrawData(p: TPacket) {
        p.skipRead(4)
        val sender = p.readDWORD()
        val contentID = p.readDWORD()
        val fileID = p.readDWORD()
        val viewNum = p.readByte()

        if( contentID != 0L && fileID != 0L ) {
            // Forwarding to CSS happens before the view check, so draw data for any view is
            // relayed, while only view 1 is posted to the UI. Both calls get the same TPacket
            // object, read position past the header.
            if (sessionInfo.isSupremacyUser()) {
                sendMessageSubContentsDrawDataToCSS(contentID, fileID, p)
            } else {
                if (sessionInfo.isCSSReporter) {
                    sendMessageSubContentsDrawDataNotify(contentID, fileID)
                }
            }
        }

        // Only view 1 draw data reaches the UI.
        if (viewNum != 1.toByte()) {
            return
        }

        val hm = HashMap<String, Any>()
        hm["sender"] = sender.toInt()
        hm["buffer"] = p

        postMessage(70, hm)
    }

    private fun procMessageSubContentsDrawClear(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        val viewNum = p.readByte()
        if (viewNum != 1.toByte()) {
            return
        }

        // for CSS
        if (p.GetLeftReadableBufferLength() >= 8) {
            try {
                val contentID = p.readDWORD()
                val fileID = p.readDWORD()

                if (sessionInfo.isCSSReporter) {
                    sendMessageSubContentsDrawClearNotify(contentID, fileID)
                }
            } catch (e: Exception) {
            }
        }

        postMessage(71)
    }

    private fun procMessageSubContentsInitRequest(p: TPacket) {
        p.skipRead(4)
        val receiver = p.readDWORD()

        // Only the supremacy user answers init requests, replying with view 1's open content, or
        // 0,0 when none is open.
        if (sessionInfo.supremacyUserKey() == sessionInfo.myCode()) {
            val openContent = SharingManager.getInstance().getOpenContent(1)
            if (openContent == null) {
                this.sendMessageSubContentsOpen(receiver, 0, 0, 1.toByte())
            } else {
                this.sendMessageSubContentsOpen(receiver, openContent.contentID, openContent.fileID, 1.toByte())
            }
        }
    }

    private fun procMessageSubContentsPollData(p: TPacket) {
        p.skipRead(4)
        val receiver = p.readDWORD()
        val viewNum = p.readByte()
        if (viewNum != 1.toByte()) {
            return
        }

        // The poll data is parsed even when no receiver is registered.
        val tfxPollData = TFXPollData.create(p)

        val pollingReceiver = PollingManager.getInstance().getPollingReceiver()

        if (pollingReceiver != null) {
            pollingReceiver.onReceivePollData(receiver, tfxPollData)
        }
    }

    private fun procMessageSubContentsPollControl(p: TPacket) {
        p.skipRead(4)
        val receiver = p.readDWORD()
        val viewNum = p.readByte()
        if (viewNum != 1.toByte()) {
            return
        }

        // pollingID and cmd are read only for view 1.
        val pollingID = p.readByte()
        val cmd = p.readByte()

        val pollingReceiver = PollingManager.getInstance().getPollingReceiver()

        if (pollingReceiver != null) {
            pollingReceiver.onReceivePollControl(receiver, pollingID, cmd)
        }
    }

    private fun procMessageSubInitEnvFromSupremacy(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        val verNum = p.readByte()
        // Only the version 1 layout is parsed. Any other version is ignored and no session state
        // changes.
        if (verNum == 1.toByte()) {
            val supremacyEnvVer1 = SupremacyEnvVer1()
            // The environment DWORD is read with readDWORDReverse, not readDWORD, before its bit
            // fields are taken. Bits 0, 1 and 2 map to alwaysOnTop, full screen and viewName.
            supremacyEnvVer1.environment = p.readDWORDReverse()
            supremacyEnvVer1.viewMode = p.readWORD().toShort()
            supremacyEnvVer1.fileSender = p.readDWORD()
            this.procMessageSubInitEnvFromSupremacyForVer1(supremacyEnvVer1)
        }
    }

    private fun procMessageSubInitEnvFromSupremacyForVer1(env: SupremacyEnvVer1?) {
        checkNotNull(env)
        sessionInfo.alwaysOnTop = (BitsByDWORD.Get(env.environment, 0, 1) != 0L)
        sessionInfo.isFullScreen = (BitsByDWORD.Get(env.environment, 1, 1) != 0L)
        sessionInfo.viewName = (BitsByDWORD.Get(env.environment, 2, 1) != 0L)

        // One viewMode is applied to all three views.
        sessionInfo.view1FitMode = env.viewMode
        sessionInfo.view2FitMode = env.viewMode
        sessionInfo.view3FitMode = env.viewMode

        sessionInfo.fileSender = env.fileSender
    }

    private fun procMessageSubContentsRotate(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        val contentID = p.readDWORD()
        val fileID = p.readDWORD()
        val rotate = p.readByte()

        if( contentID == 0L || fileID == 0L ) return

        // for CSS
        if (p.GetLeftReadableBufferLength() >= 4) {
            try {
                val timeStamp = p.readDWORD()

                if (sessionInfo.isCSSReporter) {
                    sendMessageSubContentsRotateNotify(contentID, fileID, rotate, timeStamp)
                }
            } catch (e: Exception) {
            }
        }


        SharingManager.getInstance().getContentManager().procMessageSubContentsRotate(contentID, fileID, rotate)

        val openContent = SharingManager.getInstance().getOpenContent(1)
        if( openContent != null && contentID == openContent.contentID && fileID == openContent.fileID ) {
            val hm = HashMap<String, Any>()
            hm["contentID"] = contentID
            hm["fileID"] = fileID
            postMessage(39, hm)
        }
    }

    private fun procMessageSubInitEnvFromPrivate(p: TPacket) {
        p.skipRead(4)
        val userCode = p.readDWORD()
        // Updates about this client itself are ignored. Unknown users are ignored before the
        // version byte is read.
        if (sessionInfo.userCode == userCode) {
            return
        }

        val user = UserManager.getInstance().getUser(userCode)
        if (user == null) {
            return
        }

        val verNum = p.readByte().toInt()
        if (verNum == 1) {
            val privateEnvVer1 = PrivateEnvVer1()
            privateEnvVer1.environment = p.readDWORDReverse()
            procMessageSubInitEnvFromPrivateForVer1(user, privateEnvVer1)
        }
    }

    private fun procMessageSubInitEnvFromPrivateForVer1(user: TUser, env: PrivateEnvVer1?) {
        checkNotNull(env)
        // Bit 1 is not used here. Mic mute is a two-bit field starting at position 4, so it spans
        // 0..3. Allow-share is bit 9.
        user.setCamControllable(BitsByDWORD.Get(env.environment, 0, 1) != 0L)
        user.setEnableDraw(BitsByDWORD.Get(env.environment, 2, 1) != 0L)
        user.setHand(BitsByDWORD.Get(env.environment, 3, 1) != 0L)

        val micMute = BitsByDWORD.Get(env.environment, 4, 2)
        user.setMicMuteByRaw(micMute.toInt())

        user.setAllowShare(BitsByDWORD.Get(env.environment, 9, 1) != 0L)
    }

    private fun procMessageSubDisplayNotification(p: TPacket) {
        // Both DWORDs are read only to skip them.
        p.readDWORD()
        p.readDWORD()
        val message = SeedXHelper.seedXUtil.readEncStringW(p)
        postMessage(110, message)
    }

    private fun procMessageSubUserChat(p: TPacket) {
        val receiver = p.readDWORD()
        val userCode = p.readDWORD()
        val text = SeedXHelper.seedXUtil.readEncStringW(p)

        val item = MainChatItem()
        val user = UserManager.getInstance().getUser(userCode)
        // An unknown sender gets the fallback chat name and no ID or code.
        if (user == null) {
            item.mszName = getString(R.string.ids_chat_0001)
        } else {
            item.mszUserID = user.ID()
            item.mszUserCode = user.code()
            item.mszName = user.displayName()
        }
        item.mszChat = text
        Log.d(nameTag, "procMessageSubUserChat() $text")

        // A nonzero receiver marks the chat as one-on-one.
        if (receiver != 0L) {
            item.mszOneOnOne = "*"
        }

        postMessage(40, item)
    }

    private fun procMessageSubUserQuestion(p: TPacket) {
        p.readDWORD()
        p.readDWORD()

        // strLen is only tested, and a zero length drops the question without posting.
        val strLen = p.readWORD()
        if (strLen <= 0) {
            return
        }
        val mszMessageID = SeedXHelper.seedXUtil.readStringAnsi(p)
        val mszName = SeedXHelper.seedXUtil.readEncStringW(p)
        val mszTime = p.readSYSTEMTIME()
        val mszChat = SeedXHelper.seedXUtil.readEncStringW(p)


        val item = MainChatItem()
        item.mszUserID = mszMessageID
        if (mszName == null) {
            item.mszName =
                    getString(R.string.ids_chat_0001)
        } else {
            item.mszName = mszName
        }
        item.mszTime = mszTime
        item.mszChat = mszChat
        postMessage(84, item)
    }

    private fun procMessageSubUserQuestionBefore(p: TPacket) {
        p.readDWORD()
        p.readDWORD()

        val count = p.readByte()
        val list = ArrayList<MainChatItem>()
        for (i in 0 until count) {
            val strLen = p.readWORD()
            // A zero length ends the whole handler, so items already read are discarded and
            // message 85 is never posted.
            if (strLen <= 0) {
                return
            }
            val mszMessageID = SeedXHelper.seedXUtil.readStringAnsi(p)
            val mszName = SeedXHelper.seedXUtil.readEncStringW(p)
            val mszTime = p.readSYSTEMTIME()
            val mszChat = SeedXHelper.seedXUtil.readEncStringW(p)

            val item =
                    MainChatItem()
            item.mszUserID = mszMessageID
            // Unlike the single question, a null name is stored as is, with no fallback string.
            item.mszName = mszName
            item.mszTime = mszTime
            item.mszChat = mszChat

            list.add(item)
        }

        postMessage(85, list)
    }

    private fun procMessageSubNotification(p: TPacket) {
        p.readDWORD()
        p.readDWORD()
        val strLen = p.readWORD()
        if (strLen <= 0) {
            return
        }
        // Message ID and name are read only to move past them.
        SeedXHelper.seedXUtil.readStringAnsi(p)
        SeedXHelper.seedXUtil.readEncStringW(p)
        var mszTime = p.readSYSTEMTIME()
        val mszChat = SeedXHelper.seedXUtil.readEncStringW(p)

        val item = MainChatItem()
        item.mszChat = mszChat
        // A missing time falls back to the current system time.
        if( mszTime == null ) {
            mszTime = SYSTEMTIME.getCurrentSystemTime()
        }
        item.mszTime = mszTime

        postMessage(86, item)
    }

    private fun procMessageSubNotificationBefore(p: TPacket) {
        p.readDWORD()
        p.readDWORD()

        val count = p.readByte()
        val list = ArrayList<MainChatItem>()
        for (i in 0 until count) {
            val strLen = p.readWORD()
            // As in the question list, a zero length drops every notification read so far and
            // nothing is posted.
            if (strLen <= 0) {
                return
            }
            val mszMessageID = SeedXHelper.seedXUtil.readStringAnsi(p)
            val mszName = SeedXHelper.seedXUtil.readEncStringW(p)
            val mszTime = p.readSYSTEMTIME()
            val mszChat = SeedXHelper.seedXUtil.readEncStringW(p)

            val item =
                    MainChatItem()
            item.mszUserID = mszMessageID
            item.mszName = mszName
            item.mszTime = mszTime
            item.mszChat = mszChat

            list.add(item)
        }

        postMessage(87, list)
    }

    private fun procMessageSubCallPermission(p: TPacket) {
        // Call permissions are handled only by the supremacy user, and the packet is not read
        // otherwise.
        if (!sessionInfo.isSupremacyUser()) {
            return
        }

        p.skipRead(4)
        val userCode = p.readDWORD()
        val callPermission = p.readByte()

        val user = UserManager.getInstance().getUser(userCode)
        if (user == null) {
            return
        }

        CallPermissionManager.getInstance().addNewPermissionCall(callPermission, user)
        postMessage(26, true)
    }

    private fun procMessageSubSetAllwaysOnTop(p: TPacket) {
        p.skipRead(4)
        val contentID = p.readDWORD()
        val alwaysOnTop = p.readByte()
        // The flag changes only when share control is allowed for contentID.
        if (sessionInfo.enableShareControl(contentID) == false) {
            return
        }
        sessionInfo.alwaysOnTop = (alwaysOnTop != 0.toByte())
    }

    private fun procMessageSubSetDrawEnable(p: TPacket) {
        p.skipRead(4)
        val contentID = p.readDWORD()
        val userCode = p.readDWORD()
        val enable = p.readByte() != 0.toByte()
        // A userCode of 0 or this client's own code changes our own draw flag. Other users change
        // only when enableShareControl allows it.
        if (userCode != 0L) {
            if (userCode != sessionInfo.myCode()) {
                if (sessionInfo.enableShareControl(contentID)) {
                    val user = UserManager.getInstance().getUser(userCode)
                    if (user != null) {
                        user.setEnableDraw(enable)
                    }
                }
            } else {
                sessionInfo.myInfo.setEnableDraw(enable)
            }
        } else {
            sessionInfo.myInfo.setEnableDraw(enable)
        }
        // Both refreshes are posted on every path, even when no flag changed.
        postMessage(18)
        postMessage(24)
    }

    private fun procMessageSubSetFullScreen(p: TPacket) {
        p.skipRead(4)
        val contentID = p.readDWORD()
        val isFullScreen = p.readByte()
        if (sessionInfo.enableShareControl(contentID) == false) {
            return
        }

        sessionInfo.isFullScreen = (isFullScreen != 0.toByte())
    }

    private fun procMessageSubSetUserAllowShare(p: TPacket) {
        p.readDWORD()
        p.readDWORD()

        val userCode = p.readDWORD()
        val enableShare = p.readByte();

        val user = UserManager.getInstance().getUser(userCode)
        if (user == null) {
            return;
        }

        user.setAllowShare(enableShare != 0.toByte());
        postMessage(48);
    }

    private fun procMessageSubSetHand(p: TPacket) {
        p.skipRead(4)
        val userCode = p.readDWORD()
        val hand = p.readByte()

        val user = UserManager.getInstance().getUser(userCode)
        if (user == null) {
            return;
        }

        user.setHand(hand != 0.toByte())
    }

    private fun procMessageSubSetSplitMode(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        val mode = p.readByte()
        // ratio is read for every mode. Mode 1 fixes the split at 50, mode 2 uses ratio, and other
        // modes keep the old value.
        val ratio = p.readDWORD().toInt()

        if (mode == 1.toByte()) {
            sessionInfo.splitRatio = 50
        } else if (mode == 2.toByte()) {
            sessionInfo.splitRatio = ratio
        }
    }

    private fun procMessageSubSetUserMicMute(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        val userCode = p.readDWORD()
        val micMute = p.readByte()

        val user = UserManager.getInstance().getUser(userCode)
        if (user == null) {
            return;
        }

        user.setMicMuteByRaw(micMute.toInt())
        postMessage(42)
    }

    private fun procMessageSubShowUserInfo(p: TPacket) {
        p.skipRead(4)
        val mainFileID = p.readDWORD()
        val type = p.readByte()
        // Type 0 answers with volume, IP and resource info. The empty branches read nothing
        // further.
        if( type == 0.toByte() ) {
            sendResponseAudioVolume(mainFileID)
            sendResponseUserIP(mainFileID)
            sendResponseResourceInfo(mainFileID)
        } else if( type == 0x0C.toByte() || type == 0x02.toByte() || type == 0x0B.toByte() ) {
        } else if( type == 0x0A.toByte() ) {
            if (AudioControllerManager.getInstance().getAudioOutputController() != null) {
                // The gain DWORD is read only when a controller exists. It is scaled by 100, so
                // 150 becomes 1.5f.
                val intGain = p.readDWORD()
                val gain = intGain / 100.0f
                AudioControllerManager.getInstance().getAudioOutputController().setGain(gain)
            }
        } else if( type == 0x09.toByte() ) {
            if (AudioControllerManager.getInstance().getAudioInputController() != null) {
                val intGain = p.readDWORD()
                val gain = intGain / 100.0f
                AudioControllerManager.getInstance().getAudioInputController().setGain(gain)
            }
        } else if( type == 0x04.toByte() || type == 0x08.toByte() ) {
        } else if( type == 0x03.toByte() || type == 0x07.toByte() ) {
        } else if( type == 0x02.toByte() || type == 0x06.toByte() ) {
        } else if( type == 0x01.toByte() || type == 0x05.toByte() ) {
        } else if( type == 0x0E.toByte() ) {
            sendResponseUserIP(mainFileID)
        }
    }

    private fun procMessageSubUserKick(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        val kickreason = p.readByte()
        // Four trailing bytes follow the reason and are skipped.
        p.skipRead(4)
        // Codes 1 to 8 each map to a fixed string, not in resource order (5 uses 0407, 6 uses
        // 0400). Any other code uses 0406.
        postMessage(45,
                when (kickreason.toShort()) {
                    1.toShort() -> getString(R.string.ids_app_0401)

                    2.toShort() -> getString(R.string.ids_app_0402)

                    3.toShort() -> getString(R.string.ids_app_0403)

                    4.toShort() -> getString(R.string.ids_app_0404)

                    5.toShort() -> getString(R.string.ids_app_0407)

                    6.toShort() -> getString(R.string.ids_app_0400)

                    7.toShort() -> getString(R.string.ids_app_0405)

                    8.toShort() -> getString(R.string.ids_app_0414)

                    else -> getString(R.string.ids_app_0406)
                })

    }

    private fun procMessageSubShowUserStatus(p: TPacket) {
        p.skipRead(4)
        val mainFileID = p.readDWORD()
        val type = p.readByte()
        // Type 2 is ignored. Type 1 replies with user status, and type 3 also sends device info.
        // All replies use type 2.
        if( type == 0x02.toByte() ) {
        } else if( type == 0x01.toByte() ) {
            val userStatus = makeUserStatus()
            sendMessageSubShowUserStatus(mainFileID, 2.toByte(), userStatus)
        } else if( type == 0x03.toByte() ) {
            val userStatus = makeUserStatus()
            sendMessageSubShowUserStatus(mainFileID, 2.toByte(), userStatus)
            val deviceInfo = makeDeviceInfo()
            sendMessageSubShowUserStatus(mainFileID, 2.toByte(), deviceInfo)
        }
    }
}
