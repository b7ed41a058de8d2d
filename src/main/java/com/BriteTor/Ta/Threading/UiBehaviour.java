package com.BriteTor.Ta.Threading;

import android.os.Handler;
import android.os.Looper;

/** A piece of UI work that runs on the main looper, now or after a delay. */
public class UiBehaviour implements Runnable {
    private static Handler handler;
    private Runnable block;

    public static UiBehaviour instanceOf(Runnable block) {
        UiBehaviour behaviour = new UiBehaviour();
        behaviour.block = block;
        return behaviour;
    }

    private static synchronized Handler handler() {
        Looper looper = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != looper) handler = new Handler(looper);
        return handler;
    }

    @Override
    public void run() {
        if (block != null) block.run();
    }

    /** Drops this behaviour if it is still waiting to run. */
    public UiBehaviour removePrevious() {
        handler().removeCallbacks(this);
        return this;
    }

    public void dispatch() {
        handler().post(this);
    }

    public void dispatch(long delayMillis) {
        handler().postDelayed(this, delayMillis);
    }
}
