package com.elvidex.whatsavy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import unnamed.MethodResult;

/** Plays the Dart side's end of a method call: keeps the answer that native code gives. */
public final class Answer implements MethodResult {
    public volatile boolean done;
    public volatile Object value;
    public volatile String error;

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        error = code + ": " + message;
        done = true;
    }

    @Override
    public void notImplemented() {
        error = "notImplemented";
        done = true;
    }

    /** Runs the main looper until the answer came, as it may come from a worker thread. */
    public Answer await() throws InterruptedException {
        for (int i = 0; i < 500 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done) {
                Thread.sleep(10);
            }
        }
        return this;
    }
}
