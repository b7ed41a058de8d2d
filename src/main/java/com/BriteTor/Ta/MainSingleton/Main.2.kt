package com.BriteTor.Ta.MainSingleton

import android.content.Context
import android.os.Handler
import android.util.Log
import com.BriteTor.Ta.CallPermissionItem
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.MainActivity
import com.BriteTor.Ta.MediaCodec.EncodingInfo
import com.BriteTor.Ta.Models.AudioSocketType
import com.BriteTor.Ta.TFDraw
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.TUser
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.Utils.ManagedByteBuffer
import com.BriteTor.Ta.socket.NIOUDPSocket
import com.BriteTor.Ta.socket.TCPSocket
import com.BriteTor.Ta.socket.TSocket
import java.util.Timer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

object Main {

    // delegate for actvity view
    private var sessionControlDelegate: TFXSessionCtrlDelegate? = null

    private var mediaDelegate_: TFXSessionCtrlMediaProcDelegate? = null

    private val socket_ = arrayOfNulls<TSocket>(3)

    private var connectStatus_: Int = 0
    private var activity_: MainActivity? = null
    private var isCSSConnectComplete_: Boolean = false
    private var liveSignalSendCountForDTS_: Int = 0

    /**
     * Capacity 300; this queue receives the audio socket's data.
     */
    private var m_QueueRecv: BlockingQueue<ManagedByteBuffer> = ArrayBlockingQueue<ManagedByteBuffer>(300)

    private val sessionInfo = SessionInfo()
    private var appContext_: Context? = null

    internal var mUDPAudioLiveCheckRecvCount = 0
    internal var mUDPAudioLiveCheckSendCount = 0
    internal var mUDPAudioLiveCheckTimer: Timer? = null

    interface TFXSessionCtrlMediaProcDelegate {
        @Throws(Exception::class)
        fun procMediaVideoFromMPS(p: TPacket)
        @Throws(Exception::class)
        fun procMediaAudioFromMPS(p: TPacket)

        @Throws(Exception::class)
        fun procStreamAudio(p: TPacket)

        fun setOriginalVideoSize(width: Int, height: Int)

        fun enableStream(video: Boolean, audio: Boolean)
        fun changeAudioTransferNetwork(isUDP: Boolean)

        fun stopMACAudioStream()
        fun startMACAudioStream(codec: Byte, sampleRate: Int, bitRate: Byte, channels: Byte)
        fun setMACAudioVolume(volume: Float)

        fun shouldReceiveNoUserVoicePlayback(noPlayback: Boolean)

        fun setEncodingInfo(encodingInfo: EncodingInfo)

        fun setAudioOnly(audioOnly: Boolean)

        fun getVrxJitter(): Float

        fun readFrameCountAndReset(): Int
    }

    interface TFXSessionCtrlDelegate {
        fun onNeedUpdateViewLayout()
        fun onChangeAudioOnlyMode(audioOnly: Boolean)
        fun onChangeAuthority(presenter: Long, moderator: Long, oldSupremacyUser: Long)
        fun onChangeFreeAuthority(freeAuthority: Boolean)
        fun shouldReceiveCAMStartRequestBusy(receiver: Long)
    }

    fun disconnectSocket(socketID: Int) {
        // Valid IDs are 0..2, the size of socket_; larger IDs are ignored.
        if (socketID >= 3)
            return

        // The UDP audio live-check timer belongs to socket 2, so it is cancelled with it.
        if (socketID == 2) {
            if (mUDPAudioLiveCheckTimer != null) {
                mUDPAudioLiveCheckTimer!!.cancel()
            }
            mUDPAudioLiveCheckTimer = null
        }
        val socket = socket_[socketID]

        if (socket != null) {
            socket.disconnect()
            socket_[socketID] = null
        }
    }

