/*
 * Main is one process-wide object that runs a conference session over up to three sockets: DTS,
 * CSS and a separate audio socket. Every received packet passes through packetProcessListener,
 * which routes it by command byte to handlers that read fields in wire order, update sessionInfo,
 * UserManager and SharingManager, call the two delegates, and post numbered messages to the
 * Handler for the UI. The handshake runs as a chain of requests and replies: DTS connect, DTS
 * info, session init, session ready, RSA session key, user init, own new-user, then CSS connect,
 * CSS info, optional CSS key, client init, session check and content list. connectStatus_,
 * isCSSConnectComplete_ and isServerVersionCheckFault_ are shared by these steps and decide when
 * CSS traffic may flow and whether a closed socket triggers recovery. Outgoing packets follow one
 * pattern: borrow a packet for a command, write the sub-command and fields, call MakePacketLength,
 * then send it through send, sendToCSS, sendToInitCSS or sendTo.
 */
package com.BriteTor.Ta.MainSingleton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.util.Size
import androidx.core.content.ContextCompat
import com.BriteTor.Ta.ByteBuffer
import com.BriteTor.Ta.CallPermissionItem
import com.BriteTor.Ta.ContentInfo
import com.BriteTor.Ta.ContentManager
import com.BriteTor.Ta.Converters.BitsByBYTE
import com.BriteTor.Ta.Converters.BitsByDWORD
import com.BriteTor.Ta.Converters.BitsByWORD
import com.BriteTor.Ta.Converters.ConvertInt
import com.BriteTor.Ta.Converters.ConvertString
import com.BriteTor.Ta.Crypto.RSACrypto
import com.BriteTor.Ta.Crypto.SeedXHelper
import com.BriteTor.Ta.Crypto.SeedXHelperCSS
import com.BriteTor.Ta.Extensions.getLifecycleScope
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.post
import com.BriteTor.Ta.Functions
import com.BriteTor.Ta.MainActivity
import com.BriteTor.Ta.MainChatItem
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol
import com.BriteTor.Ta.MediaCodec.EncodingInfo
import com.BriteTor.Ta.Models.AudioSocketType
import com.BriteTor.Ta.MsgParam
import com.BriteTor.Ta.Network.PacketPool
import com.BriteTor.Ta.R
import com.BriteTor.Ta.SYSTEMTIME
import com.BriteTor.Ta.ServerRecordingItem
import com.BriteTor.Ta.T
import com.BriteTor.Ta.TApplication
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TFDraw
import com.BriteTor.Ta.TFXPollData
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.TPreset
import com.BriteTor.Ta.TUser
import com.BriteTor.Ta.TVALayoutInfo
import com.BriteTor.Ta.Threading.UiBehaviour
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.Utils.ManagedByteBuffer
import com.BriteTor.Ta.socket.NIOUDPSocket
import com.BriteTor.Ta.socket.TCPSocket
import com.BriteTor.Ta.socket.TSocket
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.Timer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay


/**
 * Kotlin object, so a single instance holds all session state; the receive listener, UI calls,
 * timers and IO coroutines all read and write these fields, and only setHandler is synchronized.
 */
object Main {
    /**
     * Set by init to the application context; getString, getString with args and resources
     * dereference it with !!, so they throw NullPointerException when called before init.
     */
    internal var appContext_: Context? = null
    /**
     * Supplies the lifecycle scope for the IO jobs launched by tryReconnectWithServerInto,
     * tryReconnect(socketID, waitSeconds) and sendResponseResourceInfo.
     */
    private var activity_: MainActivity? = null

    fun getAppContext(): Context? {
        return appContext_
    }

    fun getActivity(): MainActivity? {
        return activity_
    }

    /**
     * Resolves through appContext_, so it only works after init(context) has run.
     */
    fun getString(resId: Int): String {
        return appContext_!!.getString(resId)
    }

    fun getString(resId: Int, vararg args: Any?): String {
        return appContext_!!.getString(resId, *args)
    }

    val resources: Resources
        get() = appContext_!!.resources

    /**
     * Session-level callbacks held in sessionControlDelegate; each caller in this object uses ?.
     * or a null check, so when no delegate is set the events are dropped.
     */
    interface TFXSessionCtrlDelegate {
        fun onChangeAudioOnlyMode(bOn: Boolean)
        fun onNeedUpdateViewLayout()
        fun onChangeAuthority(newPresent: Long, newModerator: Long, newSupremacyUser: Long)
        fun onChangeFreeAuthority(isFreeAuthority: Boolean)
        /**
         * Called by procMessageSubCAMStartRequestBusy with the user code read from the packet.
         */
        fun shouldReceiveCAMStartRequestBusy(ucode: Long)
    }


    /**
     * Receives authority, layout, audio-only and free-authority changes, and is also the gate for
     * forwarding no-voice-playback to mediaDelegate_ in procControlSubSetNoUserVoicePlayback.
     */
    private var sessionControlDelegate: TFXSessionCtrlDelegate? = null
    /**
     * Media handler: the listener passes it audio, video and stream-audio packets, and control
     * handlers start and stop streams through it; several call sites use !!, so it must be set
     * before those packets arrive.
     */
    private var mediaDelegate_: TFXSessionCtrlMediaProcDelegate? = null
    /**
     * The one mutable record of the current session; handlers fill it as packets arrive and
     * resetSession clears part of it, but keeps the myInfo object and only clears its fields.
     */
    val sessionInfo: SessionInfo = SessionInfo()
    /**
     * Launch parameters (addresses, ports, session and user identifiers, password) copied in by
     * setLauncherParam and read while connecting and while building the init packets.
     */
    val launcherParam: LauncherParameter = LauncherParameter()
    /**
     * createNewPacket borrows from this pool; sendUDPConnect is the one sender here that hands its
     * packet back after sending.
     */
    val packetPool: PacketPool = PacketPool()

    /**
     * Incremented by the listener whenever command 52 arrives, and zeroed together with the send
     * count by doUDPAudioLiveCheck.
     */
    var mUDPAudioLiveCheckRecvCount = 0
    var mUDPAudioLiveCheckSendCount = 0
    /**
     * Timer for UDPAudioLiveCheckTask; replaced on each doUDPAudioLiveCheck and cancelled when the
     * audio slot is closed through disconnectSocket.
     */
    var mUDPAudioLiveCheckTimer: Timer? = null

    fun setDelegate(delegate: TFXSessionCtrlDelegate?) {
        sessionControlDelegate = delegate
    }

    @JvmStatic
    fun getInstance(): Main = this

    fun getMediaDelegate(): TFXSessionCtrlMediaProcDelegate? {
        return mediaDelegate_
    }

    fun setMediaDelegate(delegate: TFXSessionCtrlMediaProcDelegate?) {
        mediaDelegate_ = delegate
    }

    /**
     * Copies the map into launcherParam; doConferenceConnect and the connect defaults read the
     * server addresses and session fields from there, so this has to run first.
     */
    fun setLauncherParam(confInfo: HashMap<String, String>) {
        launcherParam.set(confInfo)
    }

    /**
     * Target of every postMessage; while it is null, every posted message is silently discarded.
     */
    private var handler: Handler? = null
    @Synchronized
    fun setHandler(handler: Handler?) {
        // Only this setter is synchronized; postMessage reads the field without a lock.
        Main.handler = handler
    }

    fun postMessage(what: Int, obj: Any?) {
        // A new Message each time; the meaning of `what` and the type of obj are agreed with the
        // Handler's owner, not checked here.
        val msg = Message()
        msg.what = what
        msg.obj = obj
        handler?.sendMessage(msg)
    }

    fun postMessage(what: Int, wParam: Int, lParam: Int) {
        val msg = Message()
        msg.what = what
        // Two ints travel together as one MsgParam in obj; arg1 and arg2 stay unset.
        msg.obj = MsgParam(wParam, lParam)
        handler?.sendMessage(msg)
    }

    fun postMessage(what: Int, nParam: Int) {
        val msg = Message()
        msg.what = what
        // The int is boxed into obj rather than arg1, so the receiver must read msg.obj.
        msg.obj = nParam
        handler?.sendMessage(msg)
    }

    fun postMessage(what: Int) {
        // Sends an empty message, so receivers see a null obj.
        handler?.sendEmptyMessage(what)
    }

    // SOCKET ---------------------------------------------------------------------------
    private const val DTS_SOCKET_ID: Int = 0
    /**
     * Socket slot indices into socket_; any id at or above MAX_SOCKET is rejected by sendTo,
     * disconnectSocket and both connectSocket overloads.
     */
    private const val CSS_SOCKET_ID: Int = 1
    internal const val AUDIO_SOCKET_ID: Int = 2
    private const val MAX_SOCKET: Int = 3
    /**
     * Each slot is null until connectSocket fills it and returns to null after disconnectSocket;
     * forceShutdown calls leave the slot filled.
     */
    private val socket_ =
        arrayOfNulls<TSocket>(MAX_SOCKET) // 0 : DTS, 1 : CSS, 2 : SendAudio socket

    /**
     * Exposes the live array itself, so callers can see and replace slots directly.
     */
    val socket: Array<TSocket?>
        get() = socket_

    fun createNewPacket(bCmd: Byte): TPacket {
        // Every sender in this object starts here, writes the sub-command and fields, and must
        // call MakePacketLength before sending.
        return packetPool.borrowMediaPacket(bCmd)
    }

    fun createNewUDPPacket(bCmd: Byte): TPacket {
        // Not pooled: a fresh packet sized to sessionInfo.packetMTU with its header made for bCmd.
        val newUDPPacket: TPacket = TPacket(sessionInfo.packetMTU)
        newUDPPacket.MakeHeader(bCmd)
        return newUDPPacket
    }

    /**
     * Null until first set; send() compares it against None, and null counts as not None, so
     * priority-1 packets go to the audio slot (and are dropped by sendTo while that slot is
     * empty).
     */
    private var usingAudioSocketType_: AudioSocketType? = null

    internal fun setUsingAudioSocketType(socketType: AudioSocketType?) {
        // Repeated values are ignored, so the delegate hears only real changes.
        if (usingAudioSocketType_ == socketType) {
            return
        }
        usingAudioSocketType_ = socketType
        // Tells the media side whether audio now goes over UDP; Tcp and None both report false.
        mediaDelegate_?.changeAudioTransferNetwork(usingAudioSocketType_ === AudioSocketType.Udp)
    }

    fun sendTo(socketID: Int, p: TPacket) {
        // send buffer
        if (socketID >= MAX_SOCKET) {
            // Out-of-range ids and empty slots drop the packet without error; the socket receives
            // the packet's backing buffer from GetBuffer.
            return
        }
        val s = socket_[socketID] ?: return
        s.send(p.GetBuffer())
    }

