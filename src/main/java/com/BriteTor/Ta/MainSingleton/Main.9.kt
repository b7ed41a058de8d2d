package com.BriteTor.Ta.MainSingleton

import android.util.Log
import com.BriteTor.Ta.ContentInfo
import com.BriteTor.Ta.Crypto.RSACrypto
import com.BriteTor.Ta.Crypto.SeedXHelperCSS
import com.BriteTor.Ta.Extensions.getNameTag
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol
import com.BriteTor.Ta.Network.PacketPool
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.Utils.Logout

// Part of the Main class. It holds the senders for media control, control,
// fast control, UDP and recording commands, plus the handlers for the CSS
// init, content list and content control packets.
//
// Members of the class used here but declared in other parts:
//   fun postMessage(what: Int, obj: Any?)
//   fun postMessage(what: Int)
//   fun createNewPacket(bCmd: Byte): TPacket
//   fun send(p: TPacket)
//   fun sendInitCSSSubClientInit()
//   private fun sendInitCSSSubSessionKeyRequest()
//   fun sendInitCSSSubSessionCheck()
//   fun sendContentListSubListRequest()
object Main {

	private var connectStatus_ = 0
	private var isCSSConnectComplete_ = false
	private var isServerVersionCheckFault_ = false
	private val sessionInfo = SessionInfo()
	private val launcherParam = LauncherParameter()
	private val packetPool = PacketPool()

	fun sendMediaControlSubCAMChangePos(selectedUserCode: Long, destUserCode: Long) {
		val p = createNewPacket(7.toByte())
		p.write(9.toByte())
		// User codes are held as Long but sent as 32-bit ints; bits above 32 are dropped.
		p.write(sessionInfo.userCode.toInt())
		p.write(selectedUserCode.toInt())
		p.write(destUserCode.toInt())
		p.MakePacketLength()
		send(p)
	}

