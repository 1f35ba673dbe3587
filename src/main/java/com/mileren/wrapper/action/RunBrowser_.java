/*
 * Subclass of RunBrowser kept as one process-wide instance. The first getInstance_ call builds it
 * from the application context and gives it the shared Preferences_ store before returning it.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RunBrowser_
    extends RunBrowser
{

    private static RunBrowser_ instance_;
    private Context context;

    private RunBrowser_(Context context) {
        super(context);
        this.context = context;
    }

    public static RunBrowser_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is detached while the instance is built and is put
            // back afterwards, so the caller's notifier is unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RunBrowser_(context.getApplicationContext());
            instance_.initPreferences();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }

}