    /**
     * Routing: while an audio socket type other than None is set, packets whose command priority
     * is 1 go to the audio slot; every other packet, including command 8, goes to DTS. Example:
     * priority 1 with type None goes to DTS.
     */
    fun send(p: TPacket) {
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
     * One receive queue of capacity 300 shared by every socket created in this object.
     */
    var m_QueueRecv: BlockingQueue<ManagedByteBuffer> =
        ArrayBlockingQueue<ManagedByteBuffer>(300)

    /**
     * packet 수신 - listener
     */
    private val packetProcessListener: TSocket.PacketProcessListener =
        TSocket.PacketProcessListener { buf ->
            val p: TPacket = TPacket(buf)
            // Handlers read from offset 4 onward, so GetCommand and the first readByte in each
            // handler read the command and sub-command; the write index is then aligned with the
            // packet length before any field is read.
            p.SetReadIndex(4.toShort())
            p.SetPacketLength2WriteIndex()
            try {
                // Each command byte selects one handler; 13 and 14 are accepted but ignored, and
                // any unlisted command is dropped without error.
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
                    // Command 52 only counts a reply for the UDP audio liveness check; no field is
                    // read.
                    Main.mUDPAudioLiveCheckRecvCount++
                } else if (b == (-56).toByte()) { // css
                    // Negative command values here are the CSS commands; the CSS senders create
                    // their packets with the same negative bytes.
                    procInitCSS(p)
                } else if (b == (-54).toByte()) { // css
                    procContentList(p)
                } else if (b == (-55).toByte()) { // css
                    procContentControl(p)
                }
            } catch (ie: InterruptedException) {
                // InterruptedException is rethrown so the receiving thread can stop; every other
                // exception from a handler is only printed, so one malformed packet never stops
                // the listener.
                throw ie
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    // //////////////////////////////////////////////////////////////////
    // /CONFERENCE SERVER
    fun tryReconnectWithServerInto(mSocketID: Int) {
        // Connects on Dispatchers.IO in the activity's lifecycle scope; any id other than CSS
        // reconnects DTS, and both use the launcherParam address defaults.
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
        // Entry point of a session: copies the session name and password, sets the media types,
        // marks the DTS connecting phase and opens the DTS socket, after which onConnectSuccess
        // drives the handshake.
        Logout.i(
            nameTag,
            ("Connect conference - session : " + launcherParam.sessionID()
                    + " " + launcherParam.sessionName()
                    + " / dts : " + launcherParam.dtsIP() + ":" + launcherParam.dtsPort())
        )

        // check whether delete document or not
        SharingManager.getInstance().cleanUnUseShareDocument(appContext_)

        sessionInfo.sessionName = launcherParam.sessionName()
        sessionInfo.sessionPassword = launcherParam.sessionPassword()

        if ("tommsOnPremiseTomsk".compareTo("develop", ignoreCase = true) == 0) {
            // videoType ends as 4 on both branches and audioType as 1; both are written into the
            // user-init packet by sendUserSubInit.
            sessionInfo.videoType = 4
        } else {
            sessionInfo.videoType = 4
        }
        sessionInfo.audioType = 1

        // onRegisterSuccess later reads this phase to choose CSS_CONNECTING rather than
        // CSS_RECONNECTING, and onConnectClosed uses it to decide on recovery.
        this.connectStatus_ = Main.CONNECT_STATUS_DTS_CONNECTING
        // Clears an earlier version mismatch, which would otherwise stop onConnectClosed from
        // starting recovery.
        isServerVersionCheckFault_ = false
        this.connectToDTS(launcherParam.dtsIP(), launcherParam.dtsPort())
    }

    fun tryDisconnect() {
        // Order: sockets are closed before the user maps and session flags are cleared, and
        // message 52 is posted last; connectStatus_ keeps its value.
        disconnectSession()

        resetSession()

        postMessage(52)
    }

    fun tryReconnect() {
        // Same teardown as tryDisconnect, then reconnects DTS synchronously on the caller's thread
        // with launcherParam defaults; connectStatus_ is not touched here.
        disconnectSession()

        resetSession()

        postMessage(52)

        connectToDTS()
    }

    fun tryReconnect(socketID: Int, waitSeconds: Float) {
        // Marks DTS reconnecting even when socketID is CSS, then posts 51 with show=true and the
        // reconnect text before waiting.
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
     * Picks the notice by connectStatus_: phases 0 to 2 post 50 with the ids_app_0100 text and a 5
     * s wait; CONNECTED (5) posts 54 with a 15 s wait and no text; phases 3 and 4 post 50 with
     * ids_app_0102. The map keys socketID and wait_time match the parameters of
     * tryReconnect(socketID, waitSeconds).
     */
    private fun tryRecoveryConnection(socketID: Int, err: Int) {
        // Message 51 with a null obj goes out first, before the phase-specific message.
        postMessage(51, null)

        val status = connectStatus_
        val waitTime = 5.0f
        if (status < Main.CONNECT_STATUS_DTS_RECONNECTING) {
            // DTS takes the DTS address and port from launcherParam; every other id uses the CSS
            // values.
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
        // Closes any existing DTS socket first and returns the new socket's connect result; an
        // exception is printed, reported to onConnectFail (which starts recovery), and false is
        // returned.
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

    /**
     * True only after procInitCSSSubSessionCheckResult reads a true result; it gates sendToCSS and
     * the CSS live signal, and each connect, close or session teardown clears it.
     */
    private var isCSSConnectComplete_: Boolean = false
    /**
     * Clears completion, closes the old CSS socket and resets the content upload and content
     * managers (creating the manager if missing) before connecting, so content state from an
     * earlier CSS link is dropped; message 22 tells the UI.
     */
    fun connectToCSS(szIP: String = launcherParam.cssIP(), nPort: Int = launcherParam.cssPort()): Boolean {
        try {
            isCSSConnectComplete_ = false
            disconnectSocket(Main.CSS_SOCKET_ID)

            // CONTENT :: prepare manager
            SharingManager.getInstance().getContentUploadManager().reset()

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
            // Unlike connectToDTS, the exception is not printed; recovery starts through
            // onConnectFail and false is returned.
            onConnectFail(Main.CSS_SOCKET_ID)
        }
        return false
    }

    fun onConnectSuccess(socketID: Int) {
        // Reports for the audio slot or any other id are ignored.
        if (socketID != Main.DTS_SOCKET_ID && socketID != Main.CSS_SOCKET_ID) {
            return
        }
        if (socketID == Main.DTS_SOCKET_ID) {
            // The log dereferences the slot with !!, so this expects the socket that just
            // connected to still be in socket_.
            Log.d(
                nameTag,
                "DTS connect success. [" + launcherParam.dtsIP() + "(" + socket_[socketID]!!.remoteIP() + "):" + launcherParam.dtsPort() + "]"
            )
            sessionInfo.dtsIP = launcherParam.dtsIP()
            sessionInfo.dtsPort = launcherParam.dtsPort()
            sessionInfo.sessionName = launcherParam.sessionName()
            sessionInfo.sessionPassword = launcherParam.sessionPassword()
            // The DTS information request is the first handshake packet; its reply is handled by
            // procInitDTSSubResponseInfo.
            sendInitDTSSubRequestInfo()
        } else {
            Log.d(
                nameTag,
                "CSS connect success. [" + launcherParam.cssIP() + "(" + socket_[socketID]!!.remoteIP() + "):" + launcherParam.cssPort() + "]"
            )
            sessionInfo.cssIP = launcherParam.cssIP()
            sessionInfo.cssPort = launcherParam.cssPort()
            // For CSS the handshake starts with the CSS information request, answered in
            // procInitCSSSubResponseInfo.
            sendInitCSSSubRequestInfo()
        }
    }

    fun onConnectFail(socketID: Int) {
        if (socketID != Main.DTS_SOCKET_ID && socketID != Main.CSS_SOCKET_ID) {
            return
        }
        // Failures on DTS or CSS lead to tryRecoveryConnection; the second argument is 0 at every
        // call site here.
        tryRecoveryConnection(socketID, 0)
    }

    /**
     * Runs when a socket closes: empties the slot, and for CSS also clears completion so sendToCSS
     * stops sending.
     */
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

        // Keeps the CSS user code so the next sendInitCSSSubClientInit sends it once as the
        // previous code.
        if (sessionInfo.myInfo != null) {
            sessionInfo.lastContentUserCode = sessionInfo.userCode4CSS
        }

        // After a server version mismatch the client does not try to reconnect.
        if (isServerVersionCheckFault_) {
            return
        }

        // Recovery runs only when the closed socket belongs to the current phase: DTS in
        // CONNECTED, DTS_CONNECTING or DTS_RECONNECTING; CSS in CONNECTED, CSS_CONNECTING or
        // CSS_RECONNECTING. Example: CSS closing during DTS_CONNECTING (1) does nothing more.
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

    /**
     * Calls shutdown on the live CSS socket but keeps it in its slot, unlike disconnectSocket,
     * which disconnects and empties the slot.
     */
    fun forceShutdownCSS() {
        if (socket_[Main.CSS_SOCKET_ID] == null) return
        (socket_[Main.CSS_SOCKET_ID] ?: return).shutdown()
    }

    /**
     * Same as forceShutdownCSS for the DTS slot.
     */
    fun forceShutdownDTS() {
        if (socket_[Main.DTS_SOCKET_ID] == null) return
        (socket_[Main.DTS_SOCKET_ID] ?: return).shutdown()
    }


    /**
     * Set when the DTS or CSS reply reports a version other than the expected one; it blocks
     * recovery in onConnectClosed until doConferenceConnect clears it.
     */
    private var isServerVersionCheckFault_: Boolean = false
    fun sendToCSS(p: TPacket) {
        // Drops packets until the CSS session check succeeds; the handshake packets themselves go
        // through sendToInitCSS instead.
        if (!isCSSConnectComplete_) {
            return
        }
        sendTo(Main.CSS_SOCKET_ID, p)
    }

    fun sendToInitCSS(p: TPacket) {
        // Skips the completion check so the handshake packets can reach CSS before the session
        // check has passed.
        sendTo(Main.CSS_SOCKET_ID, p)
    }

    fun sendToDTS(p: TPacket) {
        // Writes straight to the DTS slot, skipping the priority routing done by send.
        sendTo(Main.DTS_SOCKET_ID, p)
    }

    /**
     * Phases run 0 to 5 through the constants below; the trailing note lists only 1, 2 and 5, and
     * the reconnecting phases are 3 and 4.
     */
    private var connectStatus_: Int =
        Main.CONNECT_STATUS_INIT // 1 : DTS connecting, 2 : CSS connecting, 5 : DTS + CSS
    /**
     * Counts onTimer calls since the last DTS live signal; compared with SEND_LIVE_SIGNAL_PERIOD
     * (20).
     */
    private var liveSignalSendCountForDTS_: Int = 0

    private const val CONNECT_STATUS_INIT: Int = 0
    private const val CONNECT_STATUS_DTS_CONNECTING: Int = 1
    private const val CONNECT_STATUS_CSS_CONNECTING: Int = 2
    private const val CONNECT_STATUS_DTS_RECONNECTING: Int = 3
    private const val CONNECT_STATUS_CSS_RECONNECTING: Int = 4
    private const val CONNECT_STATUS_CONNECTED: Int = 5

    //liveSignal
    private const val SEND_LIVE_SIGNAL_PERIOD = 20


    // delegate for actvity view







    interface TFXSessionCtrlMediaProcDelegate {
        /**
         * Media-side delegate: the listener passes it packets for commands 11, 10 and 50, and
         * control handlers use it to switch streams, MAC audio, audio-only mode and UDP use;
         * procReceiverReport reads getVrxJitter from it.
         */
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


    fun disconnectSocket(socketID: Int) {
        // Ids at or above MAX_SOCKET do nothing; an empty slot is also a no-op apart from the
        // timer handling below.
        if (socketID >= MAX_SOCKET)
            return

        // Closing the audio slot also stops the UDP liveness timer, so no check task keeps running
        // without that socket.
        if (socketID == AUDIO_SOCKET_ID) {
            if (mUDPAudioLiveCheckTimer != null) {
                mUDPAudioLiveCheckTimer!!.cancel()
            }
            mUDPAudioLiveCheckTimer = null
        }
        val socket = socket_[socketID]

        if (socket != null) {
            // Disconnects and then empties the slot, so later sendTo calls for this id drop their
            // packets.
            socket.disconnect()
            socket_[socketID] = null
        }
    }

    /**
     * Replaces the slot without closing the old socket, so callers must call disconnectSocket
     * first (connectToDTS and connectToCSS do). TCP creates a TCPSocket, otherwise an NIOUDPSocket
     * that also gets the app context; the result is the socket's connect return value.
     */
    fun connectSocket(isTCP: Boolean, socketID: Int, host: String, port: Int, recvQueue: BlockingQueue<ManagedByteBuffer>, handler: Handler?): Boolean {
        if (socketID >= MAX_SOCKET)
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
     * Listener-based variant used for the audio socket; unlike the Handler overload it closes and
     * clears any socket already in the slot itself.
     */
    fun connectSocket(isTCP: Boolean, socketID: Int, host: String, port: Int, recvQueue: BlockingQueue<ManagedByteBuffer>, listener: TSocket.ConnectionListener): Boolean {
        if (socketID >= MAX_SOCKET)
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
        // The host comes from the DTS socket's remote IP, so DTS must be connected here, or the !!
        // throws; the listener carries the user code, socket key and transport chosen by the
        // server's request.
        disconnectSocket(AUDIO_SOCKET_ID)
        val listener = AudioSocketConnectListener(userCode, socketKey, isTCP)
        // the audio socket connects to the same host as socket 0
        return connectSocket(isTCP, AUDIO_SOCKET_ID, socket_[DTS_SOCKET_ID]!!.remoteIP(), port, m_QueueRecv, listener)
    }

    /**
     * Restarts the liveness check: the old timer is cancelled, both counters are zeroed, and a new
     * Timer runs UDPAudioLiveCheckTask every 1000 ms after a first 1000 ms delay; a fresh Timer is
     * needed because a cancelled java.util.Timer cannot be scheduled again.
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
        // Skips the local user, so the own TUser is kept only as sessionInfo.myInfo and is not
        // added to the user list here.
        if (sessionInfo.userCode == user.code())
            return
        UserManager.getInstance().addUser(user)
        postMessage(18)
    }

    /**
     * Runs when the server echoes the local user as new: stores myInfo, marks MPS ready and sends
     * the media info; with CSS in use it moves to CSS_CONNECTING after a first connect or
     * CSS_RECONNECTING otherwise and opens CSS; without CSS the session is CONNECTED at once.
     */
    private fun onRegisterSuccess(user: TUser) {
        Log.d(nameTag, "Register Success My ID " + sessionInfo.userID)
        sessionInfo.myInfo = user
        sessionInfo.isMPSReady = true
        sendUserSubMediaInfoAndMulticastGroup()

        if (SharingManager.getInstance().useCSS) {
            connectStatus_ = if (connectStatus_ == CONNECT_STATUS_DTS_CONNECTING) {
                CONNECT_STATUS_CSS_CONNECTING
            } else {
                CONNECT_STATUS_CSS_RECONNECTING
            }
            connectToCSS()
        } else {
            connectStatus_ = CONNECT_STATUS_CONNECTED
            postMessage(51, null)
        }
    }

    private fun onDisconnectUser(userCode: Long) {
        // Unknown user codes are ignored; a known user is removed from the user list and the
        // on-air map and message 18 is posted.
        val user = UserManager.getInstance().getUser(userCode) ?: return
        UserManager.getInstance().removeUser(user)
        postMessage(18)
        UserManager.getInstance().removeOnAirMap(user.code())

        if (sessionInfo.fileSender == user.code()) {
            sessionInfo.fileSender = 0
        }
        var isMPStopped = false
        var isCAMShare = false

        // When the moderator leaves, the local client asks for moderator authority (1) for itself,
        // unless free authority is on or canProcessAuth(0) refuses.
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

        // If the leaving user ran MAC or screen sharing, the UI gets message 43 with start from
        // the displayed-video count and noVideo from the on-air count, the layout is refreshed,
        // and MAC audio is stopped even when only screen sharing ended.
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

        // When the last network-status monitor leaves, status 0 is sent so the server stops
        // reporting.
        if (UserManager.getInstance().mNetStatusMonitorUser == null || UserManager.getInstance().mNetStatusMonitorUser!!.size == 0) {

            sendSystemSubNetStatus(0)
        }

        // Message 26 carries whether any pending call permission from this user was removed.
        val remove = CallPermissionManager.getInstance().removePermissionCallByUser(user)
        if (remove != 0)
            postMessage(26, true)
        else
            postMessage(26, false)
    }

    private fun onDisconnectDTS(dtsKey: Long) {
        // Treats every user registered on that DTS key as disconnected, one by one, through
        // onDisconnectUser.
        val userList = UserManager.getInstance().getUserOnDTS(dtsKey)
        val userCount = userList.size
        for (i in 0 until userCount) {
            onDisconnectUser(userList[i])
        }
    }

    fun disconnectSession() {
        // Audio goes first so the audio type returns to None (the delegate hears false only if the
        // type changed), then DTS and CSS; connectStatus_ keeps its value.
        disconnectSocket(AUDIO_SOCKET_ID)
        setUsingAudioSocketType(AudioSocketType.None)
        disconnectSocket(DTS_SOCKET_ID)
        disconnectSocket(CSS_SOCKET_ID)
        isCSSConnectComplete_ = false
    }

    fun onFinish() {
        // Full teardown on finish: content managers are reset and the content manager dropped,
        // then sockets, dialogs, users, session state and call permissions are cleared in that
        // order.
        SharingManager.getInstance().contentUploadManager.reset()
        if (SharingManager.getInstance().contentManager != null) {
            SharingManager.getInstance().contentManager!!.reset()
            SharingManager.getInstance().contentManager = null
        }

        disconnectSession()
        DialogManager.getInstance().OnFinish()
        // mUserMap is dereferenced with !!, so this expects UserManager to still hold its map.
        UserManager.getInstance().mUserMap!!.clear()
        resetSession()
        CallPermissionManager.getInstance().removeAllPermissionCall()
    }

    /**
     * Meant to be called repeatedly; it checks each socket that needs a live signal and is
     * connected. DTS gets one only once the counter reaches 20, CSS only after its handshake, and
     * the audio slot matches no case in sendLiveSignal, so it gets nothing. Any exception is
     * swallowed.
     */
    fun onTimer() {
        try {
            liveSignalSendCountForDTS_++
            var sendLiveSignalToDTS = false
            for (socket in socket_) {
                if (socket != null && socket.needSendLiveSignal() && socket.isConnected) {
                    if (socket.socketID() == DTS_SOCKET_ID) {
                        // Example: after a reset the counter climbs 1, 2, … 20; only on the call
                        // where it reaches 20 is the DTS signal sent. If DTS is not connected the
                        // counter keeps growing and the next connected call sends at once.
                        if (liveSignalSendCountForDTS_ < SEND_LIVE_SIGNAL_PERIOD)
                            continue
                        sendLiveSignalToDTS = true
                    } else if (socket.socketID() == CSS_SOCKET_ID && !isCSSConnectComplete_) {
                        continue
                    }
                    sendLiveSignal(socket.socketID())
                }
            }
            if (sendLiveSignalToDTS) {
                // Reset only after a DTS signal went out, so skipped calls still count toward the
                // next one.
                liveSignalSendCountForDTS_ = 0
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * Only the supremacy user acts; the requester must exist, not be a VoIP user and be a normal
     * user. mlType 0 grants the camera, 1 moderator, 2 presenter, 4 drawing; other types are
     * ignored.
     */
    fun doAcceptCall(cpi: CallPermissionItem?) {
        if (cpi == null) return
        if (!sessionInfo.isSupremacyUser) return
        val user = UserManager.getInstance().getUser(cpi.mlRequestID) ?: return
        if (user.isVoIPUser) return
        if (!user.isNormalUser) return

        // Camera grant: a client without share control does not grant its own request; otherwise
        // the request goes out with type 1 and position -1.
        if (cpi.mlType.toInt() == 0) {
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
            // Drawing is granted only by a share controller, to a user without share control who
            // cannot draw yet; the flag is set locally and then broadcast with receiver 0.
            if (!sessionInfo.enableShareControl(0L)) return
            if (sessionInfo.enableShareControl(cpi.mlRequestID)) return
            if (user.enableDraw()) return
            user.setEnableDraw(true)
            sendMessageSubSetDrawEnable(0L, cpi.mlRequestID, true)
        }
    }

    fun init(context: Context) {
        // Keeps the application context rather than the given context, so it outlives any single
        // activity.
        appContext_ = context.applicationContext
        UserManager.getInstance().displayUserVideoCount = 0
    }

    fun setActivity(activity: MainActivity?) {
        activity_ = activity
    }

    fun resetSession() {
        // Locks the user map while clearing it; the !! in the lock expression already requires the
        // map to exist.
        synchronized(UserManager.getInstance().mUserMap!!) {
            if (UserManager.getInstance().mUserMap != null) UserManager.getInstance().mUserMap!!.clear()
        }

        // The monitor list is cleared and then set to null; the code here that checks it treats
        // null the same as empty.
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
        // Clears the fields of myInfo but keeps the object, so the getter chains on
        // sessionInfo.myInfo elsewhere keep working.
        sessionInfo.myInfo?.clearInfo()
        sessionInfo.moderator = 0
        sessionInfo.presenter = 0
        sessionInfo.isMPSReady = false
        postMessage(80, false)
    }

    /**
     * Always stores the session-wide flag; the user's own flag follows it unless the user has
     * share control, in which case it is forced false. Message 42 is posted when the raw mute
     * value changed, or when a share controller sees mute-all flip. Example: a share controller
     * receiving mute-all true keeps raw mute unchanged, yet 42 is posted because mute-all went
     * from false to true.
     */
    fun setMicMuteAll(micMuteAll: Boolean) {
        val oldMuteAll = sessionInfo.micMuteAll
        sessionInfo.micMuteAll = micMuteAll

        // With no own user yet, only the session flag changes and nothing is posted.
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
        // Stored first, then the media delegate and the session delegate hear it, each only if
        // set.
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
        // Drawing always goes to DTS; the CSS copy is sent only by the supremacy user and, through
        // sendToCSS, only once the CSS handshake is complete.
        sendMessageSubContentsDrawDataToDTS(receiver, viewNum, contentID, fileID, draw)
        if (sessionInfo.isSupremacyUser) {
            sendMessageSubContentsDrawDataToCSS(contentID, fileID, draw)
        }
    }

    fun sendMessageSubContentsDrawClear(receiver: Long, viewNum: Byte, contentID: Long, fileID: Long) {
        sendMessageSubContentsDrawClearToDTS(receiver, viewNum)
        // The CSS copy of a clear is sent only for broadcasts (receiver 0).
        if (receiver == 0L)
            sendMessageSubContentsDrawClearToCSS(contentID, fileID)
    }

    fun eraseAllAnnotation() {
        // Without CSS nothing is cleared; otherwise the content open in view 1 is cleared for
        // everyone (receiver 0), which also clears it on CSS.
        if (!SharingManager.getInstance().useCSS) {
            return
        }

        val content = SharingManager.getInstance().getOpenContent(1)
        sendMessageSubContentsDrawClear(0L, 1, content.contentID, content.fileID)
    }

    fun sendLiveSignal(socketID: Int) {
        // A live signal is command 16 with a single zero byte; DTS gets it through send and CSS
        // through sendToCSS, and any other id builds the packet but sends nothing.
        val p = createNewPacket(16)
        p.write(0.toByte())
        p.MakePacketLength()

        when (socketID) {
            DTS_SOCKET_ID -> send(p)
            CSS_SOCKET_ID -> sendToCSS(p)
        }
    }

    /**
     * Only a share controller outside audio-only mode may change the layout. Direction 0 restores
     * the saved layout and 51 saves the current one and switches to 51; other values step through
     * 0..4, with 101 outside that range.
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
                // Example: from 101, direction 1 goes to 0 and any other direction to 4; from 4
                // with +1 the step gives 5, which becomes 101; from 0 with -1 it also becomes 101.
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
        // Only the request is sent; sessionInfo.videoLayout changes when the server's set-layout
        // arrives in procMediaControlSubSetLayout.
        sendMediaControlSubSetLayout(sessionInfo.sessionCode, sessionInfo.myCode(), newLayout.toByte())
    }




    /**
     * Builds the text that procMessageSubShowUserStatus sends back: session, own identity and
     * addresses, the three server endpoints, app version and a list of enabled functions; myInfo
     * must be set, since it is used without a null check.
     */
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
        try {
            val packageManager = appContext_!!.packageManager
            val packageInfo = packageManager.getPackageInfo(appContext_!!.packageName, 0)
            builder.append("Version\t\t: ${packageInfo.versionName}.${packageInfo.versionCode} (android)\r\n")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // user function bit flags
        val functions = StringBuilder()
        val userFunc = sessionInfo.myInfo.userFunc()
        // Each set bit appends a name; only CTRL has no leading slash. Example: userFunc 0x45
        // (bits 0, 2, 6) gives "CTRL/Audio/Chat", and 0x44 gives "/Audio/Chat".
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
        // One line with brand, model and OS release, sent as a second status reply when type 3 is
        // requested.
        val info = StringBuilder()
        info.append("Device Info : ${Build.BRAND} ${Build.MODEL} / OS Version : ${Build.VERSION.RELEASE}\r\n")
        return info.toString()
    }

    @Throws(Exception::class)
    private fun procInitDTS(p: TPacket) {
        // Only sub-command 2 is handled; any other DTS init sub-command is ignored.
        if (p.readByte().toInt() == 2) {
            procInitDTSSubResponseInfo(p)
        }
    }

    @Throws(Exception::class)
    private fun procInitDTSSubResponseInfo(p: TPacket) {
        // Fields in order: server version, socket key, init type, then an optional IPv4 address
        // whose absence or failed read is ignored.
        val serverVersion = p.readDWORD()
        val serverSocketKey = p.readDWORD()
        val initType = p.readByte()
        try {
            sessionInfo.remoteIP = p.readInAddrV4()
            sessionInfo.localIP = socket_[DTS_SOCKET_ID]!!.localIP()
        } catch (e: Exception) {
            // address information is optional
        }
        // On a version mismatch the socket key is not stored, 53 is posted and the fault flag
        // stops later recovery when the socket closes.
        if (serverVersion != T.DTS_SERVER_VERSION) {
            isServerVersionCheckFault_ = true
            postMessage(53, null)
            return
        }
        sessionInfo.DTSServerSocketKey = serverSocketKey
        // Only init type 3 moves on to session init; any other type leaves the handshake waiting.
        if (initType.toInt() == 3) {
            sendUserSubSessionInit()
        }
    }

    @Throws(Exception::class)
    private fun procUser(p: TPacket) {
        // Any unlisted sub-command is ignored.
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
        // The server assigns the user code here; the launcher fields are then copied into
        // sessionInfo, and in breakout mode the CSS session code becomes the main session ID
        // instead of this session's ID.
        launcherParam.setUserCode(p.readDWORD())
        sessionInfo.externalCode = launcherParam.externalID()
        sessionInfo.sessionCode = launcherParam.sessionID()
        sessionInfo.cssSessionCode =
            if (BreakoutProtocol.isBreakoutEnable()) launcherParam.mainSessionID() else launcherParam.sessionID()
        sessionInfo.userID = launcherParam.userID()
        sessionInfo.displayName = launcherParam.userName()
        // The next sendUserSubSessionInit offers this code as the previous one, once, after a
        // reconnect.
        sessionInfo.lastUserCode = launcherParam.userCode()
        sessionInfo.host = launcherParam.creatorID()
        Log.d(nameTag, " creator = ${sessionInfo.host}")
        // Next step: the session key request, which makes a new RSA key pair.
        sendUserSubSessionKeyRequest()
    }

    @Throws(Exception::class)
    private fun procUserSubSessionKeyResponse(p: TPacket) {
        // Two DWORDs are skipped; a zero key length or a short read logs and returns, which leaves
        // the handshake stalled at this step.
        p.skipRead(4)
        p.skipRead(4)
        val keyLength = p.readWORD()
        if (keyLength == 0) {
            Logout.e(nameTag, "[SessionKey] Main::ProcUserSubSessionKeyResponse() sessionKeyLength : $keyLength")
            return
        }
        val encryptedKey = ByteArray(keyLength)
        if (!p.Read(encryptedKey, keyLength)) {
            Logout.e(nameTag, "[SessionKey] Main::ProcUserSubSessionKeyResponse() read fail.")
            return
        }
        // The key bytes are reversed before RSA decoding; the result seeds the DTS cipher, and the
        // CSS cipher too outside breakout mode (in breakout mode CSS gets its own key from
        // procInitCSSSubSessionKeyResponse).
        RSACrypto.ReverseMemory(encryptedKey)
        val sessionKey = RSACrypto.Decoding(encryptedKey)
        Logout.d(nameTag, "[SessionKey] procUserSubSessionKeyResponse() sessionKey = ${sessionKey.size}")
        SeedXHelper.init(sessionKey!!)
        if (!BreakoutProtocol.isBreakoutEnable()) {
            SeedXHelperCSS.init(sessionKey)
        }
        // Has to come after the cipher init, because the user-init packet carries fields encrypted
        // with this key.
        sendUserSubInit()
    }

    @Throws(Exception::class)
    private fun procUserSubSuccessInDTS(p: TPacket) {
        sessionInfo.userCode = p.readDWORD()
        sessionInfo.maxFixedUserCount = p.readInt()
        Log.i(nameTag, "Main::ProcUserSubSuccessInDTS() sessionInfo.userCode : ${sessionInfo.userCode}")
        // Two encoding blocks of five WORDs each (width, height, bit rate, key frame, frames per
        // second); sendUserSubMediaInfoAndMulticastGroup echoes them in the same order.
        sessionInfo.m_EncodingInfo[0].wWidth = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[0].wHeight = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[0].wBitRate = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[0].wKeyFrame = p.readWORD().toShort()
        sessionInfo.m_EncodingInfo[0].wFramesPerSec = p.readWORD().toShort()
        Log.i(
            nameTag,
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
            nameTag,
            "Encoding Info [1] = {W : ${sessionInfo.m_EncodingInfo[1].wWidth.toInt()}, H : " +
                    "${sessionInfo.m_EncodingInfo[1].wHeight.toInt()}, K : ${sessionInfo.m_EncodingInfo[1].wKeyFrame.toInt()}" +
                    ", B : ${sessionInfo.m_EncodingInfo[1].wBitRate.toInt()}Kbps, F : " +
                    "${sessionInfo.m_EncodingInfo[1].wFramesPerSec.toInt()}fps}"
        )
        // Sent through sendToInitCSS; if the CSS slot is still empty, sendTo drops it.
        sendInitCSSSubRequestInfo()
    }

    @Throws(Exception::class)
    private fun procUserSubNewUser(p: TPacket) {
        // After skipping 4 bytes: the user code, then the user record, which TUser.create reads;
        // its third argument is true for every user other than the local one.
        p.skipRead(4)
        val userCode = p.readDWORD()
        Log.d(nameTag, "procUserSubNewUser() new user = $userCode my code = ${sessionInfo.userCode}")
        val user = TUser.create(userCode, p, userCode != sessionInfo.userCode)
        // For the local user, registration runs first; onNewUserConnect then returns at once
        // because the code matches, and 1002 is posted.
        if (userCode == sessionInfo.userCode) {
            onRegisterSuccess(user!!)
            onNewUserConnect(user)
            postMessage(1002)
        } else {
            onNewUserConnect(user!!)
        }
    }

    @Throws(Exception::class)
    private fun procUserSubExistUser2(p: TPacket) {
        // After a DWORD comes a count byte; a negative byte gives an empty loop.
        p.readDWORD()
        val userCount = p.readByte()
        for (i in 0 until userCount) {
            // Each entry starts with a WORD that must be positive; the first zero stops the rest
            // of the list, and the value is not used otherwise.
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
        // Users of another session are ignored; the rest of the packet is a list of user codes.
        p.skipRead(4)
        if (p.readDWORD() != sessionInfo.sessionCode) {
            return
        }
        try {
            // user codes follow until the packet runs out
            while (true) {
                // The loop ends only when readDWORD throws past the end of the packet; the catch
                // turns that into a normal return.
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
        // The DTS key is 64-bit; every user registered on that key is disconnected, but only for
        // the current session.
        val dtsKey = p.readPtr64()
        if (sessionCode != sessionInfo.sessionCode) {
            return
        }
        onDisconnectDTS(dtsKey)
    }

    @Throws(Exception::class)
    private fun procUserSubRC(p: TPacket) {
        // Only sets the flag; the packet body is not read.
        sessionInfo.representClient = true
    }

    @Throws(Exception::class)
    private fun procUserSubAuthorityInfo(p: TPacket) {
        // After 8 skipped bytes, the moderator and then the presenter code; the supremacy key is
        // taken before the update so that a change can be detected.
        p.skipRead(4)
        p.skipRead(4)
        val newModerator = p.readDWORD()
        val newPresenter = p.readDWORD()
        val oldSupremacy = sessionInfo.supremacyUserKey()
        Logout.d(
            nameTag,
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
        // When authority moved and the file sender lost share control, the sender stops sharing:
        // the local client, if it is the sender, sends file-send mode 1 with sender 0, and the
        // sender is cleared.
        if (changed) {
            // the file sender loses the right to share when authority moves away
            if (!sessionInfo.enableShareControl(sessionInfo.fileSender)) {
                if (sessionInfo.fileSender == sessionInfo.userCode) {
                    sendMessageSubFileSend(1.toByte(), 0L)
                }
                sessionInfo.fileSender = 0L
            }
        }
        postMessage(4, isChatEnabled())
        val newSupremacy = sessionInfo.supremacyUserKey()
        // A new local supremacy user broadcasts its environment (receiver 0) and posts 26 with
        // false.
        if (sessionInfo.userCode == newSupremacy) {
            sendMessageSubInitEnvFromSupremacy(0L)
            postMessage(26, false)
        }
        // A client that just lost supremacy drops every pending call permission.
        if (oldSupremacy != newSupremacy && oldSupremacy == sessionInfo.userCode) {
            CallPermissionManager.getInstance().removeAllPermissionCall()
            postMessage(26, false)
        }
        // Share controllers may draw; with mute-all and auto-mic on, the input is also unmuted and
        // the local mute-all flag cleared.
        if (sessionInfo.enableShareControl(0L)) {
            sessionInfo.myInfo.setEnableDraw(true)
            if (sessionInfo.micMuteAll && TConfig.getInstance().isAutoMic()) {
                AudioControllerManager.getInstance().getAudioInputController().setMute(false)
                sessionInfo.myInfo.setMicMuteAll(false)
            }
        }
        // The third argument is the supremacy key from before this update.
        sessionControlDelegate?.onChangeAuthority(newPresenter, newModerator, oldSupremacy)
    }

    @Throws(Exception::class)
    private fun procUserSubChangeNormalUser(p: TPacket) {
        p.skipRead(4)
        val userCode = p.readDWORD()
        // The local user is changed in place; any other code is read as a full user record and
        // added through onNewUserConnect.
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
        // Both the user code and the DTS socket key from the DTS info reply must match; the TCP
        // audio socket then connects to the DTS port.
        if (userCode != sessionInfo.userCode) {
            return
        }
        if (socketKey != sessionInfo.DTSServerSocketKey) {
            return
        }
        connectAudioSocket(userCode, socketKey, true, launcherParam.dtsPort())
    }

    /**
     * UDP variant: the port comes from the packet and the key is 64-bit; only the user code is
     * checked, not the key.
     */
    @Throws(Exception::class)
    private fun procUserSubRequestAudioDataUDPSocket(p: TPacket) {
        val userCode = p.readDWORD()
        val port = p.readWORD()
        val socketKey = p.readPtr64()
        if (userCode != sessionInfo.userCode) {
            return
        }
        connectAudioSocket(userCode, socketKey, false, port)
    }

    @Throws(Exception::class)
    private fun procMessage(p: TPacket) {
        // Any unlisted sub-command is ignored; several are handed to BreakoutProtocol.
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
                Logout.d(nameTag, "procMessage - TCmdMessageSubExamStart")
                BreakoutProtocol.procMessageSubExamStart(p)
            }
            70 -> procMessageSubCAMStartRequestBusy(p)
        }
    }

    // Private handlers that read incoming sub-message packets for content sharing,
    // chat, user state and call control, and post the results on.

    private fun procMessageSubContentsOpen(p: TPacket) {
        // Layout after 8 skipped bytes: content ID, file ID, view number. Zero IDs are ignored;
        // otherwise the open content is recorded for that view before the file itself is checked.
        p.skipRead(4)
        p.skipRead(4)
        val contentID = p.readDWORD()
        val fileID = p.readDWORD()
        val viewNum = p.readByte()

        Log.d(nameTag, "RECV TCmdMessageSubContentsOpen [viewNum:$viewNum content id : $contentID file id : $fileID")

        if( contentID == 0L || fileID == 0L ) return

        val sharingManager = SharingManager.getInstance()
        sharingManager.setOpenContent(contentID, fileID, viewNum.toInt())

        val contentManager = sharingManager.getContentManager()
        val contentFile = contentManager.getContentFile(contentID, fileID)
        // A file not known yet goes to the front of the download list and the method returns, so
        // the contents flags below stay unchanged.
        if( contentFile == null ) {
            contentManager.addContentFileToFirstDownloadContentFileArray(contentID, fileID)
            return
        }

        Log.d(nameTag, "procMessageSubContentsOpen downloadState : ${contentFile.downloadState()}")
        // Download state 2 posts 37 at once; state 1 leaves the file alone; any other state queues
        // it at the front of the download list. Here type is the Long -1L.
        if( contentFile.downloadState() == 2 ) {
            val hm = HashMap<String, Any>()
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
        // The close is applied only when enableShareControl accepts the DWORD read as contentID.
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

        // With non-zero IDs the supremacy user copies the rest of the packet to CSS, and a
        // non-supremacy reporter only sends a notify.
        if( contentID != 0L && fileID != 0L ) {
            if (sessionInfo.isSupremacyUser()) {
                sendMessageSubContentsDrawDataToCSS(contentID, fileID, p)
            } else {
                if (sessionInfo.isCSSReporter) {
                    sendMessageSubContentsDrawDataNotify(contentID, fileID)
                }
            }
        }

        // Only view 1 reaches the UI, with the packet itself as buffer, positioned after the
        // header.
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
        // Only view 1 is handled; the optional content and file IDs (8 bytes) are read only to
        // send the reporter's notify, and any read error there is swallowed.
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

        // Only the supremacy user answers, telling the requester what view 1 shows; when nothing
        // is open it sends IDs 0 and 0.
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
        // Only view 1 is handled; the poll data goes to the registered receiver and is dropped
        // when none is registered.
        if (viewNum != 1.toByte()) {
            return
        }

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

        // Two bytes after the view: poll ID, then command; both go to the receiver together with
        // the receiver code.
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
        // Only version 1 is parsed: reversed environment DWORD, view mode WORD, file sender; any
        // other version is ignored.
        if (verNum == 1.toByte()) {
            val supremacyEnvVer1 = SupremacyEnvVer1()
            supremacyEnvVer1.environment = p.readDWORDReverse()
            supremacyEnvVer1.viewMode = p.readWORD().toShort()
            supremacyEnvVer1.fileSender = p.readDWORD()
            this.procMessageSubInitEnvFromSupremacyForVer1(supremacyEnvVer1)
        }
    }

    private fun procMessageSubInitEnvFromSupremacyForVer1(env: SupremacyEnvVer1?) {
        // Bit 0 is always on top, bit 1 full screen, bit 2 view name; the same fit mode goes to
        // all three views. sendMessageSubInitEnvFromSupremacy writes the same bits.
        checkNotNull(env)
        sessionInfo.alwaysOnTop = (BitsByDWORD.Get(env.environment, 0, 1) != 0L)
        sessionInfo.isFullScreen = (BitsByDWORD.Get(env.environment, 1, 1) != 0L)
        sessionInfo.viewName = (BitsByDWORD.Get(env.environment, 2, 1) != 0L)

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

        // Zero IDs are ignored; a following timestamp DWORD is optional and only feeds the
        // reporter's notify.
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


        // The content manager updates the rotation; the UI gets 39 only if this file is the one
        // open in view 1.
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
        // Own echoes and unknown users are ignored before the version byte is read.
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
        // Bits: 0 camera control, 2 drawing, 3 raised hand, 4–5 a two-bit mic-mute value (0..3), 9
        // allow share. sendMessageSubInitEnvFromPrivate writes bits 0, 2, 3, 4–5 and a zero in bit
        // 6, but not bit 9.
        checkNotNull(env)
        user.setCamControllable(BitsByDWORD.Get(env.environment, 0, 1) != 0L)
        user.setEnableDraw(BitsByDWORD.Get(env.environment, 2, 1) != 0L)
        user.setHand(BitsByDWORD.Get(env.environment, 3, 1) != 0L)

        val micMute = BitsByDWORD.Get(env.environment, 4, 2)
        user.setMicMuteByRaw(micMute.toInt())

        user.setAllowShare(BitsByDWORD.Get(env.environment, 9, 1) != 0L)
    }

    private fun procMessageSubDisplayNotification(p: TPacket) {
        p.readDWORD()
        p.readDWORD()
        // The text is decrypted with the DTS cipher and posted as message 110.
        val message = SeedXHelper.seedXUtil.readEncStringW(p)
        postMessage(110, message)
    }

    private fun procMessageSubUserChat(p: TPacket) {
        // Receiver comes first, then sender; a non-zero receiver marks the chat one-to-one with
        // "*", and an unknown sender gets the ids_chat_0001 name.
        val receiver = p.readDWORD()
        val userCode = p.readDWORD()
        val text = SeedXHelper.seedXUtil.readEncStringW(p)

        val item = MainChatItem()
        val user = UserManager.getInstance().getUser(userCode)
        if (user == null) {
            item.mszName = getString(R.string.ids_chat_0001)
        } else {
            item.mszUserID = user.ID()
            item.mszUserCode = user.code()
            item.mszName = user.displayName()
        }
        item.mszChat = text
        Log.d(nameTag, "procMessageSubUserChat() $text")

        if (receiver != 0L) {
            item.mszOneOnOne = "*"
        }

        postMessage(40, item)
    }

    private fun procMessageSubUserQuestion(p: TPacket) {
        p.readDWORD()
        p.readDWORD()

        // The WORD is only checked for being positive and is not passed to the string readers;
        // fields follow in the order ANSI message ID, encrypted name, SYSTEMTIME, encrypted text.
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
        // A null name is replaced with the ids_chat_0001 string.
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

        // A count byte, then entries laid out like procMessageSubUserQuestion; a non-positive
        // marker returns before posting, so every item collected so far is discarded.
        val count = p.readByte()
        val list = ArrayList<MainChatItem>()
        for (i in 0 until count) {
            val strLen = p.readWORD()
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

        postMessage(85, list)
    }

    private fun procMessageSubNotification(p: TPacket) {
        p.readDWORD()
        p.readDWORD()
        val strLen = p.readWORD()
        if (strLen <= 0) {
            return
        }
        // Message ID and name are read only to move past them; a missing time becomes the current
        // system time.
        SeedXHelper.seedXUtil.readStringAnsi(p)
        SeedXHelper.seedXUtil.readEncStringW(p)
        var mszTime = p.readSYSTEMTIME()
        val mszChat = SeedXHelper.seedXUtil.readEncStringW(p)

        val item = MainChatItem()
        item.mszChat = mszChat
        if( mszTime == null ) {
            mszTime = SYSTEMTIME.getCurrentSystemTime()
        }
        item.mszTime = mszTime

        postMessage(86, item)
    }

    private fun procMessageSubNotificationBefore(p: TPacket) {
        p.readDWORD()
        p.readDWORD()

        // Same entry layout as the question list; the result is posted as 87, and the same early
        // return discards partial lists.
        val count = p.readByte()
        val list = ArrayList<MainChatItem>()
        for (i in 0 until count) {
            val strLen = p.readWORD()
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
        // Only the supremacy user collects call requests, and only from known users; 26 true tells
        // the UI a request is pending.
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
        // Applied only when enableShareControl accepts the DWORD read as contentID.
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
        // A user code of 0, or the local code, sets the local drawing flag; another user's flag
        // changes only when enableShareControl(contentID) is true. 18 and 24 are posted in every
        // case.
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
        postMessage(18)
        postMessage(24)
    }

    private fun procMessageSubSetFullScreen(p: TPacket) {
        p.skipRead(4)
        val contentID = p.readDWORD()
        val isFullScreen = p.readByte()
        // Applied only when enableShareControl accepts the DWORD read as contentID.
        if (sessionInfo.enableShareControl(contentID) == false) {
            return
        }

        sessionInfo.isFullScreen = (isFullScreen != 0.toByte())
    }

    private fun procMessageSubSetUserAllowShare(p: TPacket) {
        p.readDWORD()
        p.readDWORD()

        val userCode = p.readDWORD()
        // Any non-zero byte allows sharing; unknown users are ignored, and known users trigger 48.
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
        // Updates only the user's flag and posts nothing.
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
        val ratio = p.readDWORD().toInt()

        // Mode 1 forces a 50 ratio, mode 2 takes the ratio from the packet, and other modes leave
        // it as it was.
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
        // The raw mute byte is stored as it is for known users, then 42 is posted.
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
        val sender = p.readDWORD()
        val type = p.readByte()
        // Type 0 answers with volume, IP and resource replies; 0x0A and 0x09 set output and input
        // gain from a percent DWORD, and 0x0E answers with the IP; the other listed types do
        // nothing.
        if( type == 0.toByte() ) {
            sendResponseAudioVolume(sender)
            sendResponseUserIP(sender)
            sendResponseResourceInfo(sender)
        } else if( type == 0x0C.toByte() || type == 0x02.toByte() || type == 0x0B.toByte() ) {
        } else if( type == 0x0A.toByte() ) {
            if (AudioControllerManager.getInstance().getAudioOutputController() != null) {
                // The gain DWORD is read only when the controller exists. Example: 75 becomes
                // 0.75.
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
            sendResponseUserIP(sender)
        }
    }

    private fun procMessageSubUserKick(p: TPacket) {
        p.skipRead(4)
        p.skipRead(4)
        // After the reason byte another 4 bytes are skipped; reasons 1 to 8 choose their own text,
        // and any other value uses ids_app_0406.
        val kickreason = p.readByte()
        p.skipRead(4)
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
        val sender = p.readDWORD()
        val type = p.readByte()
        // Type 1 replies with the status text; type 3 sends it and then the device line as a
        // second reply, both in mode 2; type 2 and other types do nothing.
        if( type == 0x02.toByte() ) {
        } else if( type == 0x01.toByte() ) {
            val userStatus = makeUserStatus()
            sendMessageSubShowUserStatus(sender, 2.toByte(), userStatus)
        } else if( type == 0x03.toByte() ) {
            val userStatus = makeUserStatus()
            sendMessageSubShowUserStatus(sender, 2.toByte(), userStatus)
            val deviceInfo = makeDeviceInfo()
            sendMessageSubShowUserStatus(sender, 2.toByte(), deviceInfo)
        }
    }

    // Incoming control and network messages, some replies, and the session environment from the
    // server.


    @Throws(Exception::class)
    private fun procMessageSubNetStatusRequest(p: TPacket) {
        // Counts monitors: the first one added sends status 1 and removing the last sends 0.
        // Example: A on sends 1; B on sends nothing; A off sends nothing; B off sends 0.
        p.skipRead(4)

        val userCode = p.readDWORD()
        val onOff = p.readByte()

        // The local user's own request is ignored, and so is one for an unknown user.
        if (userCode == sessionInfo.userCode)
            return

        val user = UserManager.getInstance().getUser(userCode) ?: return

        if (onOff.toInt() == 1) {
            val bSendStatus = (UserManager.getInstance().mNetStatusMonitorUser == null
                    || UserManager.getInstance().mNetStatusMonitorUser!!.size == 0)
            UserManager.getInstance().addNetStatusMonitorUser(user)
            if (bSendStatus) sendSystemSubNetStatus(1)
        } else {
            UserManager.getInstance().removeNetStatusMonitorUser(user)
            if (UserManager.getInstance().mNetStatusMonitorUser == null
                    || UserManager.getInstance().mNetStatusMonitorUser!!.size == 0) {
                sendSystemSubNetStatus(0)
            }
        }
    }

    /**
     * After two DWORDs: tick count, content ID, rotation, which go on to CSS as sub-command 13
     * with the local code added.
     */
    @Throws(Exception::class)
    private fun procMessageSubContentsRotateAllRequestForTomms(p: TPacket) {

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

        // Answers with a notify request through DTS, stamped with elapsedRealtime; the sender
        // truncates that stamp to an Int.
        sendMessageSubContentsRotateAllNotifyRequest(contentID, rotate, SystemClock.elapsedRealtime());
    }

    @Throws(Exception::class)
    private fun procMessageSubContentsRotateAllNotifyRequest(p : TPacket) {

        p.readDWORD()
        p.readDWORD()

        val publishID = p.readDWORD()
        val contentID = p.readDWORD()
        val rotate = p.readByte()

        // Only the CSS reporter passes the notify on to CSS as sub-command 47.
        if (sessionInfo.isCSSReporter) {
            sendMessageSubContentsRotateAllNotify(contentID, rotate, publishID)
        }
    }

    @Throws(Exception::class)
    private fun procMessageSubCAMStartRequestBusy(p : TPacket) {

        // Reads the user code right after the sub-command, with no skipped DWORD, and hands it to
        // the session delegate.
        val torchUser = p.readDWORD()

        sessionControlDelegate?.shouldReceiveCAMStartRequestBusy(torchUser)
    }

    @Throws(Exception::class)
    private fun ProcControl(p: TPacket) {
        // Any unlisted sub-command is ignored, and so are 0x02 and 0x21.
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
        Log.d(this.nameTag, "procControlSubServerRecordingResult")
        // The first three fields are read only to reach the file WORD; the result carries an empty
        // path.
        val publishID = p.readDWORD()
        val contentID = p.readDWORD()
        val type = p.readByte()
        val file = p.readWORD()
        postMessage(5001, ServerRecordingItem(file.toShort(), ""))
    }

    @Throws(Exception::class)
    private fun procControlSubServerRecordingResponse(p:TPacket) {
        Log.d(this.nameTag, "procControlSubServerRecordingResponse")
        val publishID = p.readDWORD()
        val contentID = p.readDWORD()
        val type = p.readByte()
        val file = p.readWORD()
        // The wide string is reduced to its name and extension; a null result makes !! throw, and
        // the listener then drops the packet.
        val filePath = Functions.GetFileNameNameExt(p.ReadW())!!
        postMessage(5002, ServerRecordingItem(file.toShort(), filePath))
    }

    @Throws(Exception::class)
    private fun procControlSubTakePictureResponse(p:TPacket) {
        Log.d(this.nameTag, "procControlSubTakePictureResponse")
        val publishID = p.readDWORD()
        val contentID = p.readDWORD()
        val type = p.readByte()
        val file = p.readWORD()
        // Same layout as the recording response, posted as 5003.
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
        // Layout and frame mode are held here and applied only after the flags below.
        val videoFrameMode = p.readByte()
        
        // 4Byte, MPS IP
        val bbMPSIP = ByteArray(4)
        // A short read of the MPS address returns before any part of the environment is applied.
        if (!p.Read(bbMPSIP, bbMPSIP.size))
            return
        
        sessionInfo.mpsIP = ConvertString.InAddrByte2String(bbMPSIP)
        
        // 2Byte, MPS Port
        sessionInfo.mpsPort = p.readWORD()
        
        // 1Byte, enableSessionEnd & enableSessionEndType
        val nEnableSessionEnd = p.readByte()
        
        // bb holds one int per bit of the byte: bb[0] turns the conference time on, and bb[6] and
        // bb[7] become the end type and mic-unmute permission, while the end setting takes two
        // bits from bit 1.
        val bb = ConvertInt.getBinaryArrayFromByte(nEnableSessionEnd)
        var nConfTime = 0
        
        if (bb[0] == 1)
            nConfTime = 1
        
        sessionInfo.enableSessionEnd = BitsByBYTE.Get(nEnableSessionEnd, 1, 2)
        sessionInfo.enableSessionEndType = bb[6]
        sessionInfo.allowMicUnMute = bb[7] == 1


        Logout.d(this.nameTag,
                "세션 종료 = " + sessionInfo.enableSessionEnd + " 마지막 사용자 체크 = " + sessionInfo.enableSessionEndType)
        Logout.d(this.nameTag,
                "사용자 음소거 임의 해제 가능 = " + sessionInfo.allowMicUnMute)

        // 1Byte, seconference Mode
        val nALL = p.readByte()
        val b2 = ConvertInt.getBinaryArrayFromByte(nALL)


        // Second flag byte: allow share, exam start and large-scale video, with no-voice playback
        // passed straight to the media delegate.
        sessionInfo.allowShareAll = b2[0] == 1
        sessionInfo.examStart = b2[1] == 1
        sessionInfo.largeScaleUserVideo = b2[3] == 1

        val noUserVoicePlayback = b2[6] == 1
        mediaDelegate_?.shouldReceiveNoUserVoicePlayback(noUserVoicePlayback)


        // Seconds from start to conference end. Example: 10:00:00 to 11:30:00 gives 5400; 46
        // carries 0 when conference time is off.
        val totalTimeSec = (dtConfEnd.toDate().time - dtStart.toDate().time) / 1000
        postMessage(46, if (nConfTime == 0) 0L else totalTimeSec)
        
        val maxVideoNumberDoc = p.readByte()
        val maxVideoNumberVideo = p.readByte()
        // file edit flag
        p.readWORD()
        val videoQuality = p.readByte()
        // Mode 1 carries an embedded supremacy environment, read exactly as
        // procMessageSubInitEnvFromSupremacy reads it.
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
        val nReserved = p.readWORD()
        // The reserved block has its length in front and is skipped in full, then 4 more bytes.
        p.skipRead(nReserved)
        
        p.skipRead(4)

        sessionInfo.vrMode = p.readByte().toInt()
        // toUByte keeps the colour in 0..255. Example: the byte -1 becomes 255.
        sessionInfo.vrBackgroundColorR = p.readByte().toUByte().toInt()
        sessionInfo.vrBackgroundColorG = p.readByte().toUByte().toInt()
        sessionInfo.vrBackgroundColorB = p.readByte().toUByte().toInt()

        Logout.d(this.nameTag, "vrMode=${sessionInfo.vrMode}, vrBackgroundColor=${sessionInfo.vrBackgroundColorR.toUInt().toString()},${sessionInfo.vrBackgroundColorG.toUInt().toString()},${sessionInfo.vrBackgroundColorB.toUInt().toString()}")

        // 자유로운 상영
        var bFreeAuthority: Boolean
        // confEnv bits: 0 free authority, 1 VA-control lock, 2 mute all, 3 chat, 4 calls, 5 audio
        // only, 10 auto VA send, 11 MVAS move, 12 fixed layout; bits 6 to 9 are read but not
        // applied.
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
        
        // A non-normal user gets both calling and free authority turned off.
        if (!UserManager.getInstance().isNormalUser(0)) {
            bCallEnable = false
            bFreeAuthority = bCallEnable
        }
        sessionInfo.autoVASend = bAutoVASend
        sessionInfo.setAvOn(bAutoVASend)
        sessionInfo.isFreeAuthority = bFreeAuthority
        sessionControlDelegate?.onChangeFreeAuthority(bFreeAuthority)
        
        sessionInfo.lockVAControl = BitsByWORD.Get(confEnv, 1, 1) == 1
        
        // Goes through setMicMuteAll, so share controllers stay unmuted and 42 is posted only on
        // an actual change.
        setMicMuteAll(bMute)
        Logout.d(this.nameTag, "[MUTE ALL] ProcControlSubInitEnvFromMPS : mute all : $bMute")
        sessionInfo.enableChat = BitsByWORD.Get(confEnv, 3, 1) == 1
        postMessage(4, isChatEnabled())
        setAudioOnly(BitsByWORD.Get(confEnv, 5, 1) == 1)
        
        sessionInfo.enableCall = bCallEnable
        sessionInfo.enableMVASPosChange = BitsByWORD.Get(confEnv, 11, 1) == 1
        sessionInfo.isFixedLayoutMode = BitsByWORD.Get(confEnv, 12, 1) == 1
                
        sessionInfo.videoFrameMode = videoFrameMode
        sessionControlDelegate?.onNeedUpdateViewLayout()
        
        // 문서 보기
        sessionInfo.videoLayout = videoLayout.toLong()
        Logout.d(this.nameTag, "ProcControlSubInitEnvFromMPS videoLayout: ${sessionInfo.videoLayout}")
        
        // 메인 비디오 개수
        sessionInfo.maxVideoNumberDoc = maxVideoNumberDoc.toInt()
        sessionInfo.maxVideoNumberVideo = maxVideoNumberVideo.toInt()
        sessionInfo.videoQuality = videoQuality.toInt()
        
        // Broadcasts the local private environment (receiver 0) so the others learn its drawing,
        // hand and mute state.
        sendMessageSubInitEnvFromPrivate(0)
        
        
        // Exam start shows only when the launcher has a non-empty exam URL.
        if (launcherParam.examURL() != null && launcherParam.examURL().length > 0) {
            if (sessionInfo.examStart) postMessage(95)
        }
        
        // A document already open at join is handled like procMessageSubContentsOpen on view 1,
        // except that type is the Int -1 and the contents flags are not set, so the receiver of 37
        // has to accept both forms.
        if ((contentID != 0L && fileID != 0L)) {
            SharingManager.getInstance().setOpenContent(contentID, fileID, 1)

            val contentManager: ContentManager = SharingManager.getInstance().contentManager
            val contentFile = contentManager.getContentFile(contentID, fileID)
            if (contentFile == null) {
                contentManager.addContentFileToFirstDownloadContentFileArray(contentID, fileID)
                return
            }
            if (contentFile.downloadState() == 2) {
                val info: MutableMap<String, Any> = HashMap()
                info["type"] = -1
                info["contentID"] = contentID
                info["fileID"] = fileID
                info["viewNum"] = 1
                Log.d(this.nameTag, "procMessageSubContentsOpen post HM_OPEN_CONTENT $info")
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
        // Any non-zero byte turns audio-only on; the open document is then posted again.
        setAudioOnly(audioOnly.toInt() != 0)
        Logout.d(this.nameTag, "RECV TCmdControlSubSetAudioOnly : " + (audioOnly.toInt() != 0))
        
        procControlSubSetAudioOnlyOpenDoc()
    }
    
    private fun procControlSubSetAudioOnlyOpenDoc() {
        // Posts 37 for view 1 only if the open content is still in the content manager; unlike the
        // other open messages this map has no type key.
        val openContent = SharingManager.getInstance().getOpenContent(1)
        if (openContent != null) {
            val content = SharingManager.getInstance().contentManager.getContentByID(openContent.contentID)
            if (content != null) {
                val info: MutableMap<String, Any> = HashMap()
                info["contentID"] = openContent.contentID
                info["fileID"] = openContent.fileID
                info["viewNum"] = 1
                postMessage(37, info)
            }
            
            Log.e(
                this.nameTag,
                "procControlSubSetAudioOnly -> " + openContent.contentID + ", " + openContent.fileID
            )
        }
    }
    
    @Throws(Exception::class)
    private fun procControlSubAllowShare(p: TPacket) {
        val publishTime = p.readDWORD()
        val userCode = p.readDWORD()
        val onOff = p.readByte()
        Log.d(this.nameTag, "RECV TCmdControlSubAllowShare allow = $onOff")
        // Any non-zero byte allows sharing for all; 48 refreshes the UI.
        sessionInfo.allowShareAll = onOff.toInt() != 0
        
        postMessage(48)
    }
    
    @Throws(Exception::class)
    private fun procControlSubSetCallEnable(p: TPacket) {
        p.skipRead(4)
        
        val userCode = p.readDWORD()
        val enable = p.readByte()

        // The call setting is applied only when enableShareControl(userCode) is true.
        if (sessionInfo.enableShareControl(userCode)) sessionInfo.enableCall = enable.toInt() != 0
    }
    
    private fun isChatEnabled(): Boolean {
        // Chat needs user-function bit 64 and either chat enabled for the session or share
        // control. Example: bit set, chat off, no control gives false.
        return (sessionInfo.checkUserFunc(64L) == 64L
                && (sessionInfo.enableChat || sessionInfo.enableShareControl(0)))
    }
    
    /**
     * The same bit that makeUserStatus lists with the /Digisonic label.
     */
    val isDigisonicEnabled: Boolean
        get() = (sessionInfo.checkUserFunc(134217728L) == 134217728L)
    
    /**
     * The same bit that makeUserStatus lists as /VRMode.
     */
    val isVRModeEnabled: Boolean
        get() = (sessionInfo.checkUserFunc(67108864L) == 67108864L)
    
    @Throws(Exception::class)
    private fun procControlSubSetChatEnable(p: TPacket) {
        p.skipRead(4)
        
        p.skipRead(4)
        val enable = p.readByte()
        // Any non-zero byte enables chat; 4 then reports the combined result of isChatEnabled.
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
        // Applied only to known users, with nothing posted.
        user?.setFixedOnAir(enable.toInt() != 0)
    }
    
    @Throws(Exception::class)
    private fun procControlSubSetLockOnAir(p: TPacket) {
        p.skipRead(4) // mpsReceiverID

        p.skipRead(4)
        val enable = p.readByte()
        // Only the session flag changes, with nothing posted.
        sessionInfo.lockVAControl = enable.toInt() != 0
    }
    
    @Throws(Exception::class)
    private fun procControlSubSetMicMuteAll(p: TPacket) {
        p.skipRead(4) //mpsReceiverID

        p.skipRead(4)
        val muteAll = p.readByte()
        
        val bNewMuteAllState = muteAll.toInt() != 0
        // An unchanged state is ignored, so setMicMuteAll runs only on a real flip.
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
    




    private fun procControlSubSetMVASPosChange(p: TPacket) {
        p.skipRead(4)

        // user
        p.readDWORD()
        // enBleChange
        val enBleChange = (p.readByte().toInt() != 0)
        // Any non-zero byte enables moving, then 91 is posted.
        sessionInfo.enableMVASPosChange = enBleChange
        postMessage(91)
    }

    private fun procControlSubSetConfTime(p: TPacket) {
        p.skipRead(4)

        p.skipRead(4) // user
        val confLimitTime = p.readDWORD()
        // The limit is posted as a boxed Long.
        postMessage(47,confLimitTime)
    }

    private fun procControlSetAllowMicUnMute(p: TPacket) {
        p.readDWORD()

        p.readDWORD();

        val allowMicUnMute = p.readByte()
        // Only exactly 1 counts as allowed; 42 refreshes the mute UI.
        sessionInfo.allowMicUnMute = allowMicUnMute == 1.toByte()
        Logout.d(this.nameTag, "procControlSetAllowMicUnMute allowMicUnMute goes to "+sessionInfo.allowMicUnMute)
        postMessage(42)
    }

    private fun procControlSubSetCAMAutoStart(p: TPacket) {
        p.skipRead(4) // user

        p.skipRead(4) // ExceptUser

        val autoStart = (p.readByte() == 1.toByte())
        // Updates only autoVASend, not the setAvOn state set during init.
        sessionInfo.autoVASend = autoStart
    }

    private fun procControlSubSetNoUserVoicePlayback(p: TPacket) {
        p.skipRead(4) // user
        p.skipRead(4) // canBroadcasting
        val state = p.readByte()

        // Forwarded only while a session delegate is set; mediaDelegate_ then needs to be set too,
        // or the !! throws.
        sessionControlDelegate?.let {
            this@Main.mediaDelegate_!!.shouldReceiveNoUserVoicePlayback((state==1.toByte()))
        }
    }

    private fun procMediaControl(p: TPacket) {
        // The sub-command is read as a signed byte, so values from 128 up show as negatives; the
        // senders write the same bytes, for example (-94) in sendMediaControlSubSetLayout.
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

        // Reads after one skipped DWORD; unknown users are ignored, and the camera dialog message
        // 11 with 0 is posted before the ack is checked.
        val user = p.readDWORD()
        val ack = p.readByte()

        if (UserManager.getInstance().getUser(user) == null) {
            return
        }

        Logout.d(this.nameTag, "kShowTurnOnOffCameraDialog 1")
        postMessage(11, 0)

        // Only acks 6 and 7 carry extra text; other values just close the dialog.
        if (ack.toInt() == 6) {
            postMessage(19, getString(R.string.meetingCamStartRequestResultPresenterVAFirst))
        }
        else if (ack.toInt() == 7) {
            postMessage(19, getString(R.string.meetingCamStartRequestResultPresenterVAPCOnly))
        }
    }

    private fun procMediaControlSubCAMStart(p: TPacket) {
        Logout.d(this.nameTag, "procMediaControlSubCAMStart")
        // Both the user and the permitting user must be known; the first, session-code and
        // camera-position fields are only skipped.
        p.readInt()
        val user = p.readInt()
        val permissionUser = p.readInt()

        p.readInt() // session code

        p.readByte() // cameraPos

        p.readByte() //- cameraMode (not use)
        val vaSend = p.readByte()

        val userInfo = UserManager.getInstance().getUser(user.toLong()) ?: return

        if (UserManager.getInstance().getUser(permissionUser.toLong()) == null) {
            return
        }

        if (!userInfo.onAir()) {
            userInfo.setOnAir(true)
        }

        // For the local user, video is enabled only when vaSend is 1, audio is always enabled, and
        // media type 1 marks the local stream; other users get type 5.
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
        // Stopping the local camera turns off both streams; in VR modes a stop from presenter or
        // moderator posts 92.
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

        // When removeOnAirMap returns 0 and no MAC or screen share is running, 43 tells the UI
        // that video stopped.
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
        // Allow 1 reads position and media type; allow 0 stops the local stream and sends a stop
        // request; other values change nothing.
        if (allow == 1.toByte()){

            val videoPos = p.readDWORD()
            val mediaType: Byte = p.readByte()
            // Without mic permission the start still proceeds, but only for a media type other
            // than 0, outside audio-only mode and with camera permission.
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

            // Media type 2 keeps the stored video choice; 1 enables and 0 disables it.
            if (mediaType != 2.toByte())
                    TConfig.getInstance().setVideoEnabled(mediaType == 1.toByte())

            sendMediaControlSubCAMStartRequest(confCode.toInt(), videoPos.toInt());
        }
        else if (allow == 0.toByte()) {
            mediaDelegate_?.enableStream(false, false)
            sendMediaControlSubCAMStopRequest(0);
        }
        else if (allow.toInt() == 200) {
            sendMediaControlSubCAMStartRequest(confCode.toInt(), -1)
        }
    }

    /**
     * Each dimension is either taken whole, when it is larger than the target, or set to 0; a
     * width smaller than the height is then rebuilt as height/9×16. Example: 320×720 with target
     * 640×360 gives width 0 and height 720, so the width becomes 80×16 = 1280 and the result is
     * 1280×720.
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

        if(outWidth < outHeight)
        {
            outWidth = (outHeight / 9) * 16
        }

        return Size(outWidth,outHeight)
    }

    private fun procMediaControlSubVideoLayout(p: TPacket) {
        p.skipRead(4) //user

        // The original size goes to the media delegate; the layout list, layout map and on-air
        // count are rebuilt from scratch from the entries that follow.
        val userCount = p.readDWORD()
        val originalWidth = p.readWORD()
        val originalHeight = p.readWORD()

        Log.d(this.nameTag, "procMediaControlSubVideoLayout() width : $originalWidth, height : $originalHeight")

        mediaDelegate_?.setOriginalVideoSize(originalWidth, originalHeight)

        UserManager.getInstance().getArrayLayoutInfo().clear()
        UserManager.getInstance().getMapOnAirListLayout().clear()
        UserManager.getInstance().setOnAirCount(0)

        var displayUserCount : Int = 0
        for (i in 0 until userCount) {
            val usercode = p.readDWORD()
            val mediaType = p.readByte()

            val posX = p.readWORD()
            val posY = p.readWORD()
            val playWidth = p.readWORD()
            val playHeight = p.readWORD()

            val layoutIndex = UserManager.getInstance().getArrayLayoutInfo().size
            // Every entry gets a layout slot at the next index, including entries with user code
            // 0.
            UserManager.getInstance().getArrayLayoutInfo().add(TVALayoutInfo(usercode, layoutIndex, posX, posY, playWidth, playHeight))

            var useVideo = 0;
            // Video counts only when the play area is non-zero and mediaType has bit 0x02.
            if (playWidth > 0 && playHeight > 0) {
                useVideo = if ((mediaType.toInt() and 0x02) == 2) 1 else 0
            }

            if (usercode != 0L) {

                if (usercode == sessionInfo.userCode) {
                    Logout.d(this.nameTag, "procMediaControlSubVideoLayout() playWidth : ${playWidth}, playHeight : ${playHeight}")
                    // Only the play size is stored for the local encoding; the computed best size
                    // is just logged.
                    var size = getBestEncodingSize(originalWidth, originalHeight, playWidth, playHeight);
                    Logout.d(this.nameTag, "getBestEncodingSize() size : ${size.width}, ${size.height}")
                    sessionInfo.setOriginMyMpsAreaSize(playWidth, playHeight);
                    sessionInfo.setEncodingSize(playWidth, playHeight);
                    postMessage(4013)
                }

                // Bit 0x01 is audio and bit 0x10 sending video; a user is counted as displayed
                // only with both video use and sending video.
                val userAudio = mediaType.toInt() and 0x01
                val userVideo = mediaType.toInt() and 0x10

                if (useVideo > 0) UserManager.getInstance().increaseOnAirCount()
                if (useVideo > 0 && userVideo > 0) displayUserCount++

                var userInfo: TUser? = UserManager.getInstance().getMapOnAirList()[usercode]
                // Users new to the on-air map are added: the local user with type 1, others with
                // type 5; unknown other codes are skipped by continue.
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

                Log.d(this.nameTag, "procMediaControlSubVideoLayout() userID: ${userInfo!!.ID()} mediaType : ${userInfo.mediaType()} useVideo : ${useVideo} useAudio : ${userAudio} sendVideo : ${userVideo}")
                // Example: position 100,50 with play size 320×240 gives Rect(100, 50, 420, 290).
                userInfo.setVideoPos(Rect(posX,posY,posX + playWidth,posY + playHeight))

                // The local stream follows the layout's audio and video bits only for media type 1
                // and only while the app is not in the background.
                if ((userInfo.mediaType() == 1.toByte()) && (mediaDelegate_ != null) && !TApplication.isMainInBackground()) {
                    mediaDelegate_?.enableStream(userVideo != 0, userAudio != 0)
                }

                userInfo.setVideoSendOption(userVideo != 0)
                UserManager.getInstance().getMapOnAirListLayout().put(userInfo.code(), userInfo)
            }
        }

        // Anyone on air before but missing from the new layout is marked off air; the on-air map
        // then becomes a copy of the layout map.
        for ((_, entry) in UserManager.getInstance().getMapOnAirList()) {
            val userInfo = entry
            if (userInfo != null && UserManager.getInstance().getMapOnAirListLayout()[userInfo.code()] == null) {
                userInfo.setOnAir(false)
            }
        }
        UserManager.getInstance().getMapOnAirList().clear()
        UserManager.getInstance().getMapOnAirList().putAll(UserManager.getInstance().getMapOnAirListLayout())

        // Going from zero to some displayed video posts start true; no displayed video without MAC
        // or screen share posts start false, with noVideo true when anyone is still on air.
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
        // Stored last, so the zero-to-some check above compares against the previous count.
        UserManager.getInstance().setDisplayUserVideoCount(displayUserCount)
    }

    private fun procMediaControlSubCAMVideoSendOptionChange(p: TPacket) {
        p.readDWORD() //exceptUser
        val usercode = p.readDWORD()
        p.readDWORD() //sessionCode
        val enBleVideo = p.readByte()
        Log.d(this.nameTag, "## RECV procMediaControlSubCAMVideoSendOptionChange()")
        // Unknown users and values other than 0 and 1 are ignored.
        if (UserManager.getInstance().getUser(usercode) == null)
        {
            return
        }

        if ((enBleVideo != 0.toByte()) and (enBleVideo != 1.toByte())) return

        // For the local user the stream and the stored video choice follow the flag, and 82 is
        // posted, but only when the media delegate is set.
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

        // The user must already be in the on-air map; otherwise the !! throws and the listener
        // drops the packet.
        val userInfo: TUser = UserManager.getInstance().getMapOnAirList()[usercode]!!
        userInfo.setVideoSendOption(enBleVideo == 1.toByte())
        // Recounts from the whole on-air map: every entry is on air, and those whose video send
        // option is set are displayed.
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

        // Unlike procMediaControlSubVideoLayout, the no-video case is checked first here; the two
        // cases exclude each other.
        if (UserManager.getInstance().getDisplayUserVideoCount() == 0 && displayUserCount != 0)
        {
            var eventMap = HashMap<String, Any>()
            eventMap["start"] = true
            postMessage(43, eventMap);
        }
        UserManager.getInstance().setDisplayUserVideoCount(displayUserCount)
    }

    private fun procMediaControlSubCAMAutoStartRequest(p: TPacket) {
        // Returns only when both camera and mic permission are denied; holding either one lets the
        // request go on.
        if (ContextCompat.checkSelfPermission(appContext_!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(appContext_!!, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED)
        {
            return
        }

        val userID: Long = p.readDWORD()
        Log.d(this.nameTag, "## RECV TCmdMediaControlSubCAMAutoStart - recv: " + java.lang.Long.toHexString(userID))
        val userInfo = UserManager.getInstance().getUser(userID) ?: return
        // For a known user not yet on air: 11 with 1 is posted, and after 3000 ms a start request
        // goes out with the local code and position -1.
        if (!userInfo.onAir()) {
            this@Main.postMessage(11, 1)

            // request the camera start after a 3 second delay
            UiBehaviour.instanceOf {
                sendMediaControlSubCAMStartRequest(0, -1);
            }.dispatch(3000)
        }
    }





    private fun procMediaControlSubMACStart(p: TPacket) {
        val nTargetUser = p.readDWORD()
        val nSetCode = p.readDWORD()
        val nVideoEnable = p.readByte()
        val nVideoCodec = p.readByte()
        val nVideoWidth = p.readWORD()
        val nVideoHeight = p.readWORD()
        val nAudioEnable = p.readByte()
        val nAudioCodec = p.readByte()
        val nSamplesPerSec = p.readWORD()
        val nBitsPerSample = p.readByte()
        val nChannels = p.readByte()
        val nVideoFrameRate = p.readWORD()
        val nVideoBitrate = p.readWORD()
        Logout.d(nameTag, "## RECV TCmdMediaControlSubMACStart - recv: ${java.lang.Long.toHexString(nTargetUser)} / set: ${java.lang.Long.toHexString(nSetCode)} / video {enable: ${nVideoEnable.toInt()}, codec: ${nVideoCodec.toInt()}, size: [${nVideoWidth}, ${nVideoHeight}], frame: $nVideoFrameRate, bitrate: ${nVideoBitrate}} / audio {enable: ${nAudioEnable.toInt()}, codec: ${nAudioCodec.toInt()}, samplesPerSec: ${nSamplesPerSec}, bitsPerSample: ${nBitsPerSample.toInt()}, channels: ${nChannels.toInt()}}")
        // MAC settings are stored before the streams start; an enabled video part posts 43 with
        // mac_start true and refreshes the layout.
        sessionInfo.macUser = nSetCode
        sessionInfo.macAudioCodec = nAudioCodec
        sessionInfo.macSamplesPerSec = nSamplesPerSec
        sessionInfo.macBitsPerSample = nBitsPerSample
        sessionInfo.macChannels = nChannels
        sessionInfo.macVideoEnable = nVideoEnable
        Log.d(nameTag, "sessionInfo.macVideoEnable:${sessionInfo.macVideoEnable}")
        if (sessionInfo.macVideoEnable.toInt() != 0) {
            val map = HashMap<String, Boolean>()
            map["start"] = true
            map["noVideo"] = false
            map["mac_start"] = true
            postMessage(43, map)
            sessionControlDelegate?.onNeedUpdateViewLayout()
        }
        // The audio stream starts only when audio is enabled; the bits-per-sample byte goes into
        // the bitRate parameter, and mediaDelegate_ must be set because of the !!.
        if (nAudioEnable.toInt() != 0) mediaDelegate_!!.startMACAudioStream(nAudioCodec, nSamplesPerSec, nBitsPerSample, nChannels)
    }

    private fun procMediaControlSubMACStop(p: TPacket) {
        val nTargetUser = p.readDWORD()
        val nSetUser = p.readDWORD()
        val nRequestUser = p.readDWORD()
        Log.d(nameTag, "## RECV TCmdMediaControlSubMACStop - recv: ${java.lang.Long.toHexString(nTargetUser)} / set: ${java.lang.Long.toHexString(nSetUser)} / request: ${java.lang.Long.toHexString(nRequestUser)}")
        // Ignored unless the requester is known and the set user is the current MAC user;
        // afterwards both MAC fields are cleared.
        if (UserManager.getInstance().getUser(nRequestUser) == null) return
        if (sessionInfo.macUser != nSetUser) return
        sessionInfo.macUser = 0
        sessionInfo.macVideoEnable = 0
        val map = HashMap<String, Boolean>()
        // start and noVideo are rebuilt from the remaining camera video, so the view falls back to
        // cameras if any are shown.
        map["start"] = if (UserManager.getInstance().getDisplayUserVideoCount() > 0) true else false
        map["noVideo"] = if (UserManager.getInstance().getOnAirCount() > 0) true else false
        map["mac_start"] = false
        postMessage(43, map)
        sessionControlDelegate?.onNeedUpdateViewLayout()
        mediaDelegate_!!.stopMACAudioStream()
    }

    private fun procMediaControlSubMACSpkSync(p: TPacket) {
        p.readDWORD()
        val nTarget = p.readDWORD()
        val nLevel = p.readDWORD()
        // Applies only to the current MAC user. Example: level 50 becomes 0.5.
        if (sessionInfo.macUser != nTarget) return
        mediaDelegate_!!.setMACAudioVolume(nLevel / 100.0f)
    }

    private fun procMediaControlSubScrStart(p: TPacket) {
        val nTargetUser = p.readDWORD()
        val nSetCode = p.readDWORD()
        val nVideoFrameRate = p.readWORD()
        val nVideoBitrate = p.readWORD()
        val nSrcWidth = p.readWORD()
        val nSrcHeight = p.readWORD()
        Log.d(nameTag, "## RECV TCmdMediaControlSubScrStart - recv: ${java.lang.Long.toHexString(nTargetUser)} / set: ${java.lang.Long.toHexString(nSetCode)} / {size: [${nSrcWidth}, ${nSrcHeight}], frame: $nVideoFrameRate, bitrate: ${nVideoBitrate}}")
        // A second screen share is ignored while one is active; the UI gets the same map as a MAC
        // start.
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
        // Field order here is set user, then target; the target must be known and the set user
        // must match the active screen share.
        val nSet = p.readDWORD()
        val nTarget = p.readDWORD()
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
        val previous = info.videoLayout

        // After 8 skipped bytes the layout byte is required; the doc and video counts and then the
        // VR fields are read only if bytes remain.
        p.skipRead(4)
        p.skipRead(4)
        info.videoLayout = p.readByte().toLong()
        if (p.GetLeftReadableBufferLength() > 0) {
            info.maxVideoNumberDoc = p.readByte().toInt() // [doc. number]
            info.maxVideoNumberVideo = p.readByte().toInt() // [video number]
        }
        if (p.GetLeftReadableBufferLength() > 0) {
            info.vrMode = p.readByte().toInt() // [vr mode]
            info.vrBackgroundColorR = p.readByte().toInt() and 0xFF // [r]
            info.vrBackgroundColorG = p.readByte().toInt() and 0xFF // [g]
            info.vrBackgroundColorB = p.readByte().toInt() and 0xFF // [b]
            Logout.d(nameTag, "vrMode=${info.vrMode}, vrBackgroundColor=${Integer.toUnsignedString(info.vrBackgroundColorR)},${Integer.toUnsignedString(info.vrBackgroundColorG)},${Integer.toUnsignedString(info.vrBackgroundColorB)}")
        }
        // VR mode is kept only for layout 0x33; any other layout resets it to 0.
        if (info.videoLayout != 0x33L) info.vrMode = 0 // 0x33 = 51
        Logout.d(nameTag, "vrMode=${info.vrMode}, vrBackgroundColor=${Integer.toUnsignedString(info.vrBackgroundColorR)},${Integer.toUnsignedString(info.vrBackgroundColorG)},${Integer.toUnsignedString(info.vrBackgroundColorB)}")
        Logout.d(nameTag,"[VRMODE] procMediaControlSubSetLayout() mode = " + info.videoLayout)
        // 118 is posted when entering or leaving layout 0x33 while the TConfig flag checked here
        // is on; 83 is posted in every case.
        if ((info.videoLayout == 0x33L || previous == 0x33L)
            && TConfig.getInstance().isTomskAvailable) {
            postMessage(118)
        }
        postMessage(83)
        Logout.d(nameTag,"[VRMODE] procMediaControlSubSetLayout() videoLayout = " + info.videoLayout)
    }

    private fun procMediaControlSubSetVideoFrameMode(p: TPacket) {
        p.skipRead(4) // nSourceCode
        val nSetCode = p.readDWORD()
        val mode = p.readByte()

        Logout.d(nameTag, "[VRMODE] procMediaControlSubSetVideoFrameMode() mode = $mode")
        val info = sessionInfo
        // Applied only when enableShareControl(nSetCode) is true and the mode is 1 or 2.
        if (!info.enableShareControl(nSetCode)) return

        if ((mode.toInt() != 2) && mode.toInt() != 1) return

        info.videoFrameMode = mode
        sessionControlDelegate?.onNeedUpdateViewLayout()
    }

    private fun procMediaControlSubSetMaxMVASVideoCount(p: TPacket) {
        p.readDWORD()
        p.readDWORD()
        p.readByte()
        val nMaxVideoNumberDoc = p.readByte()
        val nMaxVideoNumberVideo = p.readByte()
        val nVideoQuality = p.readByte()
        val info = sessionInfo
        // Masking keeps each value in 0..255. Example: the byte -1 becomes 255.
        info.maxVideoNumberDoc = nMaxVideoNumberDoc.toInt() and 0xFF
        info.maxVideoNumberVideo = nMaxVideoNumberVideo.toInt() and 0xFF
        info.videoQuality = nVideoQuality.toInt() and 0xFF
        Log.i(nameTag + ".SPINNER", "--> procMediaControlSubSetMaxMVASVideoCount() maxVideoNumberDoc=" + info.maxVideoNumberDoc + ", maxVideoNumberVideo=" + info.maxVideoNumberVideo)
        postMessage(83)
    }

    private fun procStreamCtrl(p: TPacket) {
        // Only sub-command 1, the receiver report, is handled.
        if (p.readByte().toInt() == 1) {
            procReceiverReport(p)
        }
    }

    private fun procReceiverReport(p: TPacket) {
        val nTarget = p.readDWORD()
        val timeStamp = p.readDWORD()

        // Reports for other users are ignored; RTT is the current capture time minus the timestamp
        // echoed back, and mediaDelegate_ must be set.
        if (nTarget != sessionInfo.myCode()) return

        StatInfo.getInstance().setVrxCumPacketsAtRemote(p.readDWORD())
        StatInfo.getInstance().setVtxCumLostPackets(p.readDWORD())
        StatInfo.getInstance().seVtxCumDelayPackets(p.readDWORD())
        StatInfo.getInstance().setVtxJitter(p.readDWORD())
        StatInfo.getInstance().setRttAppToMps(AudioControllerManager.getInstance().GetCurrentCaptureTime() - timeStamp)
        StatInfo.getInstance().setRrxJitter(mediaDelegate_!!.getVrxJitter().toLong())
    }

    private fun procSystem(p: TPacket) {
        // Only sub-command 2 is handled.
        if (p.readByte().toInt() == 2) {
            procSystemSubNetStatusInfo(p)
        }
    }

    private fun procMediaUserVolumeData(packet: TPacket) {
        // skipRead returns the packet, so the chain skips 5 bytes and then reads the entry count;
        // a count of 0 or less ignores the packet.
        val nSeq : Int = packet.skipRead(4).skipRead(1).readByte().toInt()
        if (nSeq <= 0) return

        var code = packet.readDWORD()
        var max = packet.readByte().toInt()

        // report the loudest user even if the list is cut short
        try {
            // The loudest of the entries wins, and ties keep the earlier one because the test is
            // strictly less-than. Example: (A,30),(B,70),(C,70) reports B at 70.
            var userCode : Int
            for (i in 1 until nSeq) {
                userCode = packet.readDWORD().toInt()
                val volume = packet.readByte()
                if (max < volume) {
                    max = volume.toInt()
                    code = userCode.toLong()
                }
            }
        } catch (e : Exception) {
            e.printStackTrace()

        } finally {
            // Runs in finally, so even a list cut short reports the loudest entry found so far.
            if (AudioControllerManager.getInstance().getAudioListener() != null) AudioControllerManager.getInstance().getAudioListener()!!.onAudioOutputLevelChanged(code.toInt(), max)
        }
    }

    private fun procSystemSubNetStatusInfo(p: TPacket) {
        // forward the raw status data to the monitoring users
        val buff = p.GetBuffer()
        for (user in UserManager.getInstance().mNetStatusMonitorUser) {
            sendMessageSubNetStatusData(user.code(), buff, 5, p.GetPacketLength() - 5)
        }

        // Twenty 32-bit values are read and arranged in four groups of five: 5–9, 15–19, 0–4,
        // 10–14. The second and fourth value of each group are multiplied by 0.0015625 and
        // truncated. Example: 6400 becomes 10.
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
        // Sub-command 1 with init type 3 and the version constant that procInitDTSSubResponseInfo
        // checks for.
        var p : TPacket = createNewPacket(1.toByte())
        p.write(1.toByte())
        p.write(3.toByte())
        p.write(T.DTS_SERVER_VERSION.toInt()) // DTS server version
        p.MakePacketLength()

        send(p)
       }

    // 오디오 소켓 추가 요청 패킷
    fun sendInitDTSSubAddAudioSocket(userCode: Long, socketKey: Long) {
        // Goes straight to the audio slot with sendTo, not through send.
        var p : TPacket = createNewPacket(1.toByte())
        p.write(4.toByte())
        p.write(userCode.toInt())
        p.write(socketKey.toInt())
        p.MakePacketLength()

        sendTo(AUDIO_SOCKET_ID, p)
    }

    // 세션 초기 등록
    private fun sendUserSubSessionInit() {
        // Needs the DTS socket; the packet carries the socket key from the DTS info reply, the
        // session ID, type 2 and the ANSI user ID.
        if (socket_[DTS_SOCKET_ID] == null) {
            return
        }

        var p : TPacket = createNewPacket(3.toByte())
        p.write(1.toByte())
        p.write(sessionInfo.DTSServerSocketKey.toInt())
        p.write(launcherParam.sessionID().toInt())
        p.write(2.toByte())
        Logout.d(nameTag, "sendUserSubSessionInit(TCmdUserSubSessionInit) userID=" + launcherParam.userID())
        p.writeA(launcherParam.userID())
        // On a reconnect the code saved by the previous SessionReady is offered once, then
        // cleared.
        if (sessionInfo.myInfo != null && sessionInfo.lastUserCode > 0) {
            p.write(1.toByte())
            p.write(sessionInfo.lastUserCode.toInt())
            sessionInfo.lastUserCode = 0L
        }
        p.MakePacketLength()

        send(p)
    }



    private fun sendUserSubSessionKeyRequest() {
        try {
            // A new key pair is made on each call; procUserSubSessionKeyResponse decodes with it,
            // and sendInitCSSSubSessionKeyRequest later reuses its public key.
            // NoSuchAlgorithmException is printed and no request is sent.
            RSACrypto.CreateKeyPair()
            val baKey = RSACrypto.GetPublicKeyByteArray()
            val packet = createNewPacket(3.toByte())
            packet.write(3.toByte())
            packet.write(0)
            packet.write(launcherParam.userCode().toInt())
            packet.write(launcherParam.sessionID().toInt())
            packet.WriteWithLength(baKey, baKey.size.toShort())
            packet.MakePacketLength()
            send(packet)
            Log.i(nameTag, "[SessionKey] Main::sendUserSubSessionKeyRequest() sessionID = " + launcherParam.sessionID())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    private fun sendUserSubInit() {
        // Password and names are encrypted with the DTS cipher, so the session key must have been
        // set first.
        val packet = createNewPacket(3.toByte())
        packet.write(5.toByte())
        packet.write(launcherParam.userType().toByte())
        packet.write(sessionInfo.videoType)
        packet.write(sessionInfo.audioType)
        packet.writeA(launcherParam.sessionCheck())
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
        // Repeats the encoding blocks received in procUserSubSuccessInDTS, in the same five-WORD
        // order.
        val packet = createNewPacket(3.toByte())
        packet.write(14.toByte())
        packet.write(sessionInfo.enableMulticast())
        packet.write(launcherParam.sessionID().toInt())
        packet.write(launcherParam.userCode().toInt())
        packet.write(sessionInfo.multicastGroupKey().toInt())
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
        // authority 1 asks for moderator and 2 for presenter, for userKey, with the local client
        // as requester.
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

    /**
     * requestKey 0 means the local user; the audio codec byte is 102 with OPUS, else 101, at 16000
     * samples per second.
     */
    fun sendMediaControlSubCAMStartRequest(requestKey: Int, pos: Int) {
        Log.i(nameTag, "Main::sendMediaControlSubCAMStartRequest()")
        val packet = createNewPacket(7.toByte())
        packet.write(4.toByte())
        packet.write(sessionInfo.myCode().toInt())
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
        // Video is reported only when video is enabled and camera permission is granted.
        val videoEnabled = (if (TConfig.getInstance().isVideoEnabled) 0x01 else 0x00).toByte()
        // Video capture is reported only when the camera permission is granted.
        var hasCamareAccess: Byte = 0x00
        if (ContextCompat.checkSelfPermission(appContext_!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            hasCamareAccess = videoEnabled
        }
        packet.write(hasCamareAccess)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMediaControlSubCAMStopRequest(requestKey: Int) {
        // The on-air map is updated locally before the request is sent, so the UI can post 43
        // without waiting for the server.
        if (UserManager.getInstance().removeOnAirMap(requestKey.toLong()) == 0) {
            if (!sessionInfo.isUseMACShare && !sessionInfo.isUseScreenShare) {
                val map = HashMap<String, Any?>()
                map["start"] = false
                postMessage(43, map)
            }
        }
        val packet = createNewPacket(7.toByte())
        packet.write(7.toByte())
        packet.write(sessionInfo.myCode().toInt())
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
        // Type 1 adds one more byte, 2, after the position.
        if (type == 1.toByte()) packet.write(2.toByte())
        packet.MakePacketLength()
        send(packet)
    }

    private fun sendMediaControlSubSetLayout(sessionCode: Long, requestUserCode: Long, layout: Byte) {
        // Only asks for the layout; sessionInfo.videoLayout changes when the server's set-layout
        // arrives.
        val packet = createNewPacket(7.toByte())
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
        // 0 means the local user; the current video choice is sent as 1 or 0.
        if (user == 0L) packet.write(sessionInfo.myCode().toInt()) else packet.write(user.toInt())
        packet.write((if (TConfig.getInstance().isVideoEnabled) 0x01 else 0x00).toByte())
        packet.MakePacketLength()
        send(packet)
    }

    private fun sendMessageSubContentsInitRequest() {
        // The request goes to the supremacy user, who replies through
        // procMessageSubContentsInitRequest.
        val supremacyUserKey = sessionInfo.supremacyUserKey()
        val packet = createNewPacket(6.toByte())
        packet.write(8.toByte())
        packet.write(supremacyUserKey.toInt())
        packet.write(sessionInfo.myCode().toInt())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentsOpen(receiver: Long, contentID: Long, fileID: Long, viewNum: Byte) {
        // procMessageSubContentsOpen reads the same field order; the sender here is the local
        // code, and an Int 0 follows the view byte.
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
        // Writes the bits that procMessageSubInitEnvFromSupremacyForVer1 reads, reversed, then the
        // view-1 fit mode and the file sender.
        dwConfig =
            BitsByDWORD.Set(dwConfig, 0, 1, if (sessionInfo.alwaysOnTop) 1L else 0L)
        dwConfig =
            BitsByDWORD.Set(dwConfig, 1, 1, if (sessionInfo.isFullScreen) 1L else 0L)
        dwConfig =
            BitsByDWORD.Set(dwConfig, 2, 1, if (sessionInfo.viewName) 1L else 0L)
        packet.write(1.toByte())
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
        // Writes bits 0, 2, 3 and 4–5 to match procMessageSubInitEnvFromPrivateForVer1, and a zero
        // in bit 6.
        privateControl.environment = 0L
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
        privateControl.environment =
            BitsByDWORD.Set(privateControl.environment, 4, 2, sessionInfo.myInfo.micMuteRaw.toLong())
        privateControl.environment = BitsByDWORD.Set(privateControl.environment, 6, 1, 0L)
        packet.write(1.toByte())
        packet.writeReverse(privateControl.environment.toInt())
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubFileSend(mode: Byte, fileSender: Long) {
        // Receiver is 0 (everyone); procUserSubAuthorityInfo uses mode 1 with sender 0.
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
        // The text is encrypted with the DTS cipher; the status replies use mode 2.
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
        // Copies length bytes from offset; offset and length are written as shorts.
        val packet = createNewPacket(6.toByte())
        packet.write(38.toByte())
        packet.write(target.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(data, offset.toShort(), length.toShort())
        packet.MakePacketLength()
        send(packet)
    }

    private fun sendResponseAudioVolume(receiver: Long) {
        // Gains are sent as percent ints, 0 when a controller is missing. Example: 0.8 becomes 80.
        val buffer = ByteBuffer(512)
        val input: Float = AudioControllerManager.getInstance().audioInputController?.gain()?:0f
        val output: Float = AudioControllerManager.getInstance().audioOutputController?.gain()?:0f
        val maxAudioLvl = 100f
        buffer.Write((input * maxAudioLvl).toInt())
        buffer.Write((output * maxAudioLvl).toInt())
        sendMessageSubShowUserInfo(receiver, 8.toByte(), buffer)
    }

    private fun sendResponseUserIP(receiver: Long) {
        // The local IP is encrypted into a ByteBuffer and sent in mode 15.
        val buffer = ByteBuffer(512)
        SeedXHelper.seedXUtil.writeEncStringW(sessionInfo.localIP, buffer, true)
        sendMessageSubShowUserInfo(receiver, 15.toByte(), buffer)
    }

    private fun sendResponseResourceInfo(receiver: Long) {
        // Runs on the IO dispatcher in the activity's lifecycle scope.
        activity_.getLifecycleScope.post(Dispatchers.IO) { SendResponseResourceInfo(receiver) }
    }

    private fun SendResponseResourceInfo(receiver: Long) {
        // Heap figures are shifted by 20, so 268435456 bytes become 256. Used heap, then maximum
        // heap, then processor count.
        val buffer = ByteBuffer(512)
        val runtime = Runtime.getRuntime()
        // Mode 7 carries the used and the maximum heap in MB, then the processor count.
        buffer.Write(((runtime.totalMemory() - runtime.freeMemory()) shr 20).toInt())
        buffer.Write((runtime.maxMemory() shr 20).toInt())
        buffer.Write(runtime.availableProcessors())
        sendMessageSubShowUserInfo(receiver, 7.toByte(), buffer)
    }

    fun sendMessageSubShowUserInfo(target: Long, mode: Byte, data: ByteBuffer) {
        // Copies only the written part of data, up to its write index.
        val packet = createNewPacket(6.toByte())
        packet.write(30.toByte())
        packet.write(target.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(mode)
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
        // The answer array is written with its size as a short, followed by the user ID as a wide
        // string.
        val answer = pollData.answers()
        val packet = createNewPacket(6.toByte())
        packet.write(10.toByte())
        packet.write(target.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(viewNum)
        packet.write((if (redraw) 1 else 0).toByte())
        packet.write(pollData.elapseTime().toInt())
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
        // Receivers read poll ID and command; here the command byte is followed by the enable
        // flag.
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
        // The mute state is written as one byte; procMessageSubSetUserMicMute reads it as a raw
        // value.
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
        // Text encrypted with the DTS cipher; receiver 0 goes to everyone.
        val packet = createNewPacket(6.toByte())
        packet.write(2.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        SeedXHelper.seedXUtil.writeEncStringW(chat_message, packet)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubUserQuestion(message: String?, receiver: Long) {
        // Unlike other message senders this uses command 60, with sub-command 101.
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
        // With no drawing a zero WORD stands for the size; otherwise the draw data is copied up to
        // its write index.
        if (draw == null) {
            packet.write(0.toShort()) // size
        } else {
            val drawdata = draw.makeData()
            packet.write(drawdata.GetData(), drawdata.currentWriteIndex.toShort())
        }
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubContentsDrawClearToDTS(receiver: Long, viewNum: Byte) {
        // The view byte is the last field; procMessageSubContentsDrawClear reads extra IDs only if
        // present.
        val packet = createNewPacket(6.toByte())
        packet.write(7.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(viewNum)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubCallPermission(receiver: Long, callType: Byte) {
        // The call type is one byte; the supremacy user receives it in
        // procMessageSubCallPermission.
        val packet = createNewPacket(6.toByte())
        packet.write(17.toByte())
        packet.write(receiver.toInt())
        packet.write(sessionInfo.userCode.toInt())
        packet.write(callType)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMessageSubSetDrawEnable(receiver: Long, targetUserCode: Long, enableDraw: Boolean) {
        // Receiver 0 broadcasts; target and flag match procMessageSubSetDrawEnable.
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
        // Receiver 0 (everyone), sender, and view as a byte.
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
        // Goes out through DTS as sub-command 41, which the CSS reporter passes on to CSS in
        // procMessage; the name uses the CSS cipher.
        val packet = createNewPacket(6.toByte())
        packet.write(41.toByte())
        packet.write(0)
        packet.write(0)
        packet.write(sessionInfo.CSSServerSocketKey.toInt())
        packet.write(SharingManager.getInstance().contentManager.uniqueNumber.toInt())
        packet.write(contentID.toInt())
        packet.write(isApproval)
        packet.write(isAccessable)
        packet.write(isDelete)
        SeedXHelperCSS.seedXUtil.writeEncStringW(contentName, packet)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendSystemSubNetStatus(status: Byte) {
        // Status 1 starts and 0 stops network reports, as switched by
        // procMessageSubNetStatusRequest.
        val packet = createNewPacket(15.toByte())
        packet.write(1.toByte())
        packet.write(status)
        packet.MakePacketLength()
        send(packet)
    }

    fun sendMediaControlSubCAMChangePosByIndex(selectedUserCode: Long, layoutIndex: Int)
    {
        // Moves the selected user to a layout slot index; procMediaControlSubVideoLayout numbers
        // slots from 0.
        val packet = createNewPacket(7.toByte())
        packet.write(10.toByte())
        packet.write(sessionInfo.userCode.toInt())	// from
        packet.write(selectedUserCode.toInt())
        packet.write(layoutIndex)
        packet.MakePacketLength()
        send(packet)
    }

    // The senders for media control, control, fast control, UDP and recording commands, plus the
    // handlers for the CSS init, content list and content control packets.


	fun sendMediaControlSubCAMChangePos(selectedUserCode: Long, destUserCode: Long) {
		// Swaps by user codes rather than slot index.
		val p = createNewPacket(7.toByte())
		p.write(9.toByte())
		p.write(sessionInfo.userCode.toInt())
		p.write(selectedUserCode.toInt())
		p.write(destUserCode.toInt())
		p.MakePacketLength()
		send(p)
	}

	fun sendMediaControlSubSetConferenceMode(mode: Byte) {
		// Uses the same sub-command (-93) that procMediaControl routes to
		// procMediaControlSubSetVideoFrameMode.
		val p = createNewPacket(7.toByte())
		p.write((-93).toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write(mode)
		p.MakePacketLength()
		send(p)
	}

	fun sendMediaControlSubVideoKeyFrameRequest() {
		// Session and user code only, with no other fields.
		val p = createNewPacket(7.toByte())
		p.write((-95).toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubSetAudioOnly(audioOnly: Boolean) {
		// Control sub-command 1, read back by procControlSubSetAudioOnly.
		val p = createNewPacket(5.toByte())
		p.write(1.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write((if (audioOnly) 1 else 0).toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubSetMicMuteAll(muteAll: Boolean) {
		// Control sub-command 6, read back by procControlSubSetMicMuteAll.
		val p = createNewPacket(5.toByte())
		p.write(6.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write((if (muteAll) 1 else 0).toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubSetMVASPosChange(enable: Boolean) {
		// Control sub-command 8, read back by procControlSubSetMVASPosChange.
		val p = createNewPacket(5.toByte())
		p.write(8.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write((if (enable) 1 else 0).toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubAllowShare(allow: Boolean) {
		// Control sub-command 20 (0x14), read back by procControlSubAllowShare.
		val p = createNewPacket(5.toByte())
		p.write(20.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write((if (allow) 1 else 0).toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendMediaControlSubSetMaxMVASVideoCount(
		maxVideoNumDoc: Int,
		maxVideoNumVideo: Int,
		videoQuality: Int
	) {
		// The current layout is sent along with the counts;
		// procMediaControlSubSetMaxMVASVideoCount skips that byte.
		val p = createNewPacket(7.toByte())
		p.write((-92).toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write(sessionInfo.videoLayout.toInt().toByte())
		p.write(maxVideoNumDoc.toByte())
		p.write(maxVideoNumVideo.toByte())
		p.write(videoQuality.toByte())
		p.MakePacketLength()
		send(p)

		Log.d(
			"MainSetting.SPINNER",
			"SEND TCmdMediaControlSubSetMaxMVASVideoCount videoLayout: " + sessionInfo.videoLayout + " maxVideoNumDoc: " + maxVideoNumDoc + " maxVideoNumVideo: " + maxVideoNumVideo + " videoQuality: " + videoQuality
		)
	}

	fun sendFastControlSubClientRequestDnUserVideoDrop(gap: Long) {
		// gap is truncated to an Int.
		val p = createNewPacket(24.toByte())
		p.write(4.toByte())
		p.write(sessionInfo.userCode.toInt())
		p.write(gap.toInt())
		p.MakePacketLength()
		send(p)
	}

	fun sendFastControlSubSetVideoDataSend(send: Int) {
		// The value is written as a full Int.
		val p = createNewPacket(24.toByte())
		p.write(6.toByte())
		p.write(sessionInfo.userCode.toInt())
		p.write(send)
		p.MakePacketLength()
		this.send(p)
	}

	fun sendUDPConnect() {
		// Sends command 52 with a zero byte and returns the packet to the pool right after send
		// returns; the listener counts incoming 52s.
		val p = packetPool.borrowMediaPacket(52.toByte())
		p.write(0.toByte())
		p.MakePacketLength()
		send(p)
		packetPool.returnMediaPacket(p)
	}

	fun sendControlSubSessionClose() {
		// Control 7 with value 1, the same control and value that procControlSubSessionControl
		// handles as session closing.
		val p = createNewPacket(5.toByte())
		p.write(7.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write(1.toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubStartRecording(name: String) {
		// Sub-command 60 with a wide-string name; results come back as 0x3F and 0x40.
		val p = createNewPacket(5.toByte())
		p.write(60.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.writeW(name)
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubStopRecording() {
		// Session and user code only.
		val p = createNewPacket(5.toByte())
		p.write(61.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubTakePicture(name: String) {
		// Sub-command 62; the reply comes back as 0x41.
		val p = createNewPacket(5.toByte())
		p.write(62.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.writeW(name)
		p.MakePacketLength()
		send(p)
	}

	@Throws(Exception::class)
	private fun procInitCSS(p: TPacket) {
		// Sub-commands 3, 5, 7 and 9 form the CSS handshake; any other is ignored.
		val sub = p.readByte().toInt()
		if (sub == 3) {
			procInitCSSSubResponseInfo(p)
		} else if (sub == 5) {
			procInitCSSSubConnectSuccess(p)
		} else if (sub == 9) {
			procInitCSSSubSessionCheckResult(p)
		} else if (sub == 7) {
			procInitCSSSubSessionKeyResponse(p)
		}
	}

	@Throws(Exception::class)
	private fun procInitCSSSubResponseInfo(p: TPacket) {
		// Version mismatch stops the handshake as on DTS; otherwise breakout mode first asks for a
		// CSS session key, and normal mode goes straight to client init with the key set during
		// the DTS handshake.
		val serverVersion = p.readDWORD()
		val socketKey = p.readDWORD()
		// the server must report protocol version 0x00010001
		if (serverVersion != 65537L) {
			isServerVersionCheckFault_ = true
			postMessage(53, null)
			return
		}
		sessionInfo.CSSServerSocketKey = socketKey
		if (BreakoutProtocol.isBreakoutEnable()) {
			sendInitCSSSubSessionKeyRequest()
		} else {
			sendInitCSSSubClientInit()
		}
	}

	@Throws(Exception::class)
	private fun procInitCSSSubConnectSuccess(p: TPacket) {
		// The optional reporter byte is read only if bytes remain; then the session check is sent.
		val userCode4CSS = p.readDWORD()
		p.readByte()
		if (p.GetLeftReadableBufferLength() > 0L) {
			val reporter = p.readByte()
			sessionInfo.isCSSReporter = reporter.toInt() != 0
			Logout.d(
				nameTag,
				"[Breakout] procInitCSSSubConnectSuccess() CSS Reporter : " + (if (sessionInfo.isCSSReporter) "YES" else "NO")
			)
		}
		sessionInfo.userCode4CSS = userCode4CSS
		sendInitCSSSubSessionCheck()
	}

	@Throws(Exception::class)
	private fun procInitCSSSubSessionKeyResponse(p: TPacket) {
		Logout.i(
			nameTag,
			"[Breakout] Main::procInitCSSSubSessionKeyResponse() Packet Length : " + p.GetPacketLength()
		)
		// A zero length returns quietly; the key is decoded with the key pair made in
		// sendUserSubSessionKeyRequest, which must have run first.
		val keyLength = p.readWORD()
		if (keyLength == 0) {
			return
		}
		val encryptedKey = ByteArray(keyLength)
		if (!p.Read(encryptedKey, keyLength)) {
			Logout.e(nameTag, "[Breakout] Main::procInitCSSSubSessionKeyResponse() read fail.")
			return
		}
		// the key arrives in reversed byte order
		RSACrypto.ReverseMemory(encryptedKey)
		val sessionKey = RSACrypto.Decoding(encryptedKey)
		SeedXHelperCSS.init(sessionKey!!)
		sendInitCSSSubClientInit()
	}

	@Throws(Exception::class)
	private fun procInitCSSSubSessionCheckResult(p: TPacket) {
		// Only a true result completes CSS: the flag is set before the list request, since
		// sendContentListSubListRequest goes through sendToCSS. A false result leaves everything
		// unchanged.
		if (p.readBOOL()) {
			isCSSConnectComplete_ = true
			connectStatus_ = CONNECT_STATUS_CONNECTED
			postMessage(51, null)
			sendContentListSubListRequest()
		}
	}

	@Throws(Exception::class)
	private fun procContentList(p: TPacket) {
		// Any unlisted sub-command is ignored.
		val sub = p.readByte().toInt()
		if (sub == 2) {
			procContentListSubContentItem(p)
		} else if (sub == 4) {
			procContentListSubFileItem(p)
		} else if (sub == 5) {
			procContentListSubAdd(p)
		} else if (sub == 6) {
			procContentListSubUpdate(p)
		} else if (sub == 7) {
			procContentListSubFileUpdate(p)
		} else if (sub == 8) {
			procContentListSubAddOnFly(p)
		} else if (sub == 10) {
			procContentListSubContentListUpdate(p)
		}
	}

	@Throws(Exception::class)
	fun getProcContentListSubContentItem(p: TPacket) {
		// Public entry for other code to feed a content item packet through the same parser.
		procContentListSubContentItem(p)
	}

	@Throws(Exception::class)
	private fun procContentListSubContentItem(p: TPacket) {
		// A zero count returns; otherwise the fields are read in order, and the trailing breakout
		// byte is read only in breakout mode.
		val itemCount = p.readDWORD()
		if (itemCount == 0L) {
			Log.d(nameTag, "procContentListSubContentItem() item count == 0")
			return
		}
		p.skipRead(4)
		val contentID = p.readDWORD()
		val contentType = p.readByte()
		val contentValue = p.readDWORD()
		val firstFlag = p.readByte()
		val secondFlag = p.readByte()
		val contentName = SeedXHelperCSS.seedXUtil.readEncStringW(p)
		val rotate = p.readByte()
		var breakout: Byte = 0
		var addContent = true
		if (BreakoutProtocol.isBreakoutEnable()) {
			if (p.GetLeftReadableBufferLength() >= 1L) {
				breakout = p.readByte()
				// Breakout numbers outside 0..10 become 0; with breakout status 4, items belonging
				// to a breakout room are not added.
				if (breakout < 0 || breakout > 10) {
					breakout = 0
				}
			}
			if (breakout.toInt() != 0 && launcherParam.breakoutStatus() == 4) {
				addContent = false
			}
		}
		Log.d(
			nameTag,
			"procContentListSubContentItem() ContentItem " + contentID + " " + contentName + " rotated = " + rotate.toInt() + " breakout = " + breakout.toInt()
		)
		val contentManager = SharingManager.getInstance().contentManager
		if (addContent) {
			val info = ContentInfo(
				contentID, contentName, contentType, contentValue,
				firstFlag.toInt() != 0, secondFlag.toInt() != 0, rotate, breakout
			)
			contentManager.addContentToNonFileListContentArray(info)
			sessionInfo.setContents(true)
		}
		// Once the number of collected items equals the announced count, file list reception
		// starts.
		if (itemCount == contentManager.numberOfNonFileListContent().toLong()) {
			contentManager.startContentFileListRecv()
		}
	}

	@Throws(Exception::class)
	private fun procContentListSubFileItem(p: TPacket) {
		// A zero first DWORD means no item; the trailing CRC is optional and becomes 0 when it
		// cannot be read.
		if (p.readDWORD() == 0L) {
			return
		}
		p.skipRead(4)
		val contentID = p.readDWORD()
		val fileID = p.readDWORD()
		p.skipRead(4)
		val hasAnnotation = p.readByte()
		p.skipRead(4)
		val fileName = SeedXHelperCSS.seedXUtil.readEncStringW(p)
		val fileInfo = SeedXHelperCSS.seedXUtil.readEncStringW(p)
		val crc: Int = try {
			p.readDWORD().toInt()
		} catch (e: Exception) {
			Log.d(nameTag, "RECV TCmdContentListSubFileItem crc field read fail.")
			0
		}
		Log.d(
			nameTag,
			"RECV FileItem contentID = " + contentID + ", fileID = " + fileID + ", fileName = " + fileName + ", hasAnnotation = " + hasAnnotation.toInt()
		)
		SharingManager.getInstance().contentManager
			.addContentFileToCurrentFileListRecvContentByContentID(
				contentID, fileID, fileName, fileInfo, hasAnnotation.toInt() == 1, crc
			)
	}

	@Throws(Exception::class)
	private fun procContentListSubAdd(p: TPacket) {
		p.skipRead(4)
		p.skipRead(4)
		val contentID = p.readDWORD()
		val contentType = p.readByte()
		val contentValue = p.readDWORD()
		val firstFlag = p.readByte()
		val secondFlag = p.readByte()
		val contentName = SeedXHelperCSS.seedXUtil.readEncStringW(p)
		var breakout: Byte = 0
		// Same breakout filter as content items; an ID already known is ignored, and new content
		// starts with rotation 0.
		if (BreakoutProtocol.isBreakoutEnable()) {
			if (p.GetLeftReadableBufferLength() >= 1L) {
				breakout = p.readByte()
				if (breakout < 0 || breakout > 10) {
					breakout = 0
				}
			}
			if (breakout.toInt() != 0 && launcherParam.breakoutStatus() == 4) {
				return
			}
		}
		val contentManager = SharingManager.getInstance().contentManager
		if (contentManager.getContentByID(contentID) != null) {
			return
		}
		val info = ContentInfo(
			contentID, contentName, contentType, contentValue,
			firstFlag.toInt() != 0, secondFlag.toInt() != 0, 0.toByte(), breakout
		)
		contentManager.addContentToNonFileListContentArray(info)
		// Unlike the list item, an added content starts its file list at once.
		contentManager.startContentFileListRecv()
	}

	@Throws(Exception::class)
	private fun procContentListSubUpdate(p: TPacket) {
		// After 8 skipped bytes the fields go to the content manager unchanged.
		p.skipRead(4)
		p.skipRead(4)
		val contentID = p.readDWORD()
		val contentType = p.readByte()
		val firstFlag = p.readByte()
		val secondFlag = p.readByte()
		val contentName = SeedXHelperCSS.seedXUtil.readEncStringW(p)
		SharingManager.getInstance().contentManager
			.procContentListSubUpdate(contentID, contentType, firstFlag, secondFlag, contentName)
	}

	@Throws(Exception::class)
	private fun procContentListSubFileUpdate(p: TPacket) {
		// After 8 skipped bytes, content ID, file ID, flag and name go to the content manager.
		p.skipRead(4)
		p.skipRead(4)
		val contentID = p.readDWORD()
		val fileID = p.readDWORD()
		val fileFlag = p.readByte()
		val fileName = SeedXHelperCSS.seedXUtil.readEncStringW(p)
		SharingManager.getInstance().contentManager
			.procContentListSubFileUpdate(contentID, fileID, fileFlag, fileName)
	}

	@Throws(Exception::class)
	private fun procContentListSubAddOnFly(p: TPacket) {
		Logout.d(nameTag, "RECV TCmdContentListSubAddOnFly and SEND TCmdMessageSubCSSAddList")
		// relay the received data from offset 5 on as a message command
		val packet = createNewPacket(6.toByte())
		// Copies the received bytes from offset 5 on into sub-command 40 sent through DTS; the CSS
		// reporter passes that on to CSS in procMessage.
		packet.write(40.toByte())
		packet.write(p.GetBuffer(), 5.toShort(), (p.GetPacketLength() - 5).toShort())
		packet.MakePacketLength()
		send(packet)
	}

	@Throws(Exception::class)
	private fun procContentListSubContentListUpdate(p: TPacket) {
		Logout.d(
			nameTag,
			"RECV TCmdContentListSubContentListUpdate (\ucee8\ud150\uce20 \ubaa9\ub85d \uac31\uc2e0)"
		)
		// 21 tells the UI, and the whole list is requested again.
		postMessage(21)
		sendContentListSubListRequest()
	}

	@Throws(Exception::class)
	private fun procContentControl(p: TPacket) {
		// Any unlisted sub-command is ignored.
		val sub = p.readByte().toInt()
		if (sub == 4) {
			procContentControlSubUploadResult(p)
		} else if (sub == 8) {
			procContentControlSubFileUploadResult(p)
		} else if (sub == 10) {
			procContentControlSubFileDownloadResult(p)
		} else if (sub == 12) {
			procContentControlSubFileData(p)
		} else if (sub == 16) {
			procContentControlSubCSSReporterNotify(p)
		}
	}

	@Throws(Exception::class)
	private fun procContentControlSubUploadResult(p: TPacket) {
		// Results for another CSS user code are ignored.
		val userCode = p.readDWORD()
		p.skipRead(4)
		val contentID = p.readDWORD()
		val result = p.readDWORD()
		if (userCode != sessionInfo.userCode4CSS) {
			return
		}
		SharingManager.getInstance().contentUploadManager.procContentControlSubUploadResult(result, contentID)
	}

	@Throws(Exception::class)
	private fun procContentControlSubFileUploadResult(p: TPacket) {
		val userCode = p.readDWORD()
		val contentID = p.readDWORD()
		val fileID = p.readDWORD()
		val result = p.readDWORD()
		// Results for another CSS user code are ignored.
		if (userCode != sessionInfo.userCode4CSS) {
			return
		}
		SharingManager.getInstance().contentUploadManager
			.procContentControlSubFileUploadResult(result, contentID, fileID)
	}

	@Throws(Exception::class)
	private fun procContentControlSubFileDownloadResult(p: TPacket) {
		val sessionCode = p.readDWORD()
		val contentID = p.readDWORD()
		val fileID = p.readDWORD()
		val result = p.readDWORD()
		// an extra field follows only on result 1
		val extra = if (result == 1L) p.readDWORD() else 0L
		Logout.d(
			nameTag,
			"RECV TCCS_FILE_DOWNLOAD_RESULT " + contentID + " " + fileID + " " + result
		)
		if (sessionCode != sessionInfo.cssSessionCode) {
			return
		}
		SharingManager.getInstance().contentManager
			.procContentControlSubFileDownloadResult(result, contentID, fileID, extra)
	}

	@Throws(Exception::class)
	private fun procContentControlSubFileData(p: TPacket) {
		// The packet goes on positioned at the file data, after the four header fields.
		val contentID = p.readDWORD()
		val fileID = p.readDWORD()
		val offset = p.readDWORD()
		val size = p.readDWORD()
		SharingManager.getInstance().contentManager
			.procContentControlSubFileData(contentID, fileID, offset, size, p)
	}

	@Throws(Exception::class)
	private fun procContentControlSubCSSReporterNotify(p: TPacket) {
		p.readDWORD()
		p.readDWORD()
		// Any non-zero byte makes this client the CSS reporter, which controls the relays in
		// procMessage and the notify senders.
		val reporter = p.readByte()
		sessionInfo.isCSSReporter = reporter.toInt() != 0
	}

	@Throws(Exception::class)
	private fun procMessageSubContentsRotateAll(p: TPacket) {
		// Reads the content ID right after the sub-command, with no skipped header fields, unlike
		// the other message handlers.
		val contentId = p.readDWORD()
		val rotation = p.readByte()
		SharingManager.getInstance().contentManager.procMessageSubContentsRotateAll(contentId, rotation)
		Log.d(
			nameTag, "procMessageSubContentsRotateAll() contentID = " + contentId + " rotate = " + rotation.toInt()
		)

		// 39 is posted only when the rotated content is the one open in view 1.
		val content = SharingManager.getInstance().getOpenContent(1)
		if (contentId == content.contentID) {
			val params = hashMapOf<String, Any>()
			params["contentID"] = contentId
			params["fileID"] = content.fileID

			postMessage(39, params)
		}
	}




    fun sendInitCSSSubRequestInfo()
    {
        // Sent through sendToInitCSS because the handshake has not completed yet.
        Logout.d(nameTag, "[Breakout] Main::sendInitCSSSubRequestInfo()")
        val packet: TPacket = createNewPacket((-56).toByte());
        packet.write(2.toByte())
        packet.write(0.toByte())
        packet.MakePacketLength()
        sendToInitCSS(packet)
    }

    //protocol user init
    fun sendInitCSSSubClientInit()
    {
        // Needs the CSS slot; a saved previous CSS user code is sent once and then cleared.
        Logout.d(nameTag, "[Breakout] Main::sendInitCSSSubClientInit()")
        if (socket_[CSS_SOCKET_ID] == null) {
            return
        }
        val p: TPacket = createNewPacket((-56).toByte())
        p.write(4.toByte())
        p.write(sessionInfo.CSSServerSocketKey.toInt())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.write(1.toByte())
        p.writeA(launcherParam.userID())
        if (sessionInfo.myInfo != null) {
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

    /**
     * Reuses the public key of the pair made in sendUserSubSessionKeyRequest; no new pair is made
     * here.
     */
    private fun sendInitCSSSubSessionKeyRequest() {
        Logout.i(nameTag, "[Breakout] Main::sendInitCSSSubSessionKeyRequest()")

        try {
            val pByte = RSACrypto.GetPublicKeyByteArray()
            val p : TPacket = createNewPacket((-56).toByte())
            p.write(10.toByte())
            p.write(sessionInfo.cssSessionCode.toInt())
            p.WriteWithLength(pByte, pByte.size.toShort())
            p.MakePacketLength()
            sendToInitCSS(p)
        }
        catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Session check and password are encrypted with the CSS cipher, so the CSS key must be set
     * first.
     */
    fun sendInitCSSSubSessionCheck() {
        Logout.d(nameTag, "[Breakout] Main::sendInitCSSSubSessionCheck()")
        val p: TPacket = createNewPacket((-56).toByte())
        p.write(8.toByte())
        SeedXHelperCSS.seedXUtil.writeEncStringA(launcherParam.sessionCheck(), p)
        SeedXHelperCSS.seedXUtil.writeEncStringA(launcherParam.sessionPassword(), p)
        p.MakePacketLength()
        sendToInitCSS(p)
    }

    //endregion

    //region Content List
    fun sendContentListSubListRequest() {
        // Goes through sendToCSS, so it is sent only after the session check succeeded.
        Log.d(nameTag, "Main::sendContentListSubListRequest()")
        val p = createNewPacket((-54).toByte())
        p.write(1.toByte())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    /**
     * Requests the files of one content, again only after CSS completion.
     */
    fun sendContentListSubFileListRequest(contentID : Long) {
        Log.d(nameTag, "Main::sendContentListSubFileListRequest()")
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
        // The annotation flag is one byte, but blockCount is written as a full Int.
        val p = createNewPacket((-55).toByte())
        p.write(9.toByte())
        p.write(sessionInfo.cssSessionCode.toInt())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.write(if(isAnnotation) 1.toByte() else 0.toByte())
        p.write(blockCount.toInt())
        p.MakePacketLength()
        sendToCSS(p)
        Logout.d(nameTag, ">> SEND TCmdContentControlSubFileDownloadRequest [C : $contentID (${java.lang.Long.toHexString(contentID)}) / F : ${java.lang.Long.toHexString(fileID)} / Anno : ${(if(isAnnotation) "YES" else "NO")}]")
    }

    /**
     * Reports a download result code back to CSS.
     */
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
        // Aborts a download by content and file ID.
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
        // Unlike the DTS-side sendMessageSubContentListUpdate, this carries no session code or
        // socket key.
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
        // A breakout byte is added only in breakout mode: 0 in the main session, otherwise the
        // room number. The contents flag is set before the packet is sent.
        Log.d(nameTag, "[화이트보드 공유 디버깅] Main::sendContentControlSubUploadPrepare() $contentType contentName = $contentName bn = ${launcherParam.breakoutNumber()}")
        val p = createNewPacket((-55).toByte())
        p.write(1.toByte())
        p.write(0)
        p.write(contentType)
        p.write(totalFiles.toInt())
        p.write(if(isApproval) 1.toByte() else 0.toByte())
        p.write(if(isAccessable) 1.toByte() else 0.toByte())
        p.write(if(isAutoDelete) 1.toByte() else 0.toByte())
        SeedXHelperCSS.seedXUtil.writeEncStringW(contentName, p)
        if (BreakoutProtocol.isBreakoutEnable()) {
            if (BreakoutProtocol.inMainSession()) {
                p.write(0.toByte())
            } else {
                p.write(launcherParam.breakoutNumber().toByte())
            }
        }
        sessionInfo.contents = true
        p.MakePacketLength()
        sendToCSS(p)
    }

    /**
     * Only the content ID is sent.
     */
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
        // Page number and file size are truncated to Int; the display name uses the CSS cipher.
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
        // Aborts one file upload.
        val p = createNewPacket((-55).toByte())
        p.write(6.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentControlSubFileUploadComplete(contentID: Long, fileID: Long) {
        // Marks one file upload as complete.
        val p = createNewPacket((-55).toByte())
        p.write(7.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendBufferToCSS(p: TPacket?) {
        // A null packet or one with nothing written is not sent.
        if (p == null || p.GetCurrentWriteIndex() == 0)
            return
        sendToCSS(p)
    }

    fun sendContentControlSubUploadComplete(contentID: Long) {
        // Marks the whole content upload as complete.
        val p = createNewPacket((-55).toByte())
        p.write(3.toByte())
        p.write(contentID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    fun sendContentControlSubBreakoutStatus(breakoutStatus: Int) {
        // The status is written as a full Int.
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
        // The length written is the draw data size plus 6, followed by the constant and the
        // length-prefixed data; with no drawing only an Int 0 follows. Example: 30 bytes of draw
        // data gives 36.
        val p = createNewPacket(6.toByte())
        p.write(6.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        if (draw != null) {
            val pb = draw.makeData()
            val packetLen: Int = pb.getCurrentWriteIndex() + 6
            p.write(packetLen)
            p.write(2018915359)
            p.WriteWithLength(pb.GetData(), pb.getCurrentWriteIndex().toShort())
        } else {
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
        // Same framing as the TFDraw version, built from the unread rest of the received packet,
        // starting at its current read position.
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
        // Clear for one file, sent only after CSS completion.
        val p = createNewPacket(6.toByte())
        p.write(7.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    private fun sendMessageSubContentsRotateAllRequest(contentID: Long, direction: Byte, tick: Long) {
        // The tick is truncated to Int, and the local code is added last.
        val p = createNewPacket(6.toByte())
        p.write(13.toByte())
        p.write(contentID.toInt())
        p.write(direction)
        p.write(tick.toInt())
        p.write(sessionInfo.myCode().toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    private fun sendMessageSubContentsDrawDataNotify(contentID: Long, fileID: Long) {
        // Sent by a non-supremacy reporter in place of the draw data itself.
        val p = createNewPacket(6.toByte())
        p.write(49.toByte())
        p.write(contentID.toInt())
        p.write(fileID.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    private fun sendMessageSubContentsDrawClearNotify(contentID: Long, fileID: Long) {
        // Sent by the reporter when a clear carries content and file IDs.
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
        // Carries the rotation and the optional timestamp taken from the DTS rotate packet.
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
        // Goes straight to DTS, bypassing send's routing, with two zero Ints ahead of the
        // timestamp.
        val p = createNewPacket(6.toByte())
        p.write(53.toByte())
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
        // The reporter's relay to CSS of a rotate-all notify received from DTS.
        val p = createNewPacket(6.toByte())
        p.write(47.toByte())
        p.write(contentID.toInt())
        p.write(rotate)
        p.write(timeStamp.toInt())
        p.MakePacketLength()
        sendToCSS(p)
    }

    //endregion
    /// region Media Control
    private fun procMediaControlSubVRLayoutPosition(packet: TPacket) {
        // After 8 skipped bytes: three WORDs, a type byte and the doc-over-background byte, of
        // which only the last is stored; read errors are logged.
        try {
            packet.skipRead(8)
            val nMaxUserNumber: Int = packet.GetWORD()
            val nImageWidth: Int = packet.GetWORD()
            val nImageHeight: Int = packet.GetWORD()
            val nType: Byte = packet.GetBYTE()
            sessionInfo.vrDocOverBackground = packet.GetBYTE()
            Logout.d(nameTag, "procMediaControlSubVRLayoutPosition -> maxUserNum : $nMaxUserNumber bgImageWidth : $nImageWidth bgImageHeight : $nImageHeight immersiveType : $nType sessionInfo.vrDocOverBackground : ${sessionInfo.vrDocOverBackground}")
        } catch (e: Exception) {
            Logout.e(nameTag, "exception in procMediaControlSubVRLayoutPosition()", e)
        }
    }

    /**
     * One chunk: offset and total size as Ints, then index, count and chunk size as shorts, so
     * values above 32767 wrap; sent directly to DTS.
     */
    fun sendMessageMediaControlSubVRDocImageOverBackground(fileOffset: Long, fileSize: Long, index: Long, sendNum: Long, sendSize: Long, data: ByteArray?) {
        val packet = createNewPacket(7.toByte())
        packet.write((-81).toByte())
        packet.write(fileOffset.toInt())
        packet.write(fileSize.toInt())
        packet.write(index.toInt().toShort())
        packet.write(sendNum.toInt().toShort())
        packet.write(sendSize.toInt().toShort())
        packet.write(data)
        packet.MakePacketLength()
        sendToDTS(packet)
    }
    //endregion
}
