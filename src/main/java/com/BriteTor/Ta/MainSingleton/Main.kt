package com.BriteTor.Ta.MainSingleton

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Message
import android.util.Log
import com.BriteTor.Ta.ContentManager
import com.BriteTor.Ta.Extensions.getLifecycleScope
import com.BriteTor.Ta.Extensions.getNameTag
import com.BriteTor.Ta.Extensions.post
import com.BriteTor.Ta.MainActivity
import com.BriteTor.Ta.MediaCodec.EncodingInfo
import com.BriteTor.Ta.Models.AudioSocketType
import com.BriteTor.Ta.MsgParam
import com.BriteTor.Ta.Network.PacketPool
import com.BriteTor.Ta.R
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.Utils.ManagedByteBuffer
import com.BriteTor.Ta.socket.TSocket
import java.util.HashMap
import java.util.Timer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * A process-wide holder for the app context, delegates, sockets, session state and connection
 * status.
 */
object Main {
    private var appContext_: Context? = null
    private var activity_: MainActivity? = null

    fun getAppContext(): Context? {
        return appContext_
    }

    fun getActivity(): MainActivity? {
        return activity_
    }

    /**
     * Throws NullPointerException if no application context has been set.
     */
    fun getString(resId: Int): String {
        return appContext_!!.getString(resId)
    }

    fun getString(resId: Int, vararg args: Any?): String {
        return appContext_!!.getString(resId, *args)
    }

    val resources: Resources
        get() = appContext_!!.resources

    interface TFXSessionCtrlDelegate {
        fun onChangeAudioOnlyMode(bOn: Boolean)
        fun onNeedUpdateViewLayout()
        fun onChangeAuthority(newPresent: Long, newModerator: Long, newSupremacyUser: Long)
        fun onChangeFreeAuthority(isFreeAuthority: Boolean)
        fun shouldReceiveCAMStartRequestBusy(ucode: Long)
    }

    interface TFXSessionCtrlMediaProcDelegate {
        fun enableStream(bVideo: Boolean, bAudio: Boolean)
        fun procMediaAudioFromMPS(p: TPacket?)
        fun procMediaVideoFromMPS(p: TPacket?)
        fun procStreamAudio(p: TPacket?)
        fun changeAudioTransferNetwork(isUDP: Boolean)
        fun setAudioOnly(bOn: Boolean)
        fun setEncodingInfo(eInfo: EncodingInfo?)
        fun setMACAudioVolume(volume: Float)
        fun startMACAudioStream(sound: Byte, samplingRate: Int, codec: Byte, channel: Byte)
        fun stopMACAudioStream()
        fun readFrameCountAndReset(): Int
        val vrxJitter: Float
        fun setOriginalVideoSize(width: Int, height: Int)
        fun shouldReceiveNoUserVoicePlayback(shouldPlaying: Boolean)
    }

    private var sessionControlDelegate: TFXSessionCtrlDelegate? = null
    private var mediaDelegate_: TFXSessionCtrlMediaProcDelegate? = null
    val sessionInfo: SessionInfo = SessionInfo()
    val launcherParam: LauncherParameter = LauncherParameter()
    val packetPool: PacketPool = PacketPool()

    var mUDPAudioLiveCheckRecvCount = 0
    var mUDPAudioLiveCheckSendCount = 0
    var mUDPAudioLiveCheckTimer: Timer? = null

    fun setDelegate(delegate: TFXSessionCtrlDelegate?) {
        sessionControlDelegate = delegate
    }

    fun getMediaDelegate(): TFXSessionCtrlMediaProcDelegate? {
        return mediaDelegate_
    }

    fun setMediaDelegate(delegate: TFXSessionCtrlMediaProcDelegate?) {
        mediaDelegate_ = delegate
    }

    fun setLauncherParam(confInfo: HashMap<String, String>) {
        launcherParam.set(confInfo)
    }

    private var handler: Handler? = null
    @Synchronized
    fun setHandler(handler: Handler?) {
        Main.handler = handler
    }

    fun postMessage(what: Int, obj: Any?) {
        val msg = Message()
        msg.what = what
        msg.obj = obj
        // With no handler set, the message is dropped.
        handler?.sendMessage(msg)
    }

