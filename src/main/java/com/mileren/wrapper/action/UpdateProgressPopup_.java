/*
 * Subclass of UpdateProgressPopup that returns a new instance on every getInstance_ call. Each
 * instance is given the shared Preferences_ store when it is constructed.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class UpdateProgressPopup_
    extends UpdateProgressPopup
{

    private Context context;

    private UpdateProgressPopup_(Context context) {
        this.context = context;
        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

    public static UpdateProgressPopup_ getInstance_(Context context) {
        return new UpdateProgressPopup_(context);
    }

}
