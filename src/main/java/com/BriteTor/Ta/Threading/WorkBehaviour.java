package com.BriteTor.Ta.Threading;

/** A piece of work that runs on its own background thread. */
public abstract class WorkBehaviour implements Runnable {
    @Override
    public abstract void run();

    public void execute() {
        new Thread(this, getClass().getSimpleName()).start();
    }
}
