/*
 * Writes debug-level lines to the Android log only while the public static flag is true; otherwise
 * messages are dropped.
 */
package com.mileren.wrapper;

import android.util.Log;

/**
 * Debug log of the wrapper. enabled is set while the debug mode is on (util.DebugLog.init); the
 * main activity then keeps the process alive when it closes.
 */
public class DebugLogger {
    public static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
