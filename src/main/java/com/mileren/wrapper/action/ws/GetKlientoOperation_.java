/*
 * Subclass that fills GetKlientoOperation's preference store and POST strategy from a Context.
 * getInstance_ builds a fresh instance on every call, with these fields set before execute2 can
 * use them.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class GetKlientoOperation_
    extends GetKlientoOperation
{

    private Context context;
    private Object strategyTag;

    private GetKlientoOperation_(Context context) {
        this.context = context;
        initDependencies();
    }

    public static GetKlientoOperation_ getInstance_(Context context) {
        return new GetKlientoOperation_(context);
    }

    private void initDependencies() {
        preferenceStore = Preferences_.getInstance_(context);
        preferenceStore = Preferences_.getInstance_(context);
        httpStrategy = HttpPostStrategy_.getInstance(context, strategyTag);
    }
}
