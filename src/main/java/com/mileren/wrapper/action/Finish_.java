/*
 * Subclass whose static getInstance_ builds a new Finish action on every call, keeping the
 * supplied Context; no dependencies are injected.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class Finish_ extends Finish {
    private Context context;

    private Finish_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
    }

    public static Finish_ getInstance_(Context context) {
        return new Finish_(context);
    }
}
