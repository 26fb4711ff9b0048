package com.torrerex.hnem.electric.exception;

import android.util.Log;

import com.pgyersdk.crash.PgyCrashManager;

/**
 * Reports an uncaught exception to crash reporting, then hands it on to the handler that was the
 * default when this one was made.
 */
public class SimpleUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UncaughtException";
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        PgyCrashManager.reportCaughtException(null, ex instanceof Exception ? (Exception) ex : new Exception(ex));
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
