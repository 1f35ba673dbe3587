/*
 * Factory subclass that creates a new CleanData on every getInstance_ call and fills its
 * preferences field from Preferences_ for the given context.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class CleanData_
        extends CleanData {

    private Context context;

    private CleanData_(Context context) {
        this.context = context;

        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }



    public static CleanData_ getInstance_(Context context) {
        return new CleanData_(context);
    }
}
