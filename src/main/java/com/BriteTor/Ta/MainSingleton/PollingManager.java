package com.BriteTor.Ta.MainSingleton;

import com.BriteTor.Ta.TFXPollData;

/** The receiver of poll data and poll control; nothing in this app registers one. */
public class PollingManager {
    private static final PollingManager instance = new PollingManager();

    public interface PollingReceiver {
        void onReceivePollData(long receiver, TFXPollData pollData);
        void onReceivePollControl(long receiver, byte pollingID, byte cmd);
    }

    private PollingReceiver pollingReceiver;

    public static PollingManager getInstance() { return instance; }

    public PollingReceiver getPollingReceiver() { return pollingReceiver; }
}
