/*
 * Factory subclass that creates a new DebugGetPreference on each getInstance_ call and fills its
 * preferences field from Preferences_ for the given context.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class DebugGetPreference_
        extends DebugGetPreference {

    private Context context;

    private DebugGetPreference_(Context context) {
        this.context = context;

        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }



    public static DebugGetPreference_ getInstance_(Context context) {
        return new DebugGetPreference_(context);
    }
}
