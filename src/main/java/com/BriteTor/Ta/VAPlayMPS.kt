/*
 * Sends this client's audio and video as media packets and plays the ones that arrive. The
 * companion's senders build each packet through newPacket and hand it to Main.send, and a video
 * frame goes out as numbered fragments. On receipt, readHeader and readPayload parse a packet.
 * Audio is written to an AudioTrack kept per sender code, stream audio goes to the single track
 * that startMACAudioStream opens, and video fragments are joined into a frame that decode feeds to
 * a MediaCodec H.264 decoder drawing onto a surface. The playback flags are volatile and read
 * without the lock, while the tracks, decoder and frame buffer are used only inside the
 * @Synchronized methods. The decoder is built lazily by decode and released by stop,
 * pauseVideoDecoding or a decoding error; start only raises the running flag.
 */
package com.BriteTor.Ta

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.BriteTor.Ta.Camera.VideoEncoder
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.Utils.Logout
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Plays the media the server relays: audio (one AudioTrack per sender, and one for the MAC stream) and
 * H.264 video decoded by MediaCodec onto the render pipeline's client surface.
 *
 * Media packet layout (cmd 10 video, 11 audio, 50 stream audio; the server forwards them unchanged).
 * After the 4-byte header, little-endian:
 *   BYTE sub-command (1 = data), DWORD sender user code, DWORD sequence number, DWORD timestamp (ms),
 *   video:        BYTE flags (1 = key frame), WORD width, WORD height, WORD fragment index,
 *                 WORD fragment count, WORD n, n bytes of H.264 Annex B (a key frame starts with SPS/PPS);
 *                 a frame is cut into fragments of at most FRAGMENT bytes, all with the frame's sequence;
 *   audio/stream: WORD sample rate, BYTE channels, WORD n, n bytes of 16-bit PCM.
 */
class VAPlayMPS {
    companion object {
        const val VIDEO: Byte = 10
        const val AUDIO: Byte = 11
        const val FRAGMENT = 1000
        /**
         * Quiet time in ms before another sender may take over the picture. lastVideoTime starts
         * at minus this value, and resetLastVideoTime puts it back there, so the hold test fails
         * for any clock reading of zero or more.
         */
        private const val VIDEO_HOLD = 2000L

        /**
         * Writes the common header fields in the layout order: sub-command 1, this client's user
         * code, the sequence, and a millisecond reading of the monotonic clock truncated to 32
         * bits. That clock is not wall time, so receivers can only use differences between
         * timestamps, as measureJitter does.
         */
        private fun newPacket(cmd: Byte, seq: Int): TPacket = Main.createNewPacket(cmd).apply {
            write(1.toByte())
            write(sessionInfo.myCode().toInt())
            write(seq)
            write((System.nanoTime() / 1_000_000).toInt())
        }

        /**
         * Only the first length bytes of pcm are sent, and the count is written as a 16-bit WORD.
         * MakePacketLength runs after the last write, so the header covers the whole body.
         */
        fun sendAudio(seq: Int, pcm: ByteArray, length: Int, sampleRate: Int, channels: Int) {
            val p = newPacket(AUDIO, seq)
            p.write(sampleRate.toShort())
            p.write(channels.toByte())
            p.write(pcm.copyOf(length), length.toShort())
            p.MakePacketLength()
            Main.send(p)
        }

        fun sendVideo(seq: Int, frame: ByteArray, key: Boolean, width: Int, height: Int) {
            // This is ceiling division. A 2500-byte frame gives (2500 + 999) / 1000 = 3 fragments
            // of 1000, 1000 and 500 bytes; an empty frame gives 0, and nothing is sent.
            val count = (frame.size + FRAGMENT - 1) / FRAGMENT
            for (i in 0 until count) {
                // The end index is clipped by min, so the last fragment carries only the
                // remainder.
                val piece = frame.copyOfRange(i * FRAGMENT, min(frame.size, (i + 1) * FRAGMENT))
                // Every fragment of a frame carries the same sequence, which the receiver uses to
                // tell one frame's fragments from the next.
                val p = newPacket(VIDEO, seq)
                p.write((if (key) 1 else 0).toByte())
                p.write(width.toShort())
                p.write(height.toShort())
                p.write(i.toShort())
                p.write(count.toShort())
                p.write(piece, piece.size.toShort())
                p.MakePacketLength()
                Main.send(p)
            }
        }
    }

    private class Media(val sender: Long, val seq: Long, val time: Long)

