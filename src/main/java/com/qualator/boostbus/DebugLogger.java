/*
 * Maps the bus's four log calls onto Log.d, Log.i and Log.e under the tag the caller gives.
 */
package com.qualator.boostbus;

import android.util.Log;

/**
 * The bus's log, over android.util.Log.
 */
public final class DebugLogger {

    private static final DebugLogger INSTANCE = new DebugLogger();

    public static DebugLogger getInstance() {
        return INSTANCE;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void log(String tag, String message) {
        Log.i(tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void error(String tag, Throwable e) {
        // The throwable goes in twice: its toString as the message and the throwable itself, so
        // logcat prints that line followed by the stack trace.
        Log.e(tag, String.valueOf(e), e);
    }
}
