/*
 * Thin wrapper over android.util.Log that puts every message under one tag.
 */
package io.jalvato.internal.log;

import android.util.Log;

/**
 * Logs under the tag "JalvaTo". The message is formatted only when arguments are given.
 */
public class Logger {
    private static final String TAG = "JalvaTo";

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void wtf(String message, Throwable t) {
        Log.wtf(TAG, message, t);
    }

    /**
     * Formatting is skipped when there are no arguments, so a literal percent sign survives:
     * d("100%") logs as is, while d("%d sent", 3) logs "3 sent".
     */
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
