/*
 * init copies the debug mode setting into the shared DebugLogger.enabled flag, and it must run
 * first: attach only reads that flag. While the flag is on, attach turns WebView content debugging
 * on, and release turns it back off.
 */
package com.mileren.wrapper.util;

import android.content.Context;
import android.webkit.WebView;

import com.mileren.sharedatalib.debug.DebugModeManager;
import com.mileren.wrapper.DebugLogger;

/**
 * Debug logging of the wrapper while the debug mode (DebugModeManager) is on: the debug logger is
 * enabled and the web views can be inspected.
 */
public class DebugLog {

    /**
     * Whether this class has turned WebView debugging on. It makes attach and release each change
     * the process-wide setting at most once.
     */
    private static boolean webViewDebugging = false;

    public static void init(Context context) {
        try {
            DebugLogger.enabled = DebugModeManager.getDebugEnabled(context);
        } catch (Exception e) {
            // Any failure while reading the mode leaves logging off instead of passing the
            // exception on.
            DebugLogger.enabled = false;
        }
    }

    public static void attach(WebView webView) {
        if (DebugLogger.enabled && !webViewDebugging) {
            WebView.setWebContentsDebuggingEnabled(true);
            webViewDebugging = true;
        }
    }

    /**
     * Called when the main activity is destroyed; DebugLogger.enabled stays as it is, because the
     * activity reads it afterwards to keep the process alive in debug mode.
     */
    public static void release(Context context) {
        if (webViewDebugging) {
            WebView.setWebContentsDebuggingEnabled(false);
            webViewDebugging = false;
        }
    }
}
