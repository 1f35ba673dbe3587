/*
 * Factory subclass that creates a new DebugGetSharedPreference on each getInstance_ call and fills
 * its preferences field from Preferences_ for the given context.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class DebugGetSharedPreference_
        extends DebugGetSharedPreference {

    private Context context;

    private DebugGetSharedPreference_(Context context) {
        this.context = context;

        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }



    public static DebugGetSharedPreference_ getInstance_(Context context) {
        return new DebugGetSharedPreference_(context);
    }
}
