package com.BriteTor.Ta

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.sessionInfo

/**
 * The meeting's audio session: audio focus (loss pauses capture and playback, gain resumes them), the
 * route (Bluetooth SCO when connected, else the loudspeaker) and the stereo mode (media playback while
 * the microphone is muted, voice communication while it is open).
 */
class AudioController(context: Context, private val output: GainControlImplementor, private val input: GainControlImplementor) :
    AudioManager.OnAudioFocusChangeListener {

    /** One side (microphone or speaker) of the audio: its mute, gain and pause. */
    interface GainControlImplementor {
        fun isMute(): Boolean
        fun gain(): Float
        fun setGain(value: Float)
        fun setMute(value: Boolean)
        fun setPause()
        fun setResume()
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusRequest: AudioFocusRequest? = null

    fun setup() {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(this)
            .build()
        audioManager.requestAudioFocus(request)
        focusRequest = request
        changeAudioStereoMode()
    }

    fun changeAudioStereoMode() {
        val stereo = input.isMute()
        sessionInfo.stereoMode = stereo
        audioManager.mode = if (stereo) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
    }

    @Suppress("DEPRECATION")
    fun changeRoutePath() {
        if (config.isConnectBluetooth) {
            audioManager.isSpeakerphoneOn = false
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else {
            if (audioManager.isBluetoothScoOn) {
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
            }
            audioManager.isSpeakerphoneOn = true
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                input.setPause()
                output.setPause()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                input.setResume()
                output.setResume()
                changeRoutePath()
            }
        }
    }

    @Suppress("DEPRECATION")
    fun release() {
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }
}
