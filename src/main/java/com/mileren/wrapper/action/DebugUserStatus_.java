/*
 * Subclass whose static getInstance_ builds a new DebugUserStatus action on every call, keeping
 * the supplied Context; nothing else is injected.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class DebugUserStatus_ extends DebugUserStatus {
    private Context context;

    private DebugUserStatus_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
    }

    public static DebugUserStatus_ getInstance_(Context context) {
        return new DebugUserStatus_(context);
    }
}
