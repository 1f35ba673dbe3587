/*
 * A call runs in this order: execute fills a JSONObject through the add*Params groups, then
 * sendRequest, request and requestWithHeaders post it to buildUrl. The response comes back with
 * its body buffered, and its code and any error are recorded in the preferences. The default
 * execute passes a 200 body to handleResponse. Subclasses change the call by overriding
 * getEndpoint, buildUrl or execute. The public preferences field must be set before any method
 * that reads it, and the inProgress flag, which runInBackground toggles, controls isBackground.
 * The many add*, send* and is* aliases all forward to a single implementation.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;
import android.os.Build;

import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.ManageNetwork;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.Utils;
import com.mileren.wrapper.util.WrapperInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the operator web-service actions: builds the JSON request, posts it to the action's URL
 * and hands back the HTTP response. Subclasses override execute(Context); execute2 runs it.
 * The URL is the action's "WSURL" parameter when it is a valid URL, else the "prefixUrl"
 * preference followed by the action's endpoint.
 */
public abstract class WebServiceAbstract extends Action {

    /**
     * Applies to both the connection timeout and the read timeout in requestWithHeaders.
     */
    static final int TIMEOUT_MS = 30000;

    /**
     * This field stays null until a subclass or caller sets it; every method that reads it throws
     * NullPointerException before then.
     */
    public PreferenceStore preferences;

    private boolean inProgress = false;

    public WebServiceAbstract() {
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        // This is the entry point for Action; subclasses change their behaviour by overriding
        // execute, not this method.
        return execute(context);
    }

