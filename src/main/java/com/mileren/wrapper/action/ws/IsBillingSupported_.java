/*
 * Creates IsBillingSupported instances bound to a Context and injects their preferences store and
 * an HttpPostStrategy_ before first use.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class IsBillingSupported_ extends IsBillingSupported {
    private Context appContext_;
    private Object parent;

    private IsBillingSupported_(Context context) {
        appContext_ = context;
        initDependencies();
    }

    public static IsBillingSupported_ getInstance_(Context context) {
        return new IsBillingSupported_(context);
    }

    private void initDependencies() {
        preferences = Preferences_.getInstance_(appContext_);
        // parent is never assigned, so create always receives null for it.
        postStrategy = HttpPostStrategy_.create(appContext_, parent);
    }
}
