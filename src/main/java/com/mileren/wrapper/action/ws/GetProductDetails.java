/*
 * Requests product details for a list of SKUs of one type from the web service. execute2 reads the
 * required type parameter, clears the cached results for that type, fills the POST request and
 * sends it. handleResponse then passes the reply to a GetProductDetailsParsor whose class name and
 * type prefix are set to the type. A missing parameter, a failed handling or any exception makes
 * execute2 return false.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ParametreNotFoundException;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.parsor.ConfigRecursiveParsor;
import com.mileren.wrapper.parsor.dto.GetProductDetailsParsor;
import com.mileren.wrapper.util.Utils;

public class GetProductDetails extends AbstractWSAction {
    public static Object lock = new Object();

    HttpPostStrategy httpStrategy;

    private boolean applyRequestParams(Context context, String type)
            throws ParametreNotFoundException {
        httpStrategy.reset();
        // If adding the auth header fails, the error is ignored and the request is still sent
        // without that header.
        try {
            addAuthHeader(context, httpStrategy);
        } catch (Exception e) {
        }

        int projectId = FeatureFlags.getProjectId();
        httpStrategy.addParam("wrapper-id-project", "" + projectId);
        httpStrategy.addParam("type", type);
        // The caller may override packageName; otherwise the app's own package name is sent.
        httpStrategy.addParam("packageName",
                getStringOrDefault("packageName", context.getPackageName()));
        httpStrategy.addParam("skuList", getStringList("skuList"));

        // Country and currency are packed into one header value, in the form
        // "country_code=<country>,currency_code=<currency>".
        httpStrategy.addHeader("x-akamai-edgescape", "country_code="+Utils.getCurrentCountry()+",currency_code="+Utils.getCurrencyCode());

        return true;
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        String type;
        try {
            type = getString("type");
            clearCachedResults(type);
            if (!applyRequestParams(context, type))
                return false;
        } catch (ParametreNotFoundException pnfe) {
            return false;
        }

        try {
            HttpWrapResponse res = httpStrategy.send(getWsUrl(), this);
            ConfigRecursiveParsor parsor = new GetProductDetailsParsor();
            parsor.setClassNameAndTypePrefix(type);
            if (!handleResponse(res, parsor)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Cache keys join actionPrefix, the type and a suffix. The responseCode suffix has no
     * underscore, so type "t" gives actionPrefix + "tresponseCode".
     */
    protected void clearCachedResults(String type) {
        preferences.removeValue(actionPrefix + type + "responseCode");
        preferences.removeValue(actionPrefix + type + "_productDetailsList");
    }
}
