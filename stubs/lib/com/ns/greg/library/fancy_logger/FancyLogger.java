/*
 * Stand-in for the FancyLogger library's com.ns.greg.library.fancy_logger.FancyLogger (not served by
 * any registry): writes the message to the Android log at error level, marked with the caller's
 * priority.
 */
package com.ns.greg.library.fancy_logger;

import android.util.Log;

public final class FancyLogger {
    private FancyLogger() {
    }

    public static void e(String tag, String message, int priority) {
        Log.e(tag, "[" + priority + "] " + message);
    }
}
