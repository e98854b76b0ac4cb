/*
 * Thin wrappers that pass each message to android.util.Log at the matching level under one fixed
 * tag, so all output from the SDK can be filtered by that tag in logcat.
 */
package com.nordaza.tagmanager.util;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log under one tag.
 */
public final class Logger {

    private static final String TAG = "TagManager";

    private Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
