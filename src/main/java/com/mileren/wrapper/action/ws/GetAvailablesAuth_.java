/*
 * Subclass of GetAvailablesAuth that wires in its dependencies from the construction context: the
 * preferences store and an HttpGetStrategy_ instance. A new object is built on every getInstance_
 * call.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy_;
import com.mileren.wrapper.preference.Preferences_;

public final class GetAvailablesAuth_
    extends GetAvailablesAuth
{

    private Context appContext;

    /**
     * Never assigned, so getInstance receives null for this argument.
     */
    private Object unusedObject;

    private GetAvailablesAuth_(Context context) {
        appContext = context;
        initDependencies();
    }

    private void initDependencies() {
        preferences = Preferences_.getInstance_(appContext);
        // Both dependencies are set in the constructor, before execute2 can call reset on the
        // strategy.
        httpStrategy = HttpGetStrategy_.getInstance(appContext, unusedObject);
    }

    public static GetAvailablesAuth_ getInstance_(Context context) {
        return new GetAvailablesAuth_(context);
    }
}
