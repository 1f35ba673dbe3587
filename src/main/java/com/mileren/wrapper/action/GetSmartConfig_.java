/*
 * Subclass whose getInstance_ returns a new GetSmartConfig on every call, with preferences
 * injected from Preferences_.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class GetSmartConfig_ extends GetSmartConfig {
    private Context context;

    private GetSmartConfig_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
        // Must run after context is assigned; execute2 writes config entries through this store.
        this.preferences = Preferences_.getInstance_(this.context);
    }

    public static GetSmartConfig_ getInstance_(Context context) {
        return new GetSmartConfig_(context);
    }
}
