/*
 * Subclass of WaitMainActivity held as one process-wide instance, created lazily from the
 * application context. The superclass constructor stores it in the static field that execute2
 * waits on.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WaitMainActivity_
    extends WaitMainActivity
{

    private static WaitMainActivity_ instance_;
    private Context context;

    private WaitMainActivity_(Context context) {
        super(context);
        this.context = context;
    }

    public static WaitMainActivity_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared during construction and then restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WaitMainActivity_(context.getApplicationContext());
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init() {
    }

}
