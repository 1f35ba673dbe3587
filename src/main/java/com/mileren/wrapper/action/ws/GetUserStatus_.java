/*
 * Builds GetUserStatus objects tied to an application Context and fills the inherited preferences
 * field from Preferences_ during construction. It also wraps each request, response and background
 * hook so that it first checks it is not on the UI thread, then delegates unchanged to the
 * superclass.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class GetUserStatus_ extends GetUserStatus {
    private Context appContext_;

    private GetUserStatus_(Context context) {
        appContext_ = context;
        initPreferences();
    }

    /**
     * Each call constructs a fresh instance, and nothing is cached here.
     */
    public static GetUserStatus_ getInstance_(Context context) {
        return new GetUserStatus_(context);
    }

    @Override
    public HttpResponse sendRequest(String msisdn, JSONObject json, Context context)
            throws Exception {
        // BackgroundExecutor.checkBgThread throws when called from the UI thread, so blocking
        // network work fails fast instead of running there.
        BackgroundExecutor.checkBgThread();
        return super.sendRequest(msisdn, json, context);
    }

    @Override
    public HttpResponse sendRequestWithHeaders(String msisdn, JSONObject json, Context context, ArrayList<Header> list) throws Exception {
        BackgroundExecutor.checkBgThread();
        return super.sendRequestWithHeaders(msisdn, json, context, list);
    }

    @Override
    protected void handleResponse(String msisdn, Context context, boolean mustAutoLogin) {
        BackgroundExecutor.checkBgThread();
        super.handleResponse(msisdn, context, mustAutoLogin);
    }

    @Override
    protected void runInBackground(Context context) {
        BackgroundExecutor.checkBgThread();
        super.runInBackground(context);
    }

    /**
     * Runs in the constructor, so preferences is set before any inherited method can read it.
     */
    private void initPreferences() {
        preferences = Preferences_.getInstance_(appContext_);
    }
}
