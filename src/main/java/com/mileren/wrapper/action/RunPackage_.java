/*
 * Subclass of RunPackage kept as one process-wide instance. The first getInstance_ call builds it
 * from the application context and gives it the shared Preferences_ store before returning it.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RunPackage_
    extends RunPackage
{

    private static RunPackage_ instance_;
    private Context context;

    private RunPackage_(Context context) {
        super(context);
        this.context = context;
    }

    public static RunPackage_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and restored afterwards,
            // leaving the caller's notifier as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RunPackage_(context.getApplicationContext());
            instance_.initPreferences();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

}
