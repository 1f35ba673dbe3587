/*
 * Subclass whose static getInstance_ builds a new DebugOperator action on every call, keeping the
 * supplied Context; no dependencies are injected.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class DebugOperator_ extends DebugOperator {
    private Context context;

    private DebugOperator_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
    }

    public static DebugOperator_ getInstance_(Context context) {
        return new DebugOperator_(context);
    }
}
