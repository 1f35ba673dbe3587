/*
 * Subclass of SetPreference that returns a new instance on every getInstance_ call. Each instance
 * is wired in its constructor to the shared Preferences_ store that execute2 writes to.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class SetPreference_
    extends SetPreference
{

    private Context context;

    private SetPreference_(Context context) {
        this.context = context;
        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

    public static SetPreference_ getInstance_(Context context) {
        return new SetPreference_(context);
    }

}
