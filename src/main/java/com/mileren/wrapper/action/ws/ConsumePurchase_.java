/*
 * Creates a new ConsumePurchase on each call and assigns preferences and a POST strategy, both of
 * which execute2 uses; dependency stays null.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class ConsumePurchase_
    extends ConsumePurchase
{

    private Object dependency;
    private Context context;

    private ConsumePurchase_(Context context) {
        this.context = context;
        init_();
    }

    private void init_() {
        preferences = com.mileren.wrapper.preference.Preferences_.getInstance_(context);
        postStrategy = com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_.create(context, dependency);
    }

    public static ConsumePurchase_ getInstance_(Context context) {
        return new ConsumePurchase_(context);
    }

}
