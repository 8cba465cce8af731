package com.peldatia.locker.security;

public abstract class TaskRunnable implements Runnable {
    /**
     * A plain flag, not Thread interruption; subclasses must poll isInterrupted themselves. It is
     * volatile so that an interrupt from another thread reaches the worker.
     */
    protected volatile boolean mInterrupted = false;

    public void interrupt() {
        mInterrupted = true;
    }

    public boolean isInterrupted() {
        return mInterrupted;
    }
}
