package com.tellanix.uim.utils;

import android.util.Log;

/**
 * Records an error the caller recovers from by skipping the rest of its work (e.g. a collection
 * changed while it was being walked), with the stack of the place that hit it.
 */
public final class ErrorHandler {

    private static final String TAG = "ErrorHandler";

    private ErrorHandler() {
    }

    public static void handle() {
        Log.w(TAG, "skipped after a recoverable error", new Throwable());
    }
}
