/*
 * Empties the injected preference store through its clear method and returns true once that call
 * returns.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;

public class ClearPreferences extends Action {

    @Override
    public boolean execute2(Context context) throws Exception {

        preferences.clear();

        return true;
    }

    PreferenceStore preferences;


}
