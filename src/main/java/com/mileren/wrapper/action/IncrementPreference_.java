/*
 * Subclass of IncrementPreference that fills the preferences field from Preferences_.getInstance_
 * in its constructor, so the store is set before execute2 can run.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class IncrementPreference_
    extends IncrementPreference
{

    /**
     * Kept only to build the store in initPreferences.
     */
    private Context context;

    private IncrementPreference_(Context context) {
        this.context = context;
        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

    /**
     * Each call returns a fresh instance wired to the store from Preferences_.getInstance_.
     */
    public static IncrementPreference_ getInstance_(Context context) {
        return new IncrementPreference_(context);
    }

}
