/*
 * Base for web-service actions. It holds the preference store, a results map that parsors write
 * into, and the last HTTP status code. handleResponse turns status codes into stored response
 * codes, and only a 200 reply with a body reaches the parsor. Subclasses rely on preferences being
 * assigned before any method that reads it.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.ParametreNotFoundException;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.condition.IsAuth_;
import com.mileren.wrapper.parsor.ConfigRecursiveParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.net.HttpURLConnection;
import java.util.HashMap;

public abstract class AbstractWSAction extends Action
{
    /**
     * Derived from the runtime class; for ConsumePurchase_ the first letter is lowercased and the
     * first underscore removed, giving "consumePurchase_", which prefixes the "responseCode"
     * preference key.
     */
    public String actionPrefix = this.getClass().getSimpleName().substring(0, 1).toLowerCase() + this.getClass().getSimpleName().substring(1).replaceFirst("_", "") + "_";
    PreferenceStore preferences;

    /**
     * Null unless a caller assigns it; saveResponseCode then skips the mirror, and parsors receive
     * null.
     */
    public HashMap<String, Object> results = null;

    protected int responseCode;

    public AbstractWSAction() {
    }

    /**
     * Returns null when the WSURL param is missing, instead of throwing.
     */
    public String getWsUrl() {
        try {
            return (String)getRequiredParam("WSURL");
        } catch (ParametreNotFoundException e) {}
        
        return null;
    }

    /**
     * The header is added only when IsAuth_ reports an authenticated user and a token is stored; a
     * missing token means no header is sent.
     */
    protected void addAuthHeader(Context context, HttpPostStrategy post) throws Exception{
        IsAuth_ check = IsAuth_.getInstance_(context);
        if(check.isAuthenticated(context)){
            try {
                post.addHeader("X-AUTHENTICATION-TOKEN", preferences.getString("authenticationToken"));
            } catch (PreferenceNotFoundException e) {}
        }
    }

    protected boolean handleResponse(HttpWrapResponse res,
            ConfigRecursiveParsor parsor) throws Exception {
        // A missing response is stored as code 2, the same code used below for other non-200
        // statuses.
        if (res == null) {
            saveResponseCode(2);
            return false;
        }
        responseCode = res.getStatusCode();
        
        String content = res.getBody();
        // On 401 the stored token is removed, so the next request does not send it.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            saveResponseCode(responseCode);
            preferences.removeValue("authenticationToken");
            return false;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            saveResponseCode(responseCode);
            return false;
        } else if (responseCode != HttpURLConnection.HTTP_OK) {
            // If the error body is JSON carrying "newtonToken", that token is saved; a body that
            // is not JSON makes Gson throw out of this method.
            saveResponseCode(2);
            if(content != null){
                Gson gson = new Gson();
                @SuppressWarnings("unchecked")
                LinkedTreeMap<String, Object> ltm = gson.fromJson(content, LinkedTreeMap.class);
                if (ltm.containsKey("newtonToken"))
                    preferences.put("newtonToken", (String) ltm.get("newtonToken"));
            }
            return false;
        } else if (content == null) {
            return false;
        }

        // The shared results map is handed to the parsor first, so the parsed values land in it.
        parsor.setResults(results);
        return parsor.parseResult(content, parsor);
    }

    /**
     * Stores the code under the class-prefixed key and also mirrors it into results when that map
     * exists.
     */
    protected void saveResponseCode(int code) {
        preferences.put(actionPrefix + "responseCode", code);
        if (this.results != null) this.results.put("responseCode", code);
    }

    public String getResponseCodeKey() {
        return actionPrefix + "responseCode";
    }
    
}
