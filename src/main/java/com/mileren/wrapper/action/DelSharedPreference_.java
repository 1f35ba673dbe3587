/*
 * Subclass whose getInstance_ returns a new DelSharedPreference on every call, with its
 * PreferenceStore field filled from Preferences_ during construction.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class DelSharedPreference_ extends DelSharedPreference {
    private Context context;

    private DelSharedPreference_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
        // Runs inside the constructor only after context is stored, because Preferences_ is built
        // from it.
        this.preferences = Preferences_.getInstance_(this.context);
    }

    public static DelSharedPreference_ getInstance_(Context context) {
        return new DelSharedPreference_(context);
    }
}
