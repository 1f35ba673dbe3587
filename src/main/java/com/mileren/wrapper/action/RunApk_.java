/*
 * Wires RunApk to the preference store and keeps one shared instance. It is built on the
 * application context, with the current OnViewChangedNotifier swapped out during construction and
 * restored after.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RunApk_
    extends RunApk
{

    private static RunApk_ instance_;
    private Context context;

    private RunApk_(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * One shared instance, so the thread waiting for the game and WrapperActivity, which
     * notifies RunApk.getInstance(), use one monitor; it is built on the application context.
     */
    public static RunApk_ getInstance_(Context context) {
        // Later calls return the first instance, whatever context they pass.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RunApk_(context.getApplicationContext());
            // The store is set before the instance is returned, so instances from getInstance_
            // always have preferences for run and execute2.
            instance_.initPreferences();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

}
