/*
 * Creates a new Auth on each call and assigns preferences from Preferences_.getInstance_, which
 * execute2 needs.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class Auth_
    extends Auth
{

    private Context context;
    
    private Auth_(Context context) {
        this.context = context;
        init_();
    }

    private void init_() {
        preferences = com.mileren.wrapper.preference.Preferences_.getInstance_(context);
    }

    public static Auth_ getInstance_(Context context) {
        return new Auth_(context);
    }

}
