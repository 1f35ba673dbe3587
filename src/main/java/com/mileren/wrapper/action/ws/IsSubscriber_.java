/*
 * Creates IsSubscriber instances bound to a Context and injects the preferences store and the
 * HttpGetStrategy_ used for the status request.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class IsSubscriber_ extends IsSubscriber {
    private Context appContext_;
    private Object parent;

    private IsSubscriber_(Context context) {
        appContext_ = context;
        initDependencies();
    }

    public static IsSubscriber_ getInstance_(Context context) {
        return new IsSubscriber_(context);
    }

    private void initDependencies() {
        preferences = Preferences_.getInstance_(appContext_);
        // parent is never assigned, so the strategy is created with a null parent.
        httpGetStrategy = HttpGetStrategy_.create(appContext_, parent);
    }
}