	fun sendMediaControlSubSetConferenceMode(mode: Byte) {
		val p = createNewPacket(7.toByte())
		p.write((-93).toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write(mode)
		p.MakePacketLength()
		send(p)
	}

	fun sendMediaControlSubVideoKeyFrameRequest() {
		val p = createNewPacket(7.toByte())
		p.write((-95).toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubSetAudioOnly(audioOnly: Boolean) {
		val p = createNewPacket(5.toByte())
		p.write(1.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		// Booleans go out as a single byte, 1 or 0.
		p.write((if (audioOnly) 1 else 0).toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubSetMicMuteAll(muteAll: Boolean) {
		val p = createNewPacket(5.toByte())
		p.write(6.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write((if (muteAll) 1 else 0).toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubSetMVASPosChange(enable: Boolean) {
		val p = createNewPacket(5.toByte())
		p.write(8.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write((if (enable) 1 else 0).toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubAllowShare(allow: Boolean) {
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
		val p = createNewPacket(7.toByte())
		p.write((-92).toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		// The layout, the counts and the quality are each sent as one byte, so values above 127
		// wrap to negative bytes.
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
		val p = createNewPacket(24.toByte())
		p.write(4.toByte())
		p.write(sessionInfo.userCode.toInt())
		// The gap is also truncated to 32 bits.
		p.write(gap.toInt())
		p.MakePacketLength()
		send(p)
	}

	fun sendFastControlSubSetVideoDataSend(send: Int) {
		val p = createNewPacket(24.toByte())
		p.write(6.toByte())
		p.write(sessionInfo.userCode.toInt())
		p.write(send)
		p.MakePacketLength()
		// The call is qualified with this because the parameter named send shadows the member
		// function.
		this.send(p)
	}

	fun sendUDPConnect() {
		// This packet is borrowed from the pool rather than made with createNewPacket.
		val p = packetPool.borrowMediaPacket(52.toByte())
		p.write(0.toByte())
		p.MakePacketLength()
		send(p)
		// It is returned only after send, so p must not be used past this line.
		packetPool.returnMediaPacket(p)
	}

	fun sendControlSubSessionClose() {
		val p = createNewPacket(5.toByte())
		p.write(7.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.write(1.toByte())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubStartRecording(string: String) {
		val p = createNewPacket(5.toByte())
		p.write(60.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.writeW(string)
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubStopRecording() {
		val p = createNewPacket(5.toByte())
		p.write(61.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.MakePacketLength()
		send(p)
	}

	fun sendControlSubTakePicture(string: String) {
		val p = createNewPacket(5.toByte())
		p.write(62.toByte())
		p.write(sessionInfo.sessionCode.toInt())
		p.write(sessionInfo.userCode.toInt())
		p.writeW(string)
		p.MakePacketLength()
		send(p)
	}

	@Throws(Exception::class)
	private fun procInitCSS(p: TPacket) {
		// Sub-commands other than 3, 5, 7 and 9 are ignored without a log.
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
		val serverVersion = p.readDWORD()
		val socketKey = p.readDWORD()
		// the server must report protocol version 0x00010001
		if (serverVersion != 65537L) {
			// The fault flag is set before the message is posted, so a handler of that message
			// already sees it.
			isServerVersionCheckFault_ = true
			postMessage(53, null)
			return
		}
		// The socket key is stored only after the version check passes.
		sessionInfo.CSSServerSocketKey = socketKey
		// With breakout on, the session key exchange runs first and client init is sent from the
		// key response; otherwise client init goes out at once.
		if (BreakoutProtocol.isBreakoutEnable()) {
			sendInitCSSSubSessionKeyRequest()
		} else {
			sendInitCSSSubClientInit()
		}
	}

	@Throws(Exception::class)
	private fun procInitCSSSubConnectSuccess(p: TPacket) {
		val userCode4CSS = p.readDWORD()
		// One byte is read only to move past it.
		p.readByte()
		// The reporter byte is optional; a packet ending here leaves isCSSReporter unchanged.
		if (p.GetLeftReadableBufferLength() > 0L) {
			val reporter = p.readByte()
			sessionInfo.isCSSReporter = reporter.toInt() != 0
			Logout.d(
				getNameTag(this),
				"[Breakout] procInitCSSSubConnectSuccess() CSS Reporter : " + (if (sessionInfo.isCSSReporter) "YES" else "NO")
			)
		}
		sessionInfo.userCode4CSS = userCode4CSS
		sendInitCSSSubSessionCheck()
	}

	@Throws(Exception::class)
	private fun procInitCSSSubSessionKeyResponse(p: TPacket) {
		Logout.i(
			getNameTag(this),
			"[Breakout] Main::procInitCSSSubSessionKeyResponse() Packet Length : " + p.GetPacketLength()
		)
		val keyLength = p.readWORD()
		// A zero length or a short read returns without sending client init, so the CSS handshake
		// stops at this step.
		if (keyLength == 0) {
			return
		}
		val encryptedKey = ByteArray(keyLength)
		if (!p.Read(encryptedKey, keyLength)) {
			Logout.e(getNameTag(this), "[Breakout] Main::procInitCSSSubSessionKeyResponse() read fail.")
			return
		}
		// the key arrives in reversed byte order
		RSACrypto.ReverseMemory(encryptedKey)
		// SeedXHelperCSS must be initialised before client init, because later content names are
		// read through its readEncStringW.
		val sessionKey = RSACrypto.Decoding(encryptedKey)
		SeedXHelperCSS.init(sessionKey!!)
		sendInitCSSSubClientInit()
	}

	@Throws(Exception::class)
	private fun procInitCSSSubSessionCheckResult(p: TPacket) {
		if (p.readBOOL()) {
			// A false result changes nothing; the content list is requested only after a
			// successful session check.
			isCSSConnectComplete_ = true
			connectStatus_ = 5
			postMessage(51, null)
			sendContentListSubListRequest()
		}
	}

	@Throws(Exception::class)
	private fun procContentList(p: TPacket) {
		// Unknown content list sub-commands are ignored.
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
		procContentListSubContentItem(p)
	}

	@Throws(Exception::class)
	private fun procContentListSubContentItem(p: TPacket) {
		val itemCount = p.readDWORD()
		// A zero count means an empty list; no further fields are read and file list reception is
		// never started from here.
		if (itemCount == 0L) {
			Log.d(getNameTag(this), "procContentListSubContentItem() item count == 0")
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
				// Byte is signed, so wire values 128 to 255 arrive negative; anything outside
				// 0..10 is treated as 0, meaning not a breakout content.
				if (breakout < 0 || breakout > 10) {
					breakout = 0
				}
			}
			// While breakoutStatus() is 4, breakout contents are not stored, but the count check
			// below still runs for this item.
			if (breakout.toInt() != 0 && launcherParam.breakoutStatus() == 4) {
				addContent = false
			}
		}
		Log.d(
			getNameTag(this),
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
		// File list reception starts once the stored non-file contents reach the announced total;
		// with itemCount 3 it fires on the third stored item.
		if (itemCount == contentManager.numberOfNonFileListContent().toLong()) {
			contentManager.startContentFileListRecv()
		}
	}

	@Throws(Exception::class)
	private fun procContentListSubFileItem(p: TPacket) {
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
		// A packet that ends before the crc field yields crc 0 instead of aborting the whole file
		// item.
		val crc: Int = try {
			p.readDWORD().toInt()
		} catch (e: Exception) {
			Log.d(getNameTag(this), "RECV TCmdContentListSubFileItem crc field read fail.")
			0
		}
		Log.d(
			getNameTag(this),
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
		// A contentID that is already known is ignored, so a repeated add does not duplicate it.
		if (contentManager.getContentByID(contentID) != null) {
			return
		}
		// Added contents always start with rotation 0.
		val info = ContentInfo(
			contentID, contentName, contentType, contentValue,
			firstFlag.toInt() != 0, secondFlag.toInt() != 0, 0.toByte(), breakout
		)
		contentManager.addContentToNonFileListContentArray(info)
		contentManager.startContentFileListRecv()
	}

	@Throws(Exception::class)
	private fun procContentListSubUpdate(p: TPacket) {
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
		Logout.d(getNameTag(this), "RECV TCmdContentListSubAddOnFly and SEND TCmdMessageSubCSSAddList")
		// relay the received data from offset 5 on as a message command
		val packet = createNewPacket(6.toByte())
		packet.write(40.toByte())
		// Bytes from offset 5 up to the packet length are copied; with a packet length of 105, 100
		// bytes follow the sub byte 40. Both values are narrowed to Short.
		packet.write(p.GetBuffer(), 5.toShort(), (p.GetPacketLength() - 5).toShort())
		packet.MakePacketLength()
		send(packet)
	}

	@Throws(Exception::class)
	private fun procContentListSubContentListUpdate(p: TPacket) {
		Logout.d(
			getNameTag(this),
			"RECV TCmdContentListSubContentListUpdate (\ucee8\ud150\uce20 \ubaa9\ub85d \uac31\uc2e0)"
		)
		// The list refresh is posted before a fresh list is requested.
		postMessage(21)
		sendContentListSubListRequest()
	}

	@Throws(Exception::class)
	private fun procContentControl(p: TPacket) {
		// Unknown content control sub-commands are ignored.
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
		val userCode = p.readDWORD()
		p.skipRead(4)
		val contentID = p.readDWORD()
		val result = p.readDWORD()
		// Upload results addressed to another CSS user code are dropped after all fields are read.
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
			getNameTag(this),
			"RECV TCCS_FILE_DOWNLOAD_RESULT " + contentID + " " + fileID + " " + result
		)
		// This is compared with cssSessionCode, not with sessionCode.
		if (sessionCode != sessionInfo.cssSessionCode) {
			return
		}
		SharingManager.getInstance().contentManager
			.procContentControlSubFileDownloadResult(result, contentID, fileID, extra)
	}

	@Throws(Exception::class)
	private fun procContentControlSubFileData(p: TPacket) {
		val first = p.readDWORD()
		val second = p.readDWORD()
		val third = p.readDWORD()
		val fourth = p.readDWORD()
		SharingManager.getInstance().contentManager
			.procContentControlSubFileData(first, second, third, fourth, p)
	}

	@Throws(Exception::class)
	private fun procContentControlSubCSSReporterNotify(p: TPacket) {
		// Two DWORD fields are read only to reach the reporter byte.
		p.readDWORD()
		p.readDWORD()
		val reporter = p.readByte()
		sessionInfo.isCSSReporter = reporter.toInt() != 0
	}

	@Throws(Exception::class)
	private fun procMessageSubContentsRotateAll(p: TPacket) {
		val contentId = p.readDWORD()
		val rotation = p.readByte()
		SharingManager.getInstance().contentManager.procMessageSubContentsRotateAll(contentId, rotation)
		Log.d(
			getNameTag(this), "procMessageSubContentsRotateAll() contentID = " + contentId + " rotate = " + rotation.toInt()
		)

		val content = SharingManager.getInstance().getOpenContent(1)
		// A message is posted only when the rotated content is the one returned by
		// getOpenContent(1).
		if (contentId == content.contentID) {
			val params = hashMapOf<String, Any>()
			params["contentID"] = contentId
			params["fileID"] = content.fileID

			postMessage(39, params)
		}
	}
}
