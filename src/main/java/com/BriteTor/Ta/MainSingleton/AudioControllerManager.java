package com.BriteTor.Ta.MainSingleton;

import android.os.SystemClock;

import com.BriteTor.Ta.AudioController;

/** The meeting's microphone and speaker gain controllers, and the listener for speaker levels. */
public class AudioControllerManager {
    private static final AudioControllerManager instance = new AudioControllerManager();

    public interface AudioListener {
        /** The loudest user of the last volume report and its level. */
        void onAudioOutputLevelChanged(int userCode, int level);
    }

    private AudioController.GainControlImplementor audioInputController;
    private AudioController.GainControlImplementor audioOutputController;
    private AudioListener audioListener;

    public static AudioControllerManager getInstance() { return instance; }

    public AudioController.GainControlImplementor getAudioInputController() { return audioInputController; }
    public void setAudioInputController(AudioController.GainControlImplementor c) { audioInputController = c; }
    public AudioController.GainControlImplementor getAudioOutputController() { return audioOutputController; }
    public void setAudioOutputController(AudioController.GainControlImplementor c) { audioOutputController = c; }
    public AudioListener getAudioListener() { return audioListener; }
    public void setAudioListener(AudioListener l) { audioListener = l; }

    /** Capture clock in milliseconds as a DWORD, the time base of media timestamps and receiver reports. */
    public long GetCurrentCaptureTime() { return SystemClock.elapsedRealtime() & 0xFFFFFFFFL; }
}
