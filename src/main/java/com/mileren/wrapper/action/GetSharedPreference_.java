/*
 * Subclass whose getInstance_ returns a new GetSharedPreference on every call, with its
 * PreferenceStore injected from Preferences_.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class GetSharedPreference_ extends GetSharedPreference {
    private Context context;

    private GetSharedPreference_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
        // Runs within the constructor after context is stored, so execute2 always finds
        // preferences set.
        this.preferences = Preferences_.getInstance_(this.context);
    }

    public static GetSharedPreference_ getInstance_(Context context) {
        return new GetSharedPreference_(context);
    }
}