    fun connectSocket(isTCP: Boolean, socketID: Int, host: String, port: Int, recvQueue: BlockingQueue<ManagedByteBuffer>, handler: Handler): Boolean {
        if (socketID >= 3)
            return false

        if (isTCP) {
            socket_[socketID] = TCPSocket(socketID, recvQueue, handler, packetProcessListener)
        } else {
            socket_[socketID] = NIOUDPSocket(socketID, recvQueue, handler, packetProcessListener, getAppContext())
        }
        Logout.i(nameTag, "##UDPLOG connectSocket1() isTCP = " + isTCP + " socketID =  " + socketID + " / " + host + ":" + port)
        return socket_[socketID]!!.connect(host, port)
    }

    /**
     * Unlike the Handler overload, this one disconnects any socket already in the slot before
     * replacing it.
     */
    fun connectSocket(isTCP: Boolean, socketID: Int, host: String, port: Int, recvQueue: BlockingQueue<ManagedByteBuffer>, listener: TSocket.ConnectionListener): Boolean {
        if (socketID >= 3)
            return false

        if (socket_[socketID] != null) {
            socket_[socketID]!!.disconnect()
            socket_[socketID] = null
        }

        if (isTCP) {
            socket_[socketID] = TCPSocket(socketID, recvQueue, listener, packetProcessListener)
        } else {
            socket_[socketID] = NIOUDPSocket(socketID, recvQueue, listener, packetProcessListener, getAppContext())
        }
        Log.i(nameTag, "##UDPLOG connectSocket2() isTCP = " + isTCP + " socketID =  " + socketID + " / " + host + ":" + port)
        return socket_[socketID]!!.connect(host, port)
    }

    fun connectAudioSocket(userCode: Long, socketKey: Long, isTCP: Boolean, port: Int): Boolean {
        // Socket 0 must exist, or the !! below throws. Disconnecting first also cancels the
        // live-check timer tied to socket 2.
        disconnectSocket(2)
        val listener = AudioSocketConnectListener(userCode, socketKey, isTCP)
        // the audio socket connects to the same host as socket 0
        return connectSocket(isTCP, 2, socket_[0]!!.remoteIP(), port, m_QueueRecv, listener)
    }

    /**
     * At most one live-check timer runs; counters restart from zero. The first tick comes after
     * 1000 ms, then every 1000 ms.
     */
    internal fun doUDPAudioLiveCheck() {
        if (mUDPAudioLiveCheckTimer != null) {
            mUDPAudioLiveCheckTimer!!.cancel()
        }
        mUDPAudioLiveCheckTimer = null
        mUDPAudioLiveCheckSendCount = 0
        mUDPAudioLiveCheckRecvCount = 0
        mUDPAudioLiveCheckTimer = Timer()
        mUDPAudioLiveCheckTimer!!.schedule(UDPAudioLiveCheckTask(), 1000, 1000)
    }

    private fun onNewUserConnect(user: TUser) {
        // The own user is never added to the user list.
        if (sessionInfo.userCode == user.code())
            return
        UserManager.getInstance().addUser(user)
        postMessage(18)
    }

    private fun onRegisterSuccess(user: TUser) {
        Log.d(nameTag, "Register Success My ID " + sessionInfo.userID)
        sessionInfo.myInfo = user
        sessionInfo.isMPSReady = true
        sendUserSubMediaInfoAndMulticastGroup()

        if (SharingManager.getInstance().useCSS) {
            // connectStatus_ 1 becomes 2, any other value becomes 4 before connecting to CSS;
            // without CSS it becomes 5.
            connectStatus_ = if (connectStatus_ == 1) {
                2
            } else {
                4
            }
            connectToCSS()
        } else {
            connectStatus_ = 5
            postMessage(51, null)
        }
    }

