/*
 * Subclass whose static getInstance_ builds a new DebugInappGetProductCache action on every call
 * and keeps the supplied Context.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class DebugInappGetProductCache_ extends DebugInappGetProductCache {
    private Context context;

    private DebugInappGetProductCache_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
    }

    /**
     * No caching: each call returns a separate instance.
     */
    public static DebugInappGetProductCache_ getInstance_(Context context) {
        return new DebugInappGetProductCache_(context);
    }
}
