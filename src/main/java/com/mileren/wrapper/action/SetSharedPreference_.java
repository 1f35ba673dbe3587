/*
 * Subclass of SetSharedPreference that returns a new instance on every getInstance_ call. Each one
 * is given the shared Preferences_ store in its constructor, before execute2 can read from it.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class SetSharedPreference_
    extends SetSharedPreference
{

    private Context context;

    private SetSharedPreference_(Context context) {
        this.context = context;
        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

    public static SetSharedPreference_ getInstance_(Context context) {
        return new SetSharedPreference_(context);
    }

}
