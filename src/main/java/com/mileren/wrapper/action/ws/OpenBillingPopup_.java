/*
 * Creates OpenBillingPopup instances bound to a Context and injects the preferences store and the
 * HttpPostStrategy_ that execute2 posts through.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class OpenBillingPopup_ extends OpenBillingPopup {
    private Context appContext_;
    private Object parent;

    private OpenBillingPopup_(Context context) {
        appContext_ = context;
        initDependencies();
    }

    public static OpenBillingPopup_ getInstance_(Context context) {
        return new OpenBillingPopup_(context);
    }

    private void initDependencies() {
        preferences = Preferences_.getInstance_(appContext_);
        // parent is never assigned, so create receives null for it.
        postStrategy = HttpPostStrategy_.create(appContext_, parent);
    }
}
