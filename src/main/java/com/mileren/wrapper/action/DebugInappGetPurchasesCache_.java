/*
 * Subclass whose static getInstance_ builds a new DebugInappGetPurchasesCache action on every call
 * and keeps the supplied Context.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class DebugInappGetPurchasesCache_ extends DebugInappGetPurchasesCache {
    private Context context;

    private DebugInappGetPurchasesCache_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
    }

    /**
     * Every call yields a fresh instance; nothing is shared between calls.
     */
    public static DebugInappGetPurchasesCache_ getInstance_(Context context) {
        return new DebugInappGetPurchasesCache_(context);
    }
}