    fun postMessage(what: Int, wParam: Int, lParam: Int) {
        val msg = Message()
        msg.what = what
        msg.obj = MsgParam(wParam, lParam)
        handler?.sendMessage(msg)
    }

    fun postMessage(what: Int, nParam: Int) {
        val msg = Message()
        msg.what = what
        msg.obj = nParam
        handler?.sendMessage(msg)
    }

    fun postMessage(what: Int) {
        handler?.sendEmptyMessage(what)
    }

    // SOCKET ---------------------------------------------------------------------------
    private const val DTS_SOCKET_ID: Int = 0
    private const val CSS_SOCKET_ID: Int = 1
    private const val AUDIO_SOCKET_ID: Int = 2
    private const val MAX_SOCKET: Int = 3
    /**
     * Indexed by the *_SOCKET_ID constants; a slot stays null until a socket is placed there.
     */
    private val socket_ =
        arrayOfNulls<TSocket>(MAX_SOCKET) // 0 : DTS, 1 : CSS, 2 : SendAudio socket

    val socket: Array<TSocket?>
        get() = socket_

    fun createNewPacket(bCmd: Byte): TPacket {
        // Taken from packetPool rather than allocated, unlike createNewUDPPacket.
        return packetPool.borrowMediaPacket(bCmd)
    }

    fun createNewUDPPacket(bCmd: Byte): TPacket {
        // Sized to sessionInfo.packetMTU and allocated fresh on each call.
        val newUDPPacket: TPacket = TPacket(sessionInfo.packetMTU)
        newUDPPacket.MakeHeader(bCmd)
        return newUDPPacket
    }

    private var usingAudioSocketType_: AudioSocketType? = null

    internal fun setUsingAudioSocketType(socketType: AudioSocketType?) {
        // Returns early on an unchanged type, so the media delegate hears only real changes.
        if (usingAudioSocketType_ == socketType) {
            return
        }
        usingAudioSocketType_ = socketType
        // The delegate gets true only for Udp; None and null both report false.
        mediaDelegate_?.changeAudioTransferNetwork(usingAudioSocketType_ === AudioSocketType.Udp)
    }

    fun sendTo(socketID: Int, p: TPacket) {
        // send buffer
        if (socketID >= MAX_SOCKET) {
            return
        }
        val s = socket_[socketID] ?: return
        s.send(p.GetBuffer())
    }

    fun send(p: TPacket) {
        // With any audio socket type except None, including null, priority-1 commands go to the
        // audio socket and all others go to DTS. If the audio slot is empty, sendTo drops the
        // packet.
        if (usingAudioSocketType_ != AudioSocketType.None) {
            val bCmd: Byte = p.GetCommand()
            val priority: Int = TSocket.getCommandPriority(bCmd, p.GetSubCommand())
            if (priority == 1) {
                sendTo(AUDIO_SOCKET_ID, p)
            } else if (bCmd == 8.toByte()) {
                sendTo(DTS_SOCKET_ID, p)
            } else {
                sendTo(DTS_SOCKET_ID, p)
            }
        } else {
            sendTo(DTS_SOCKET_ID, p)
        }
    }

    /**
     * A capacity of 300; the same queue is passed to both the DTS and the CSS connection.
     */
    var m_QueueRecv: BlockingQueue<ManagedByteBuffer> =
        ArrayBlockingQueue<ManagedByteBuffer>(300)

