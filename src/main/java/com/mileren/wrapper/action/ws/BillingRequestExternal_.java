/*
 * Creates a new BillingRequestExternal on each call and assigns it preferences and a GET strategy
 * built from the stored context.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class BillingRequestExternal_
    extends BillingRequestExternal
{

    /**
     * Never assigned in this class, so HttpGetStrategy_.create always receives null here.
     */
    private Object dependency;
    private Context context;

    private BillingRequestExternal_(Context context) {
        this.context = context;
        init_();
    }

    private void init_() {
        preferences = com.mileren.wrapper.preference.Preferences_.getInstance_(context);
        getStrategy = com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy_.create(context, dependency);
    }

    public static BillingRequestExternal_ getInstance_(Context context) {
        return new BillingRequestExternal_(context);
    }

}
