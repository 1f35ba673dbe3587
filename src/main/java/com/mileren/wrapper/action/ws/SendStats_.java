/*
 * Creates SendStats instances bound to a Context and injects preferences at construction. It also
 * adds UI-thread checks to the request, response and background hooks before delegating to the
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

public final class SendStats_ extends SendStats {
    private Context appContext_;

    private SendStats_(Context context) {
        appContext_ = context;
        initPreferences();
    }

    /**
     * Each call returns a new, unshared instance.
     */
    public static SendStats_ getInstance_(Context context) {
        return new SendStats_(context);
    }

    @Override
    public HttpResponse sendRequestWithHeaders(String msisdn, JSONObject json, Context context, ArrayList<Header> list) throws Exception {
        // Throws when reached from the UI thread; SendStats.execute itself never calls this path.
        BackgroundExecutor.checkBgThread();
        return super.sendRequestWithHeaders(msisdn, json, context, list);
    }

    @Override
    protected void handleResponse(String response, Context context, boolean mustAutoLogin) {
        BackgroundExecutor.checkBgThread();
        super.handleResponse(response, context, mustAutoLogin);
    }

    @Override
    protected void runInBackground(Context context) {
        BackgroundExecutor.checkBgThread();
        super.runInBackground(context);
    }

    /**
     * Fills the inherited preferences field from Preferences_ for this Context.
     */
    private void initPreferences() {
        preferences = Preferences_.getInstance_(appContext_);
    }
}
