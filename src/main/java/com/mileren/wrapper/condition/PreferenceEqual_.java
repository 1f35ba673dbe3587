/*
 * Makes PreferenceEqual instances whose inherited preferences field is set at construction, so
 * both pref1 and pref2 are read from the store of the context passed to getInstance_.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class PreferenceEqual_
    extends PreferenceEqual
{

    private Context context;

    private PreferenceEqual_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        preferences = Preferences_.getInstance_(context);
    }

    /**
     * Each call returns a new instance wired to the store from Preferences_.getInstance_.
     */
    public static PreferenceEqual_ getInstance_(Context context) {
        return new PreferenceEqual_(context);
    }

}
