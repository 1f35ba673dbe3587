/*
 * Keeps one shared ChoosePreference, built on the application context at the first getInstance_
 * call, so later calls return that object whatever context they pass. Its preferences field is
 * filled once from Preferences_.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChoosePreference_ extends ChoosePreference {

    private Context context;

    private ChoosePreference_(Context context) {
        this.context = context;
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }



    private static ChoosePreference_ instance;

    public static ChoosePreference_ getInstance_(Context context) {
        if (instance == null) {
            // The current view notifier is swapped out for null during construction and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new ChoosePreference_(context.getApplicationContext());
            instance.initPreferences();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

}
