/*
 * Subclass whose static getInstance_ builds a new DebugNetwork action on every call, keeping the
 * supplied Context; no dependencies are injected.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class DebugNetwork_ extends DebugNetwork {
    private Context context;

    private DebugNetwork_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
    }

    public static DebugNetwork_ getInstance_(Context context) {
        return new DebugNetwork_(context);
    }
}
