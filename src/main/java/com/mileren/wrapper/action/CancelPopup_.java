/*
 * Factory subclass that creates a new CancelPopup on every getInstance_ call and fills its
 * preferences field from Preferences_ for the given context.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class CancelPopup_
        extends CancelPopup {

    private Context context;

    private CancelPopup_(Context context) {
        this.context = context;

        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

    public static CancelPopup_ getInstance_(Context context) {
        return new CancelPopup_(context);
    }
}
