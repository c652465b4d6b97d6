/*
 * Each method logs only when the set level is at or below the message's android.util.Log priority.
 * A level of Log.ERROR keeps only errors, and Log.VERBOSE keeps all.
 */
package com.briraren.apm.android.util.logging;

import android.util.Log;

/**
 * Writes to android.util.Log under the tag "BrirarenAPM", dropping messages below the level
 * (Log.DEBUG unless set).
 */
public class AndroidLogger implements Logger {
    private static final String TAG = "BrirarenAPM";
    /**
     * Any int is accepted. A value above Log.ERROR (6), such as Log.ASSERT, drops every message.
     */
    private int level = Log.DEBUG;

    @Override
    public void error(String message) {
        if (level <= Log.ERROR) {
            Log.e(TAG, message);
        }
    }

    @Override
    public void error(String message, Throwable cause) {
        if (level <= Log.ERROR) {
            Log.e(TAG, message, cause);
        }
    }

    @Override
    public void warning(String message) {
        if (level <= Log.WARN) {
            Log.w(TAG, message);
        }
    }

    @Override
    public void info(String message) {
        if (level <= Log.INFO) {
            Log.i(TAG, message);
        }
    }

    @Override
    public void debug(String message) {
        if (level <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    @Override
    public void verbose(String message) {
        // Verbose is the lowest priority, so it shows only when the level is lowered to
        // Log.VERBOSE, not at the default Log.DEBUG.
        if (level <= Log.VERBOSE) {
            Log.v(TAG, message);
        }
    }

    @Override
    public void setLogLevel(int level) {
        this.level = level;
    }
}
