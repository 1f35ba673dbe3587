/*
 * Writes debug messages to the Android log under the tag "Wrapper".
 */
package com.mileren.wrapper;

import android.util.Log;

public class WrapperLog {
    public static void log(String message) {
        Log.d("Wrapper", message);
    }
}