    /**
     * Default call: the common fields, posted to the action's URL; a 200 answer is stored in the
     * preferences.
     */
    public boolean execute(Context context) throws Exception {
        // The groups write disjoint keys, so the order of the calls does not change the request.
        JSONObject json = new JSONObject();
        addBaseParams(json);
        addRequestParams(json);
        addContextParams(context, json);
        addUserParams(json);
        String msisdn = preferences.getString("buongiorno_wrap_proto_msisdn", "");
        HttpResponse response = sendRequest(msisdn, json, context);
        // requestWithHeaders has already stored the code, so a non-200 answer just returns false
        // without being parsed.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return false;
        }
        // handleResponse swallows parse errors, so any 200 answer returns true, even one whose
        // body is not a valid configuration.
        handleResponse(Utils.readStream(response.getEntity().getContent()), context, false);
        return true;
    }

    // ---------------------------------------------------------------- URL

    /** Name of the call in the web-service API. */
    String getActionName() {
        // For example, "GetUserStatus" becomes "getUserStatus". An empty class name would make
        // substring(0, 1) throw StringIndexOutOfBoundsException.
        String name = getClassName();
        return name.substring(0, 1).toLowerCase() + name.substring(1);
    }

    /**
     * getEndpointPath and getEndpoint both default to the action name. Subclasses override either
     * one, as UpdateWebviews does with getEndpoint.
     */
    String getEndpointPath() {
        return getActionName();
    }

    String getEndpoint() {
        return getEndpointPath();
    }

    public boolean isValidUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }
        try {
            return URI.create(url).getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Without a known MSISDN the call goes through the operator's identifying gateway
     * ("prefixUrlWassup") when one is configured.
     */
    public String getBaseUrl(String msisdn) {
        String base = null;
        // A null or empty MSISDN tries the gateway prefix; when that is absent or invalid,
        // prefixUrl is used. prefixUrl is not validated, and a missing one yields just "/".
        if (msisdn == null || msisdn.length() == 0) {
            base = preferences.getString("prefixUrlWassup", null);
        }
        if (!isValidUrl(base)) {
            base = preferences.getString("prefixUrl", "");
        }
        // For example, a prefix ending in "/api" becomes "/api/", so the endpoint can be appended
        // directly.
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base;
    }

    public String buildUrl(String msisdn) {
        // A valid WSURL is used exactly as given, with no endpoint appended. A non-String value or
        // an invalid URL falls back to base plus endpoint.
        Object url = getParamOrDefault("WSURL", null);
        if (url instanceof String && isValidUrl((String) url)) {
            return (String) url;
        }
        return getBaseUrl(msisdn) + getEndpoint();
    }

    /** "GetUserStatus (https://...)" for error messages. */
    String describeCall(String msisdn) {
        String url;
        try {
            // Any exception from buildUrl, such as one caused by unset preferences, is replaced by
            // "?", so a description is always produced.
            url = buildUrl(msisdn);
        } catch (Exception e) {
            url = "?";
        }
        return getClassName() + " (" + url + ")";
    }

    // ---------------------------------------------------------------- request JSON

    /** Product, project and wrapper identification. */
    public void addBaseParams(JSONObject json) throws JSONException {
        // The "" + form turns each value into a string, so a null value is sent as the text
        // "null".
        json.put("wrapper-id-project", "" + FeatureFlags.getProjectId());
        json.put("wrapper-id-content", "" + FeatureFlags.getContentId());
        json.put("wrapper-id-uniq", "" + WrapperInfo.WrapperIdUniq);
        json.put("wrapper-version", "" + WrapperInfo.VersionWrapper);
        // This is the "version" that UpdateWebviews stores from the configuration; it is empty
        // until a configuration has been stored.
        json.put("workflow-version", preferences.getString("version", ""));
    }

    /**
     * addBaseFields, addCommonParams and addDefaultFields all forward to addBaseParams, so
     * changing that one method changes all three.
     */
    public void addBaseFields(JSONObject json) throws JSONException {
        addBaseParams(json);
    }

    public void addCommonParams(JSONObject json) throws JSONException {
        addBaseParams(json);
    }

    public void addDefaultFields(JSONObject json) throws JSONException {
        addBaseParams(json);
    }

    /** Where and in which language the request is made. */
    public void addRequestParams(JSONObject json) throws JSONException {
        // A null country code is sent as the text "null". The timestamp goes out as a number of
        // milliseconds, unlike the string fields around it.
        json.put("wrapper-country", "" + Utils.getCountryIso(null));
        json.put("wrapper-lang", "" + Utils.getCurrentLanguage());
        json.put("wrapper-timestamp", System.currentTimeMillis());
    }

    public void addRequestFields(JSONObject json) throws JSONException {
        addRequestParams(json);
    }

    /** The device, its SIM operator and the game package. */
    public void addContextParams(Context context, JSONObject json) throws JSONException {
        // Only the first two entries are read, and a null entry is sent as "".
        String[] operator = Utils.getOperatorInfo(context);
        json.put("wrapper-operator", operator[0] == null ? "" : operator[0]);
        json.put("wrapper-operator-name", operator[1] == null ? "" : operator[1]);
        json.put("wrapper-device-id", "" + Utils.getHashedAndroidId());
        json.put("wrapper-device-model", "" + Build.MODEL);
        json.put("wrapper-os", "ANDROID");
        json.put("wrapper-os-version", "" + Build.VERSION.RELEASE);
        // If getPackageInfo fails, the exception is swallowed after game-package is already set,
        // so the request goes out without game-version.
        try {
            json.put("game-package", context.getPackageName());
            json.put("game-version", "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
        }
    }

    public void addContextFields(Context context, JSONObject json) throws JSONException {
        addContextParams(context, json);
    }

    public void addDeviceInfo(Context context, JSONObject json) throws JSONException {
        addContextParams(context, json);
    }

    /**
     * This variant takes no context and uses whichever one Utils.getAnyContext supplies;
     * UpdateWebviews relies on it.
     */
    public void addDeviceParams(JSONObject json) throws JSONException {
        addContextParams(Utils.getAnyContext(), json);
    }

    /** What is known of the user. */
    public void addUserParams(JSONObject json) throws JSONException {
        // The status key is the same literal that User keeps as its private status key.
        json.put(User.KEY_USER_ID, preferences.getString(User.KEY_USER_ID, ""));
        json.put("wrapper-user-status", preferences.getString("user_status", ""));
        json.put("wrapper-subscribed-pid", preferences.getString("wrapper-subscribed-pid", ""));
    }

    public void addUserFields(Context context, JSONObject json) throws JSONException {
        addUserParams(json);
    }

    public void addSessionFields(JSONObject json) throws JSONException {
        json.put("wrapper-nb-launch", preferences.getWrapperLaunch());
        // The game launch count is sent as the stored string, or "0" when none is stored.
        json.put("game-nb-launch", preferences.getString("GameNbLaunch", "0"));
    }

    public void addMsisdn(JSONObject json, String msisdn) throws JSONException {
        json.put("msisdn", msisdn == null ? "" : msisdn);
    }

    // ---------------------------------------------------------------- request

    public HttpResponse request(String msisdn, JSONObject json, Context context) throws Exception {
        // Passing an empty list rather than null means no extra headers are added.
        return requestWithHeaders(msisdn, json, context, new ArrayList<Header>());
    }

    public HttpResponse sendRequest(String msisdn, JSONObject json, Context context) throws Exception {
        return request(msisdn, json, context);
    }

    public HttpResponse sendRequestWithHeaders(String msisdn, JSONObject json, Context context, ArrayList<Header> headers) throws Exception {
        return requestWithHeaders(msisdn, json, context, headers);
    }

    /**
     * Posts the JSON to buildUrl(msisdn). The answer's body is read before returning, so the
     * caller can read it at leisure. The HTTP code is stored as "<Class>HttpResultCode" (0 when
     * there is no answer); an error code or a failed connection stores wsLastError/wsLastName,
     * and a failed connection rethrows.
     */
    public HttpResponse requestWithHeaders(String msisdn, JSONObject json, Context context, ArrayList<Header> headers) throws Exception {
        // These steps run before the try block, so an exception from the hook, the network forcing
        // or a malformed URL propagates without any result code or error being stored.
        onRequestStarted(context);
        // The preference is compared with "true" ignoring case.
        if ("true".equalsIgnoreCase(preferences.getString("WebServiceForceHipriNetwork", "false"))) {
            ManageNetwork.forceMobileNetwork(context);
        }
        HttpPost post = new HttpPost(buildUrl(msisdn));
        // HttpPost.addHeader appends, so two headers with the same name are both sent.
        if (headers != null) {
            for (Header header : headers) {
                post.addHeader(header);
            }
        }
        // A null JSON object is sent as "{}".
        StringEntity entity = new StringEntity(json == null ? "{}" : json.toString(), "UTF-8");
        entity.setContentType("application/json; charset=utf-8");
        post.setEntity(entity);

        // A new client is made for every call and shut down in the finally block, so no connection
        // is reused between calls.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
            HttpResponse response = client.execute(post);
            if (response.getEntity() != null) {
                // BufferedHttpEntity reads the whole body into memory, so it can still be read
                // after the shutdown in the finally block. A missing entity is replaced by an
                // empty one, so callers' getEntity().getContent() always has something to read.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            } else {
                StringEntity empty = new StringEntity("", "UTF-8");
                empty.setContentType("application/json");
                response.setEntity(empty);
            }
            int code = response.getStatusLine().getStatusCode();
            preferences.putWsHttpResultCode(this, code);
            // A 4xx or 5xx answer stores something like "404:Not Found" and names the call. The
            // response is still returned, so the caller sees the code.
            if (code >= 400) {
                preferences.put("wsLastError", code + ":" + response.getStatusLine().getReasonPhrase());
                onRequestFailed(getClassName(), context, false);
            }
            return response;
        } catch (IOException e) {
            preferences.putWsHttpResultCode(this, 0); // no answer
            preferences.put("wsLastError", e.getClass().getSimpleName() + ":" + e.getMessage());
            onRequestFailed(getClassName(), context, false);
            throw e;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * This hook does nothing by default and runs first in every request.
     */
    protected void onRequestStarted(Context context) {
    }

    /** Names the failed call for the next screen (WebView reports wsLastName/wsLastError). */
    protected void onRequestFailed(String actionName, Context context, boolean willRetry) {
        // Subclasses can override this; requestWithHeaders always passes getClassName() as the
        // name.
        preferences.put("wsLastName", actionName);
    }

    /** Stores the keys of a JSON answer in the preferences. */
    protected void handleResponse(String response, Context context, boolean mustAutoLogin) {
        try {
            // Gson maps the answer onto ConfigParsor, which then parses it into the preferences. A
            // null or malformed answer is ignored.
            new Gson().fromJson(response, ConfigParsor.class).parse(context);
        } catch (Exception e) {
        }
    }

    /** Runs the call on the calling (background) thread, without progress popup; a failure is dropped. */
    protected void runInBackground(Context context) {
        // The previous value is saved so that a nested run restores it: if an outer call already
        // set inProgress, it remains true afterwards.
        boolean wasInProgress = inProgress;
        setInProgress(true);
        try {
            // For its whole run, execute2 sees isBackground() as true, so subclasses skip their
            // popup handling.
            execute2(context);
        } catch (Exception e) {
        } finally {
            setInProgress(wasInProgress);
        }
    }

    // ---------------------------------------------------------------- progress

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * True when the call runs unseen (a background process, or one already showing progress):
     * no progress popup is shown or cancelled.
     */
    public boolean isBackground() {
        if (inProgress) {
            return true;
        }
        // The parameter counts as true only as Boolean.TRUE or the exact string "true"; the string
        // "TRUE" gives false.
        Object flag = getParamOrDefault("isBackgroundProcess", Boolean.FALSE);
        return Boolean.TRUE.equals(flag) || "true".equals(flag);
    }

    /**
     * Both aliases return isBackground rather than the inProgress field alone, so the background
     * parameter counts as well.
     */
    public boolean isInProgress() {
        return isBackground();
    }

    public boolean isProgressShown() {
        return isBackground();
    }
}
