/*
 * Creates a new BillingRequest on each call and assigns its preferences and both HTTP strategies,
 * which execute2 needs for the POST and for the redirect GET.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy_;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class BillingRequest_
    extends BillingRequest
{

    private Object dependency;
    private Context context;

    private BillingRequest_(Context context) {
        this.context = context;
        init_();
    }

    private void init_() {
        // The name resolves to the field declared in BillingRequest, which hides the one in
        // AbstractWSAction.
        preferences = com.mileren.wrapper.preference.Preferences_.getInstance_(context);
        preferences = com.mileren.wrapper.preference.Preferences_.getInstance_(context);
        // Both strategies are created with dependency, which is never assigned and so is null.
        getStrategy = com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy_.create(context, dependency);
        postStrategy = com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_.create(context, dependency);
    }

    public static BillingRequest_ getInstance_(Context context) {
        return new BillingRequest_(context);
    }

}
