/*
 * Factory subclass that builds a fresh CleanOldResources for each getInstance_ call, giving it the
 * Preferences_ store for the supplied context.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class CleanOldResources_
        extends CleanOldResources {

    private Context context;

    private CleanOldResources_(Context context) {
        this.context = context;

        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }



    public static CleanOldResources_ getInstance_(Context context) {
        return new CleanOldResources_(context);
    }
}