    /**
     * Skips the sub-command byte, then reads the three DWORDs. Kotlin evaluates arguments left to
     * right, so the reads follow the layout order: sender, sequence, timestamp.
     */
    private fun readHeader(p: TPacket) = Media(p.skipRead(1).readDWORD(), p.readDWORD(), p.readDWORD())

    /**
     * Reads a WORD count and then that many bytes. It returns null when Read returns false, and a
     * count of 0 yields an empty array.
     */
    private fun readPayload(p: TPacket): ByteArray? {
        val data = ByteArray(p.readWORD())
        return if (p.Read(data, data.size)) data else null
    }

    var isVideoAudioPlayRunning = false
        private set

    @Volatile private var mute = config.isOutputMute()
    @Volatile private var audioPaused = false
    @Volatile private var noUserVoice = false
    @Volatile private var udp = false
    /**
     * One track per sender code, built from the rate and channels of that sender's first packet.
     * Later packets from the same sender are written to the existing track whatever format they
     * declare.
     */
    private val tracks = HashMap<Long, AudioTrack>()
    /**
     * The highest sequence taken per sender. It is updated for every played packet, but compared
     * only while udp is set.
     */
    private val lastAudioSeq = HashMap<Long, Long>()
    private var macTrack: AudioTrack? = null
    /**
     * Kept so that a track opened later by startMACAudioStream starts at the last volume set.
     */
    private var macVolume = 1f

    private var jitter = 0f
    private var lastArrival = 0L
    private var lastTime = 0L

    private var decoder: MediaCodec? = null
    private var decoderWidth = 0
    private var decoderHeight = 0
    private var outputSurface: Surface? = null
    private var receiveVideo = true
    private var videoPaused = false
    private var waitKeyFrame = true
    private var firstKeyFrameSeen = false
    private var videoUser = 0L
    private var lastVideoTime = -VIDEO_HOLD
    private var frameSeq = -1L
    private var nextFragment = 0
    private val frame = ByteArrayOutputStream()
    /**
     * Atomic because readFrameCountAndReset reads and clears it without taking the object's lock.
     */
    private val frameCount = AtomicInteger()
    private var originalWidth = 0
    private var originalHeight = 0
    private var firstKeyFrameListener: (() -> Unit)? = null

    fun start() {
        isVideoAudioPlayRunning = true
    }

    @Synchronized
    fun stop() {
        isVideoAudioPlayRunning = false
        // Every per-sender track is released and forgotten, so the next audio packet from any
        // sender builds a fresh one.
        tracks.values.forEach { it.release() }
        tracks.clear()
        lastAudioSeq.clear()
        stopMACAudioStream()
        releaseDecoder()
    }

    fun changeAudioTransferNetwork(isUDP: Boolean) {
        udp = isUDP
    }

    fun setMute(mute: Boolean) {
        this.mute = mute
    }

    fun pauseAudioDecoding() {
        audioPaused = true
    }

    fun resumeAudioDecoding() {
        audioPaused = false
    }

    fun setNoUserVoicePlayback(noPlayback: Boolean) {
        noUserVoice = noPlayback
    }

