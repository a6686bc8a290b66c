/*
 * The level methods do nothing. Only log writes, at Android's info level under the caller's tag.
 */
package io.selrerix.android.device;

import android.util.Log;

/**
 * The SDK's log. Its callers drop their messages, so the levels take none.
 */
public final class Logger {
    private Logger() {}

    public static void trace() {
    }

    public static void debug() {
    }

    public static void info() {
    }

    public static void warn() {
    }

    public static void error() {
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
