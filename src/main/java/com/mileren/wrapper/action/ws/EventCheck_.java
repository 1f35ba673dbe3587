/*
 * Subclass of EventCheck that keeps the construction context, loads preferences from it, and is
 * created fresh by each getInstance_ call. Only requestWithHeaders and the request start and
 * failure callbacks are checked to run off the UI thread before they pass on to EventCheck.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class EventCheck_
    extends EventCheck
{

    /**
     * Used only to resolve preferences.
     */
    private Context context_;

    private EventCheck_(Context context) {
        context_ = context;
        initPreferences();
    }

    @Override
    public HttpResponse requestWithHeaders(String query, JSONObject postData, Context context, ArrayList<Header> headers)
        throws Exception
    {
        // The config fetch goes through this override, so execute must not run on the main thread.
        BackgroundExecutor.checkBgThread();
        return super.requestWithHeaders(query, postData, context, headers);
    }

    @Override
    protected void onRequestFailed(String actionName, Context context, boolean willRetry)
    {
        BackgroundExecutor.checkBgThread();
        super.onRequestFailed(actionName, context, willRetry);
    }

    @Override
    protected void onRequestStarted(Context context)
    {
        BackgroundExecutor.checkBgThread();
        super.onRequestStarted(context);
    }

    private void initPreferences() {
        // Runs in the constructor, ahead of any call that reads preferences.
        preferences = Preferences_.getInstance_(context_);
    }

    public static EventCheck_ getInstance_(Context context) {
        return new EventCheck_(context);
    }
}
