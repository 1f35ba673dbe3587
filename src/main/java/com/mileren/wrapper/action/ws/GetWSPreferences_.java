/*
 * Creates GetWSPreferences instances bound to a Context and injects preferences at construction.
 * It also makes the request, response and background hooks refuse to run on the UI thread before
 * delegating to the superclass.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class GetWSPreferences_ extends GetWSPreferences {
    private Context appContext_;

    private GetWSPreferences_(Context context) {
        appContext_ = context;
        initPreferences();
    }

    public static GetWSPreferences_ getInstance_(Context context) {
        return new GetWSPreferences_(context);
    }

    @Override
    public HttpResponse sendRequestWithHeaders(String msisdn, JSONObject json, Context context, ArrayList<Header> list) throws Exception {
        // fetchWSPreferences sends through this method, so GetWSPreferences.execute as a whole
        // must be called from a background thread.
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
     * Assigns the inherited preferences field that the fetch reads for the msisdn and error keys.
     */
    private void initPreferences() {
        preferences = Preferences_.getInstance_(appContext_);
    }
}