    private fun onDisconnectUser(userCode: Long) {
        val user = UserManager.getInstance().getUser(userCode) ?: return
        UserManager.getInstance().removeUser(user)
        UserManager.getInstance().removeOnAirMap(user.code())

        if (sessionInfo.fileSender == user.code()) {
            sessionInfo.fileSender = 0
        }
        var isMPStopped = false
        var isCAMShare = false

        // When the moderator leaves and authority is not free, this client requests moderator
        // authority (type 1) for itself if canProcessAuth allows it.
        if (sessionInfo.isModerator(user.code())) {
            sessionInfo.moderator = 0
            if (!sessionInfo.isFreeAuthority && UserManager.getInstance().canProcessAuth(0L)) {
                sendUserSubAuthorityRequest(sessionInfo.userCode, 1)
            }
        }
        if (sessionInfo.isPresenter(user.code())) {
            sessionInfo.presenter = 0
        }
        if (sessionInfo.macUser == user.code()) {
            sessionInfo.macUser = 0
            isMPStopped = true
        }
        if (sessionInfo.screenShareUser == user.code()) {
            sessionInfo.screenShareUser = 0
            isCAMShare = true
        }

        if (isMPStopped || isCAMShare) {
            val info = HashMap<String, Any>()
            info["start"] = UserManager.getInstance().displayUserVideoCount > 0
            info["noVideo"] = UserManager.getInstance().onAirCount > 0
            info["mac_start"] = false
            postMessage(43, info)

            if (null != sessionControlDelegate) {
                sessionControlDelegate!!.onNeedUpdateViewLayout()
            }

            if (null != mediaDelegate_) {
                mediaDelegate_!!.stopMACAudioStream()
            }
        }

        UserManager.getInstance().removeNetStatusMonitorUser(user)

        // Net status 0 is sent once the monitor list is null or empty.
        if (UserManager.getInstance().mNetStatusMonitorUser == null || UserManager.getInstance().mNetStatusMonitorUser!!.size == 0) {

            sendSystemSubNetStatus(0)
        }

        // Message 26 carries whether any permission call of this user was removed.
        val remove = CallPermissionManager.getInstance().removePermissionCallByUser(user)
        if (remove != 0)
            postMessage(26, true)
        else
            postMessage(26, false)
    }

    private fun onDisconnectDTS(dtsKey: Long) {
        val userList = UserManager.getInstance().getUserOnDTS(dtsKey)
        val userCount = userList.size
        for (i in 0 until userCount) {
            onDisconnectUser(userList[i])
        }
    }

    fun disconnectSession() {
        // The audio socket goes first, which also cancels its live-check timer. Clearing
        // isCSSConnectComplete_ stops live signals on socket 1 until CSS completes again.
        disconnectSocket(2)
        setUsingAudioSocketType(AudioSocketType.None)
        disconnectSocket(0)
        disconnectSocket(1)
        isCSSConnectComplete_ = false
    }

    fun onFinish() {
        SharingManager.getInstance().contentUploadManager.reset()
        if (SharingManager.getInstance().contentManager != null) {
            SharingManager.getInstance().contentManager!!.reset()
            SharingManager.getInstance().contentManager = null
        }

        disconnectSession()
        DialogManager.getInstance().OnFinish()
        UserManager.getInstance().mUserMap!!.clear()
        resetSession()
        CallPermissionManager.getInstance().removeAllPermissionCall()
    }

