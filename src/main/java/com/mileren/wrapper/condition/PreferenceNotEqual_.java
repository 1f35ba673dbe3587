/*
 * Builds PreferenceNotEqual instances bound to a context: init sets the inherited preferences
 * field, so both values compared by evaluate come from the store of that context.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class PreferenceNotEqual_
    extends PreferenceNotEqual
{

    private Context context;

    private PreferenceNotEqual_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        preferences = Preferences_.getInstance_(context);
    }

    /**
     * Each call returns a new instance wired to the store from Preferences_.getInstance_.
     */
    public static PreferenceNotEqual_ getInstance_(Context context) {
        return new PreferenceNotEqual_(context);
    }

}
