/*
 * Subclass whose static getInstance_ builds a new DebugLogcat action on every call, keeping the
 * supplied Context; no dependencies are injected.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class DebugLogcat_ extends DebugLogcat {
    private Context context;

    private DebugLogcat_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
    }

    public static DebugLogcat_ getInstance_(Context context) {
        return new DebugLogcat_(context);
    }
}
