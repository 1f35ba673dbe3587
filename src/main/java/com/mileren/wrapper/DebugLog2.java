package com.mileren.wrapper;

import android.util.Log;

public class DebugLog2 {
    public static void log(String message) {
        Log.d("Wrapper", message);
    }
}
