/*
 * Supplies GetPurchases with the preferences object and POST strategy from a Context. Every
 * getInstance_ call returns a new instance with both fields set.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class GetPurchases_
    extends GetPurchases
{

    private Context context;
    private Object strategyTag;

    private GetPurchases_(Context context) {
        this.context = context;
        initDependencies();
    }

    public static GetPurchases_ getInstance_(Context context) {
        return new GetPurchases_(context);
    }

    private void initDependencies() {
        preferences = Preferences_.getInstance_(context);
        httpStrategy = HttpPostStrategy_.getInstance(context, strategyTag);
    }
}