    /**
     * packet 수신 - listener
     */
    private val packetProcessListener: TSocket.PacketProcessListener =
        TSocket.PacketProcessListener { buf ->
            val p: TPacket = TPacket(buf)
            // Reading starts at offset 4 of the received buffer.
            p.SetReadIndex(4.toShort())
            p.SetPacketLength2WriteIndex()
            // Dispatches on the command byte. Commands 13 and 14 and any unknown command are
            // dropped. The negative values are the CSS commands and must be compared as bytes.
            try {
                val b: Byte = p.GetCommand()
                if (b == 11.toByte()) {
                    mediaDelegate_?.procMediaAudioFromMPS(p)
                } else if (b == 10.toByte()) {
                    mediaDelegate_?.procMediaVideoFromMPS(p)
                } else if (b == 50.toByte()) {
                    mediaDelegate_?.procStreamAudio(p)
                } else if (b == 13.toByte()) {
                    // ignored
                } else if (b == 7.toByte()) {
                    procMediaControl(p)
                } else if (b == 6.toByte()) {
                    procMessage(p)
                } else if (b == 5.toByte()) {
                    ProcControl(p)
                } else if (b == 3.toByte()) {
                    procUser(p)
                } else if (b == 1.toByte()) {
                    procInitDTS(p)
                } else if (b == 15.toByte()) {
                    procSystem(p)
                } else if (b == 14.toByte()) {
                    // ignored
                } else if (b == 12.toByte()) {
                    procMediaUserVolumeData(p)
                } else if (b == 25.toByte()) {
                    procStreamCtrl(p)
                } else if (b == 52.toByte()) {
                    // Counts received UDP audio live-check packets; mUDPAudioLiveCheckSendCount is
                    // the sending-side counterpart.
                    Main.mUDPAudioLiveCheckRecvCount++
                } else if (b == (-56).toByte()) { // css
                    procInitCSS(p)
                } else if (b == (-54).toByte()) { // css
                    procContentList(p)
                } else if (b == (-55).toByte()) { // css
                    procContentControl(p)
                }
            } catch (ie: InterruptedException) {
                throw ie
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    // //////////////////////////////////////////////////////////////////
    // /CONFERENCE SERVER
    fun tryReconnectWithServerInto(mSocketID: Int) {
        // Runs on the IO dispatcher. Any id other than CSS reconnects DTS.
        activity_.getLifecycleScope.post(Dispatchers.IO) {
            if (mSocketID == Main.CSS_SOCKET_ID) {
                connectToCSS()
            } else {
                connectToDTS()
            }
        }
    }

    /* ********************************************************
	 *  DTS connect.
	 ******************************************************** */
    fun doConferenceConnect() {
        Logout.i(
            getNameTag(this),
            ("Connect conference - session : " + launcherParam.sessionID()
                    + " " + launcherParam.sessionName()
                    + " / dts : " + launcherParam.dtsIP() + ":" + launcherParam.dtsPort())
        )

        // check whether delete document or not
        SharingManager.getInstance().cleanUnUseShareDocument(appContext_)

        sessionInfo.sessionName = launcherParam.sessionName()
        sessionInfo.sessionPassword = launcherParam.sessionPassword()

        if ("tommsOnPremiseTomsk".compareTo("develop", ignoreCase = true) == 0) {
            sessionInfo.videoType = 4
        } else {
            sessionInfo.videoType = 4
        }
        sessionInfo.audioType = 1

        // The status is set before connecting so that a close or failure during this first attempt
        // is handled as DTS connecting.
        this.connectStatus_ = Main.CONNECT_STATUS_DTS_CONNECTING
        this.connectToDTS(launcherParam.dtsIP(), launcherParam.dtsPort())
    }

    fun tryDisconnect() {
        disconnectSession()

        resetSession()

        postMessage(52)
    }

    fun tryReconnect() {
        disconnectSession()

        resetSession()

        postMessage(52)

        // Only DTS is reconnected here, using the launcher parameters.
        connectToDTS()
    }

    fun tryReconnect(socketID: Int, waitSeconds: Float) {
        // The status becomes DTS_RECONNECTING even for a CSS retry, so a failure during this wait
        // takes the ids_app_0102 branch of tryRecoveryConnection.
        connectStatus_ = Main.CONNECT_STATUS_DTS_RECONNECTING

        postMessage(
            51,
            HashMap<String, Any>().apply {
                this["show"] = true
                this["message"] = getString(R.string.ids_app_0103)
            }
        )

        activity_.getLifecycleScope.post(Dispatchers.IO) {
            // wait before reconnecting the socket
            delay((waitSeconds * 1000).toLong())
            if (socketID == Main.CSS_SOCKET_ID) {
                connectToCSS()
            } else {
                connectToDTS()
            }
        }
    }

    /**
     * Picks the prompt from connectStatus_. First attempts post 50 with ids_app_0100 and a 5 s
     * wait. CONNECTED posts 54 with a 15 s wait. Either reconnecting state posts 50 with
     * ids_app_0102 and a 5 s wait.
     */
    private fun tryRecoveryConnection(socketID: Int, err: Int) {
        postMessage(51, null)

        val status = connectStatus_
        val waitTime = 5.0f
        if (status < Main.CONNECT_STATUS_DTS_RECONNECTING) {
            // Any socket id other than DTS reports the CSS address and port.
            val ip = if (socketID == Main.DTS_SOCKET_ID) launcherParam.dtsIP() else launcherParam.cssIP()
            val message = getString(
                R.string.ids_app_0100,
                ip,
                if (socketID == Main.DTS_SOCKET_ID) launcherParam.dtsPort() else launcherParam.cssPort()
            )
            postMessage(
                50,
                HashMap<String, Any>().apply {
                    this["display_message"] = message
                    this["socketID"] = socketID
                    this["wait_time"] = waitTime
                }
            )
        } else if (status != Main.CONNECT_STATUS_DTS_RECONNECTING && status != Main.CONNECT_STATUS_CSS_RECONNECTING) {
            postMessage(
                54,
                HashMap<String, Any>().apply {
                    this["socketID"] = socketID
                    this["wait_time"] = 15.0f
                }
            )
        } else {
            val ip = if (socketID == Main.DTS_SOCKET_ID) launcherParam.dtsIP() else launcherParam.cssIP()
            val message = getString(
                R.string.ids_app_0102,
                ip,
                if (socketID == Main.DTS_SOCKET_ID) launcherParam.dtsPort() else launcherParam.cssPort()
            )
            postMessage(
                50,
                HashMap<String, Any>().apply {
                    this["display_message"] = message
                    this["socketID"] = socketID
                    this["wait_time"] = waitTime
                }
            )
        }
    }

    /* ********************************************************
	 * socket method - switch socket constant
	 */
    fun connectToDTS(szIP: String = launcherParam.dtsIP(), nPort: Int = launcherParam.dtsPort()): Boolean {
        // The old socket in the slot is disconnected before the new connect. Any exception goes to
        // onConnectFail, which starts recovery, and the method then returns false.
        try {
            disconnectSocket(Main.DTS_SOCKET_ID)
            return connectSocket(
                true,
                Main.DTS_SOCKET_ID,
                szIP,
                nPort,
                m_QueueRecv,
                handler
            )
        } catch (e: Exception) {
            e.printStackTrace()
            onConnectFail(Main.DTS_SOCKET_ID)
        }
        return false
    }

    private var isCSSConnectComplete_: Boolean = false
    fun connectToCSS(szIP: String = launcherParam.cssIP(), nPort: Int = launcherParam.cssPort()): Boolean {
        try {
            // Cleared before reconnecting, so sendToCSS drops packets until the flag is set again.
            isCSSConnectComplete_ = false
            disconnectSocket(Main.CSS_SOCKET_ID)

            // CONTENT :: prepare manager
            SharingManager.getInstance().getContentUploadManager().reset()

            // The content manager is created on the first CSS connect and reset on later ones. The
            // upload manager is reset on every connect.
            if (SharingManager.getInstance().getContentManager() == null) {
                SharingManager.getInstance().setContentManager(ContentManager())
            } else {
                SharingManager.getInstance().getContentManager().reset()
            }
            postMessage(22)

            return connectSocket(
                true,
                Main.CSS_SOCKET_ID,
                szIP,
                nPort,
                m_QueueRecv,
                handler
            )
        } catch (e: Exception) {
            onConnectFail(Main.CSS_SOCKET_ID)
        }
        return false
    }

    fun onConnectSuccess(socketID: Int) {
        // The audio socket id, and any other id, is ignored here.
        if (socketID != Main.DTS_SOCKET_ID && socketID != Main.CSS_SOCKET_ID) {
            return
        }
        if (socketID == Main.DTS_SOCKET_ID) {
            Log.d(
                getNameTag(this),
                "DTS connect success. [" + launcherParam.dtsIP() + "(" + socket_[socketID]!!.remoteIP() + "):" + launcherParam.dtsPort() + "]"
            )
            sessionInfo.dtsIP = launcherParam.dtsIP()
            sessionInfo.dtsPort = launcherParam.dtsPort()
            sessionInfo.sessionName = launcherParam.sessionName()
            sessionInfo.sessionPassword = launcherParam.sessionPassword()
            sendInitDTSSubRequestInfo()
        } else {
            Log.d(
                getNameTag(this),
                "CSS connect success. [" + launcherParam.cssIP() + "(" + socket_[socketID]!!.remoteIP() + "):" + launcherParam.cssPort() + "]"
            )
            sessionInfo.cssIP = launcherParam.cssIP()
            sessionInfo.cssPort = launcherParam.cssPort()
            sendInitCSSSubRequestInfo()
        }
    }

    fun onConnectFail(socketID: Int) {
        if (socketID != Main.DTS_SOCKET_ID && socketID != Main.CSS_SOCKET_ID) {
            return
        }
        tryRecoveryConnection(socketID, 0)
    }

    fun onConnectClosed(socketID: Int) {
        if (socketID != Main.DTS_SOCKET_ID && socketID != Main.CSS_SOCKET_ID) {
            return
        }

        if (socketID == Main.DTS_SOCKET_ID) {
            disconnectSocket(Main.DTS_SOCKET_ID)
        } else // (socketID == CSS_SOCKET_ID)
        {
            disconnectSocket(Main.CSS_SOCKET_ID)
            isCSSConnectComplete_ = false
        }

        // Keeps the CSS user code for the next CSS session, but only while myInfo is set.
        if (sessionInfo.myInfo != null) {
            sessionInfo.lastContentUserCode = sessionInfo.userCode4CSS
        }

        // After a server version check fault, closed sockets are not recovered.
        if (isServerVersionCheckFault_) {
            return
        }

        // DTS recovery runs only when connected or in a DTS connect phase; a close during INIT or
        // a CSS phase does not retry.
        if (socketID == Main.DTS_SOCKET_ID && (connectStatus_ == Main.CONNECT_STATUS_CONNECTED || connectStatus_ == Main.CONNECT_STATUS_DTS_RECONNECTING || connectStatus_ == Main.CONNECT_STATUS_DTS_CONNECTING)) {
            tryRecoveryConnection(
                socketID, 0
            )
        }
        if (socketID == Main.CSS_SOCKET_ID && (connectStatus_ == Main.CONNECT_STATUS_CONNECTED || connectStatus_ == Main.CONNECT_STATUS_CSS_RECONNECTING || connectStatus_ == Main.CONNECT_STATUS_CSS_CONNECTING)) {
            tryRecoveryConnection(
                socketID, 0
            )
        }
    }

    fun forceShutdownCSS() {
        if (socket_[Main.CSS_SOCKET_ID] == null) return
        (socket_[Main.CSS_SOCKET_ID] ?: return).shutdown()
    }

    fun forceShutdownDTS() {
        if (socket_[Main.DTS_SOCKET_ID] == null) return
        (socket_[Main.DTS_SOCKET_ID] ?: return).shutdown()
    }


    private var isServerVersionCheckFault_: Boolean = false
    /**
     * Packets are silently dropped until the CSS connection is complete. sendToInitCSS skips this
     * check, so it can be used before the flag is set.
     */
    fun sendToCSS(p: TPacket) {
        if (!isCSSConnectComplete_) {
            return
        }
        sendTo(Main.CSS_SOCKET_ID, p)
    }

    /**
     * Sends without checking isCSSConnectComplete_.
     */
    fun sendToInitCSS(p: TPacket) {
        sendTo(Main.CSS_SOCKET_ID, p)
    }

    fun sendToDTS(p: TPacket) {
        sendTo(Main.DTS_SOCKET_ID, p)
    }

    private var connectStatus_: Int =
        Main.CONNECT_STATUS_INIT // 1 : DTS connecting, 2 : CSS connecting, 5 : DTS + CSS
    private var liveSignalSendCountForDTS_: Int = 0

    /**
     * The numeric order of these values matters: tryRecoveryConnection treats any status below
     * CONNECT_STATUS_DTS_RECONNECTING (INIT, DTS connecting, CSS connecting) as a first connection
     * attempt.
     */
    private const val CONNECT_STATUS_INIT: Int = 0
    private const val CONNECT_STATUS_DTS_CONNECTING: Int = 1
    private const val CONNECT_STATUS_CSS_CONNECTING: Int = 2
    private const val CONNECT_STATUS_DTS_RECONNECTING: Int = 3
    private const val CONNECT_STATUS_CSS_RECONNECTING: Int = 4
    private const val CONNECT_STATUS_CONNECTED: Int = 5

    //liveSignal
    private const val SEND_LIVE_SIGNAL_PERIOD = 20
}