    @Synchronized
    fun ProcMediaAudioFromMPS(p: TPacket) {
        val m = readHeader(p)
        val rate = p.readWORD()
        val channels = p.readByte().toInt()
        val pcm = readPayload(p) ?: return
        // The estimate is updated before the mute and pause checks, so it keeps tracking arrivals
        // while nothing is played.
        measureJitter(m.time)
        if (mute || audioPaused || noUserVoice) return
        // Over UDP packets may come late or twice: only newer ones are played.
        if (udp && m.seq <= (lastAudioSeq[m.sender] ?: -1L)) return
        // With udp set and a stored sequence of 7, a packet numbered 7 or 5 is dropped and 8 is
        // played.
        lastAudioSeq[m.sender] = m.seq
        // If newTrack fails it returns null, this packet is dropped, and the next packet from that
        // sender tries to build the track again.
        val track = tracks[m.sender] ?: newTrack(rate, channels, 16)?.also { tracks[m.sender] = it } ?: return
        // A non-blocking write returns at once with the bytes it could queue, so a full track
        // never holds the lock while it waits.
        track.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING)
    }

    @Synchronized
    fun procStreamAudio(p: TPacket) {
        // The header and the 3 bytes of rate and channels are read only to reach the payload; the
        // track's format comes from startMACAudioStream. Packets that arrive with no track open
        // are dropped.
        readHeader(p)
        p.skipRead(3)
        val pcm = readPayload(p) ?: return
        if (mute || audioPaused) return
        macTrack?.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING)
    }

    @Synchronized
    fun startMACAudioStream(codec: Byte, sampleRate: Int, bitsPerSample: Byte, channels: Byte) {
        // The previous track is released first, so at most one stream track exists.
        stopMACAudioStream()
        macTrack = newTrack(sampleRate, channels.toInt(), bitsPerSample.toInt())?.apply { setVolume(macVolume) }
    }

    @Synchronized
    fun stopMACAudioStream() {
        macTrack?.release()
        macTrack = null
    }

    @Synchronized
    fun setMACAudioVolume(volume: Float) {
        macVolume = volume
        macTrack?.setVolume(volume)
    }

    private fun newTrack(rate: Int, channels: Int, bits: Int): AudioTrack? = try {
        // Any channel count other than 2 is played as mono, and any bit depth other than 8 as
        // 16-bit PCM.
        val mask = if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val encoding = if (bits == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
        // The buffer holds at least rate × channels × bits / 16 bytes, which is half a second:
        // 16000 Hz mono 16-bit gives 16000 bytes. play starts the track at once, so stream writes
        // are heard as they arrive. Any exception, such as an unsupported format, is logged and
        // yields null.
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(mask).setEncoding(encoding).build())
            .setBufferSizeInBytes(max(AudioTrack.getMinBufferSize(rate, mask, encoding), rate * channels * bits / 16))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build().apply { play() }
    } catch (e: Exception) {
        Logout.e(nameTag, "audio track refused", e)
        null
    }

    /** Interarrival jitter in ms (RFC 3550), from the senders' timestamps. */
    private fun measureJitter(time: Long) {
        // One estimate is shared by all senders' audio packets. D is the arrival spacing minus the
        // timestamp spacing, and jitter moves 1/16 of the way toward it. Packets sent 20 ms apart
        // that arrive 35 ms apart give d = 15, taking jitter from 0 to 0.9375. The first packet
        // only records its times.
        val now = System.nanoTime() / 1_000_000
        if (lastArrival != 0L) {
            val d = abs((now - lastArrival) - (time - lastTime)).toFloat()
            jitter += (d - jitter) / 16
        }
        lastArrival = now
        lastTime = time
    }

    fun getInterJitter(): Float = jitter

    /**
     * Returns the frames rendered since the previous call and restarts the count at 0.
     */
    fun readFrameCountAndReset(): Int = frameCount.getAndSet(0)

    /**
     * Fallback size for decode when a video packet carries width or height 0.
     */
    fun setOriginalVideoSize(width: Int, height: Int) {
        originalWidth = width
        originalHeight = height
    }

    /**
     * The listener is invoked by decode on the thread running ProcMediaVideoFromMPS while the lock
     * is held, at most once per restart.
     */
    fun setVideoFirstKeyFrameReceiveListener(listener: () -> Unit) {
        firstKeyFrameListener = listener
    }

    /** Video starts again: wait for a key frame and report it. */
    @Synchronized
    fun setRestartMPSVideoReceive() {
        waitKeyFrame = true
        firstKeyFrameSeen = false
    }

    @Synchronized
    fun setMPSVideoReceiveStatus(receive: Boolean) {
        receiveVideo = receive
    }

    /** Lets the next key frame from any sender take over the picture. */
    @Synchronized
    fun resetLastVideoTime() {
        lastVideoTime = -VIDEO_HOLD
    }

    @Synchronized
    fun pauseVideoDecoding() {
        videoPaused = true
        // With no decoder and videoPaused set, incoming video is dropped until
        // resumeVideoDecoding.
        releaseDecoder()
    }

    @Synchronized
    fun resumeVideoDecoding(surface: Surface) {
        // decode uses the surface the next time it builds a decoder, which happens on the first
        // frame because pausing released it. Restarting makes that fresh decoder begin at a key
        // frame, which carries SPS/PPS.
        outputSurface = surface
        videoPaused = false
        setRestartMPSVideoReceive()
    }

    @Synchronized
    fun ProcMediaVideoFromMPS(p: TPacket) {
        val m = readHeader(p)
        // Only bit 0 of the flags byte marks a key frame.
        val key = p.readByte().toInt() and 1 == 1
        val width = p.readWORD()
        val height = p.readWORD()
        val index = p.readWORD()
        val count = p.readWORD()
        val data = readPayload(p) ?: return
        // The packet is fully read before this check, so a dropped packet leaves nothing unread.
        if (!receiveVideo || videoPaused) return
        val now = System.nanoTime() / 1_000_000
        // One picture is shown: another sender takes over at a key frame once the current one has been quiet for 2 s.
        if (m.sender != videoUser) {
            // Suppose sender A was last seen at t = 10000. A packet from B at 11500 is dropped
            // because 1500 < 2000. B's key frame fragment 0 at 12100 is accepted, and from then on
            // A is the one held off.
            if (now - lastVideoTime < VIDEO_HOLD || !key || index != 0) return
            videoUser = m.sender
            waitKeyFrame = true
        }
        // Refreshed by every packet from the shown sender, including fragments rejected below.
        lastVideoTime = now
        if (index == 0) {
            // Fragment 0 always starts a new frame and discards any frame only partly joined.
            frame.reset()
            frameSeq = m.seq
            nextFragment = 0
        }
        // Fragments must come in order with the frame's sequence. If fragment 1 of 3 is lost,
        // fragment 2 fails here and the frame is never decoded. After a complete frame,
        // nextFragment equals count, so duplicate fragments are rejected too.
        if (m.seq != frameSeq || index != nextFragment) return
        frame.write(data)
        if (++nextFragment < count) return
        // The key flag and size come from the last fragment; sendVideo writes the same values into
        // every fragment.
        decode(frame.toByteArray(), key, if (width > 0) width else originalWidth, if (height > 0) height else originalHeight, m.time)
    }

    private fun decode(bytes: ByteArray, key: Boolean, width: Int, height: Int, time: Long) {
        // Until a key frame has gone through since a restart, takeover or error, other frames are
        // skipped.
        if (waitKeyFrame && !key) return
        try {
            // The decoder is built on first use and rebuilt whenever the frame size changes. Its
            // maximum input size is width × height bytes, so 640×480 allows 307200.
            if (decoder == null || width != decoderWidth || height != decoderHeight) {
                releaseDecoder()
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height)
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                    // A surface given by resumeVideoDecoding is preferred over
                    // VideoEncoder.client.
                    configure(format, outputSurface ?: VideoEncoder.client, null, 0)
                    start()
                }
                decoderWidth = width
                decoderHeight = height
            }
            val c = decoder ?: return
            // This is reached only for a frame that passed the key-frame check, so the listener
            // fires on the first decodable key frame after a restart.
            if (waitKeyFrame) {
                waitKeyFrame = false
                if (!firstKeyFrameSeen) {
                    firstKeyFrameSeen = true
                    firstKeyFrameListener?.invoke()
                }
            }
            // A frame larger than an input buffer goes in as partial frames.
            var offset = 0
            while (offset < bytes.size) {
                // Waits up to 10 ms, since the timeout is in microseconds. If no buffer frees up,
                // the rest of this frame is not queued.
                val input = c.dequeueInputBuffer(10_000)
                if (input < 0) break
                val buffer = c.getInputBuffer(input) ?: break
                buffer.clear()
                val n = min(buffer.remaining(), bytes.size - offset)
                buffer.put(bytes, offset, n)
                offset += n
                // Timestamps go from ms to µs. Every chunk but the last is flagged as a partial
                // frame.
                c.queueInputBuffer(input, 0, n, time * 1000, if (offset < bytes.size) MediaCodec.BUFFER_FLAG_PARTIAL_FRAME else 0)
                // Output is drained after each queue, so input buffers keep coming free.
                render(c)
            }
        } catch (e: Exception) {
            Logout.e(nameTag, "video decoding failed", e)
            // After any failure the decoder is dropped and video waits for a key frame, which
            // builds a new decoder.
            releaseDecoder()
            waitKeyFrame = true
        }
    }

    private fun render(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // With a timeout of 0, this takes every buffer that is ready, renders each to the
            // surface, and skips other negative codes such as format changes.
            val output = c.dequeueOutputBuffer(info, 0)
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER) break
            if (output >= 0) {
                c.releaseOutputBuffer(output, true)
                // Only complete frames are counted, so partial outputs do not inflate the frame
                // rate.
                if (info.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME == 0) frameCount.incrementAndGet()
            }
        }
    }

    private fun releaseDecoder() {
        val c = decoder ?: return
        // The field is cleared before stop, so even when stop or release throws, the next decode
        // builds a new decoder.
        decoder = null
        try {
            c.stop()
            c.release()
        } catch (e: Exception) {
            Logout.e(nameTag, "video decoder release failed", e)
        }
    }
}
