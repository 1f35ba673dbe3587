/*
 * Subclass whose static getInstance_ builds a new Exit action on every call, keeping the supplied
 * Context; nothing is injected.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class Exit_ extends Exit {
    private Context context;

    private Exit_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
    }

    public static Exit_ getInstance_(Context context) {
        return new Exit_(context);
    }
}