    /**
     * Socket 0 gets a live signal only once the counter reaches 20, and the counter resets only
     * after such a send. Called once a second, that is one signal every 20 seconds. If socket 0 is
     * disconnected, the counter keeps climbing and it is sent on the first tick after
     * reconnecting. Exceptions are swallowed so a failing socket never escapes this call.
     */
    fun onTimer() {
        try {
            liveSignalSendCountForDTS_++
            var sendLiveSignalToDTS = false
            for (socket in socket_) {
                if (socket != null && socket.needSendLiveSignal() && socket.isConnected) {
                    if (socket.socketID() == 0) {
                        if (liveSignalSendCountForDTS_ < 20)
                            continue
                        sendLiveSignalToDTS = true
                    } else if (socket.socketID() == 1 && !isCSSConnectComplete_) {
                        continue
                    }
                    sendLiveSignal(socket.socketID())
                }
            }
            if (sendLiveSignalToDTS) {
                liveSignalSendCountForDTS_ = 0
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * Only a supremacy user grants requests, and only to a known, normal, non-VoIP requester. Type
     * 0 is CAM supremacy, 1 moderator, 2 presenter and 4 draw enable; other types are ignored.
     */
    fun doAcceptCall(cpi: CallPermissionItem?) {
        if (cpi == null) return
        if (!sessionInfo.isSupremacyUser) return
        val user = UserManager.getInstance().getUser(cpi.mlRequestID) ?: return
        if (user.isVoIPUser) return
        if (!user.isNormalUser) return

        if (cpi.mlType.toInt() == 0) {
            // Without share control, this client does not grant CAM supremacy to itself.
            if (!sessionInfo.enableShareControl(0L)) {
                if (cpi.mlRequestID == sessionInfo.myCode())
                    return
            }
            sendMediaControlSubCAMSupremacy(cpi.mlRequestID, sessionInfo.myCode(), 1, -1L)
        } else if (cpi.mlType.toInt() == 1) {
            if (sessionInfo.isModerator(cpi.mlRequestID))
                return
            sendUserSubAuthorityRequest(cpi.mlRequestID, 1)
        } else if (cpi.mlType.toInt() == 2) {
            if (sessionInfo.isPresenter(cpi.mlRequestID))
                return
            sendUserSubAuthorityRequest(cpi.mlRequestID, 2)
        } else if (cpi.mlType.toInt() == 4) {
            // Granting draw needs own share control, a requester without share control, and draw
            // not already enabled.
            if (!sessionInfo.enableShareControl(0L)) return
            if (sessionInfo.enableShareControl(cpi.mlRequestID)) return
            if (user.enableDraw()) return
            user.setEnableDraw(true)
            sendMessageSubSetDrawEnable(0L, cpi.mlRequestID, true)
        }
    }

    fun init(context: Context) {
        // The application context is kept so the singleton holds no activity.
        appContext_ = context.applicationContext
        UserManager.getInstance().displayUserVideoCount = 0
    }

    fun setActivity(activity: MainActivity?) {
        activity_ = activity
    }

    fun resetSession() {
        synchronized(UserManager.getInstance().mUserMap!!) {
            if (UserManager.getInstance().mUserMap != null) UserManager.getInstance().mUserMap!!.clear()
        }

        if (UserManager.getInstance().mNetStatusMonitorUser != null) UserManager.getInstance().mNetStatusMonitorUser!!.clear()
        UserManager.getInstance().mNetStatusMonitorUser = null
        UserManager.getInstance().displayUserVideoCount = 0
        synchronized(UserManager.getInstance()!!.getMapOnAirList()) {
            if (UserManager.getInstance().getMapOnAirList() != null) UserManager.getInstance().getMapOnAirList()!!.clear()
        }
        synchronized(UserManager.getInstance()!!.getMapOnAirListLayout()) {
            if (UserManager.getInstance().getMapOnAirListLayout() != null) UserManager.getInstance().getMapOnAirListLayout()!!.clear()
        }

        SharingManager.getInstance().initOpenContent()
        val myInfo = sessionInfo.myInfo
        myInfo?.clearInfo()
        sessionInfo.moderator = 0
        sessionInfo.presenter = 0
        sessionInfo.isMPSReady = false
        postMessage(80, false)
    }

    /**
     * The session-wide flag is stored even when myInfo is null. A user with share control is never
     * muted by mute-all. Message 42 is posted when the own raw mute changes, or when such a user
     * sees the global flag flip while its own state stays the same.
     */
    fun setMicMuteAll(micMuteAll: Boolean) {
        val oldMuteAll = sessionInfo.micMuteAll
        sessionInfo.micMuteAll = micMuteAll

        if (sessionInfo.myInfo == null) return

        val old = sessionInfo.myInfo!!.getMicMuteRaw()
        if (sessionInfo.enableShareControl(0L)) {
            sessionInfo.myInfo!!.setMicMuteAll(false)
        } else {
            sessionInfo.myInfo!!.setMicMuteAll(micMuteAll)
        }

        if (old != sessionInfo.myInfo!!.getMicMuteRaw() ||
                sessionInfo.enableShareControl(0L) && oldMuteAll != micMuteAll) {
            Logout.d(nameTag, "[MUTE DEBUG] mute state change : " + old + " -> " + sessionInfo.myInfo!!.getMicMuteRaw())
            Logout.d(nameTag, "[MUTE DEBUG] mute all state change : " + oldMuteAll + " -> " + sessionInfo.myInfo!!.getMicMuteAll())
            postMessage(42)
        }
    }

    fun setAudioOnly(audioOnly: Boolean) {
        sessionInfo.audioOnly = audioOnly
        if (null != mediaDelegate_) {
            mediaDelegate_!!.setAudioOnly(audioOnly)
        }

        if (null != sessionControlDelegate) {
            sessionControlDelegate!!.onChangeAudioOnlyMode(audioOnly)
        }
    }

    /// common user for dts, css
    fun sendMessageSubContentsDrawData(receiver: Long, viewNum: Byte, contentID: Long, fileID: Long, draw: TFDraw) {
        sendMessageSubContentsDrawDataToDTS(receiver, viewNum, contentID, fileID, draw)
        if (sessionInfo.isSupremacyUser) {
            sendMessageSubContentsDrawDataToCSS(contentID, fileID, draw)
        }
    }

    fun sendMessageSubContentsDrawClear(receiver: Long, viewNum: Byte, contentID: Long, fileID: Long) {
        sendMessageSubContentsDrawClearToDTS(receiver, viewNum)
        // A clear reaches CSS only when addressed to everyone (receiver 0).
        if (receiver == 0L)
            sendMessageSubContentsDrawClearToCSS(contentID, fileID)
    }

    fun eraseAllAnnotation() {
        if (!SharingManager.getInstance().useCSS) {
            return
        }

        val content = SharingManager.getInstance().getOpenContent(1)
        sendMessageSubContentsDrawClear(0L, 1, content.contentID, content.fileID)
    }

    fun sendLiveSignal(socketID: Int) {
        // The payload, a single zero byte, is written before MakePacketLength so the length covers
        // it.
        val p = createNewPacket(16)
        p.write(0.toByte())
        p.MakePacketLength()

        when (socketID) {
            0 -> send(p)
            1 -> sendToCSS(p)
        }
    }

    /**
     * This only sends a layout request; sessionInfo.videoLayout is not changed here. Examples:
     * layout 3 with direction 1 gives 4, and 4 with direction 1 gives 5, which becomes 101. From
     * 101, direction 1 gives 0 and any other direction gives 4. Layout 0 with direction -1 gives
     * 101.
     */
    fun changeVideoLayout(direction: Int) {
        if (sessionInfo.audioOnly)
            return
        if (!sessionInfo.enableShareControl(0L))
            return

        var newLayout: Int
        if (direction == 0) {
            // restore the layout saved before switching to 51
            newLayout = sessionInfo.videoLayoutBefore.toInt()
        } else if (direction == 51) {
            newLayout = 51
            sessionInfo.videoLayoutBefore = sessionInfo.videoLayout
        } else {
            // step through layouts 0..4, falling back to 101 when out of range
            if (sessionInfo.videoLayout == 101L) {
                newLayout = if (direction == 1) {
                    0
                } else {
                    4
                }
            } else {
                newLayout = (sessionInfo.videoLayout + direction).toInt()
                if (newLayout < 0 || newLayout > 4) {
                    newLayout = 101
                }
            }
        }
        Logout.d(nameTag, "[VRMODE] changeVideoLayout() = $newLayout")
        sendMediaControlSubSetLayout(sessionInfo.sessionCode, sessionInfo.myCode(), newLayout.toByte())
    }
}
