/*
 * Subclass of SubscribeCheck that returns a new instance on every getInstance_ call. Each instance
 * is given the shared Preferences_ store in its constructor, where execute2 records the result.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class SubscribeCheck_
    extends SubscribeCheck
{

    private Context context;

    private SubscribeCheck_(Context context) {
        this.context = context;
        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

    public static SubscribeCheck_ getInstance_(Context context) {
        return new SubscribeCheck_(context);
    }

}
