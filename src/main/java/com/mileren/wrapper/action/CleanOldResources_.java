package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class CleanOldResources_
        extends CleanOldResources {

    private Context context2;

    private CleanOldResources_(Context context) {
        context2 = context;

        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context2);
    }



    /**
     * Each call creates a new instance whose preferences are bound to the given context.
     */
    public static CleanOldResources_ getInstance_(Context context) {
        return new CleanOldResources_(context);
    }
}
