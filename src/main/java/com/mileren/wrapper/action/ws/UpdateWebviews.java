/*
 * Runs the configuration request in four steps: bind a context and store, build the JSON request
 * from the stored md5 plus the request, device and user fields, post it through requestWithHeaders
 * with an optional country header, and store any changed configuration. Every answer is first
 * reported through WrapperEvents, before its code is judged. The method returns true when the
 * configuration is unchanged or a new one was stored. It returns false for any other code, a bad
 * body or any exception. A foreground call refreshes tracking before the request and cancels the
 * popup afterwards, even when the call fails.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.preference.Preferences_;
import com.mileren.wrapper.util.Utils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the process configuration from the config server. The stored "md5" is sent, so the
 * server answers 304 (nothing) when the configuration is unchanged; a new one (200) is stored in
 * "jsonConfig" with its "md5" and "version". The HTTP code lands in UpdateWebviewsHttpResultCode,
 * which RestartOnJsonUpdate reads.
 */
public class UpdateWebviews extends WebServiceAbstract {

    protected Context appContext;

    public UpdateWebviews() {
    }

    /**
     * A null md5 is sent as "", so the key is always present. On a first launch with nothing
     * stored the request carries "md5":"".
     */
    public static JSONObject createBaseObject(String md5) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("md5", md5 == null ? "" : md5);
        return json;
    }

    /** Binds the action to the application's context and store before a call. */
    public void prepare(Context context) {
        // Each field is bound only once, so the first context given wins and later calls keep it.
        // The application context is preferred whenever it is non-null.
        if (appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (preferences == null) {
            preferences = Preferences_.getInstance_(appContext);
        }
    }

    /** The action's WSURL, else the "updateConfUrl" preference, else prefixUrl + endpoint. */
    public String buildUrl(String msisdn) {
        Object url = getParamOrDefault("WSURL", null);
        if (url instanceof String && isValidUrl((String) url)) {
            return (String) url;
        }
        String confUrl = preferences.getString("updateConfUrl", null);
        if (isValidUrl(confUrl)) {
            return confUrl;
        }
        return getBaseUrl(msisdn) + getEndpoint();
    }

    @Override
    String getEndpoint() {
        // This replaces the class-derived name, which getActionName would give as
        // "updateWebviews".
        return "getConfig";
    }

    @Override
    public boolean execute(Context context) throws Exception {
        prepare(context);
        // Only foreground calls refresh tracking; the finally block mirrors this check when it
        // cancels the popup.
        if (!isBackground()) {
            Utils.refreshTracking();
        }
        try {
            JSONObject json = createBaseObject(preferences.getString("md5", ""));
            addRequestParams(json);
            addDeviceParams(json);
            addUserParams(json);

            // An empty MSISDN makes getBaseUrl try the gateway prefix first. That prefix is
            // reached only when neither WSURL nor updateConfUrl is valid.
            String msisdn = preferences.getString("buongiorno_wrap_proto_msisdn", "");
            ArrayList<Header> headers = new ArrayList<Header>();
            String countryCode = Utils.getCountryIso(appContext);
            // The header is added only when getCountryIso returns a value.
            if (countryCode != null) {
                headers.add(new BasicHeader("x-country-code", countryCode));
            }
            HttpResponse response = requestWithHeaders(msisdn, json, appContext, headers);
            int code = response.getStatusLine().getStatusCode();
            // The body can still be read here because requestWithHeaders buffers it and replaces a
            // missing entity with an empty one.
            String body = Utils.readStream(response.getEntity().getContent());

            // The code is sent as a string (for example "304"), and an empty body is passed as
            // null.
            WrapperEvents.getInstance().sendJsonUpdate("getCacheWebView", "" + code, null,
                    body.length() > 0 ? body : null, preferences);

            // 304 and 204 both mean the configuration is unchanged: the call succeeds and nothing
            // is stored.
            if (code == HttpStatus.SC_NOT_MODIFIED || code == HttpStatus.SC_NO_CONTENT) {
                return true;
            }
            if (code != HttpStatus.SC_OK) {
                return false;
            }
            // A 200 body that is not JSON throws here. The catch below turns that into false, with
            // nothing stored.
            JSONObject config = new JSONObject(body);
            String md5 = config.optString("md5", "");
            if (md5.length() == 0) {
                return false;
            }
            // The configuration is stored only when its md5 differs from the stored one, so an
            // identical answer rewrites nothing. md5 is the last of the three keys written.
            if (!md5.equals(preferences.getString("md5", ""))) {
                preferences.put("jsonConfig", body);
                preferences.put("version", config.optString("version", ""));
                preferences.put("md5", md5);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (!isBackground()) {
                Utils.cancelPopup();
            }
        }
    }
}
