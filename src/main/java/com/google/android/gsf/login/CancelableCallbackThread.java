/*
 * A worker thread that runs a subclass's blocking work and then delivers a prepared Message to its
 * handler. cancel() only suppresses the delivery; it does not stop the work already running.
 */
package com.google.android.gsf.login;

import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs runInBackground() and then sends the callback message, unless cancel() was called.
 */
public abstract class CancelableCallbackThread extends Thread {
    protected final Message mCallbackMessage;
    /**
     * Atomic because cancel() is called from another thread while run() reads the flag on this
     * one.
     */
    protected final AtomicBoolean mIsCanceled = new AtomicBoolean(false);

    public CancelableCallbackThread(Message callbackMessage) {
        mCallbackMessage = callbackMessage;
    }

    protected abstract void runInBackground();

    public void cancel() {
        mIsCanceled.set(true);
    }

    @Override
    public void run() {
        runInBackground();
        // Checked after the work finishes, so a cancel at any time before this point keeps the
        // message from being sent.
        if (!mIsCanceled.get()) {
            mCallbackMessage.sendToTarget();
        }
    }
}
