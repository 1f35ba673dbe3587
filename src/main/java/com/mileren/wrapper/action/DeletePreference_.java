/*
 * Subclass whose getInstance_ returns a new DeletePreference on every call, with preferences
 * injected from Preferences_.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class DeletePreference_ extends DeletePreference {
    private Context context;

    private DeletePreference_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
        // Must run after context is assigned; execute2 depends on this field being set.
        preferences = Preferences_.getInstance_(context);
    }

    public static DeletePreference_ getInstance_(Context context) {
        return new DeletePreference_(context);
    }
}
