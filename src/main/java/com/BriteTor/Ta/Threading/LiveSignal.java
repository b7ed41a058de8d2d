package com.BriteTor.Ta.Threading;

import com.BriteTor.Ta.MainSingleton.Main;

import java.util.Timer;
import java.util.TimerTask;

/** Calls Main.onTimer() once a second while started (Main sends the live signals from there). */
public class LiveSignal {
    private Timer timer;

    public void startLiveSignal() {
        stopLiveSignal();
        timer = new Timer("LiveSignal", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Main.getInstance().onTimer();
            }
        }, 1000, 1000);
    }

    public void stopLiveSignal() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
