// Stand-in for the app's logging library (com.fenvolin.lib.log): writes to android.util.Log.
package com.fenvolin.lib.log;

import android.util.Log;

public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return LoggerFactory.getLogger(tag);
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public void e(String message, Throwable e) {
        Log.e(tag, message, e);
    }

    /**
     * Logs an event of a module with its key / value pairs; a Throwable among them is logged with
     * its stack trace.
     */
    public void eu(String module, String event, Object... args) {
        StringBuilder text = new StringBuilder(module).append(':').append(event);
        Throwable error = null;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                error = (Throwable) arg;
            } else {
                text.append(' ').append(arg);
            }
        }
        Log.e(tag, text.toString(), error);
    }
}
