/*
 * Writes throwables to Android's error log under one shared tag, with their stack traces.
 */
package com.velmeren.isskit.Helpers;

import android.util.Log;

public class LogManager {
    private static final String TAG = "Velmeren";

    public static void log(Throwable ex) {
        Log.e(TAG, ex.getMessage(), ex);
    }

    public static void log(Throwable ex, String text) {
        Log.e(TAG, text, ex);
    }
}
