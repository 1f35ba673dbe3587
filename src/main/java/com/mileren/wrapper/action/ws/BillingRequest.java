/*
 * Requests a purchase from the billing service. It POSTs the token, project id and billing params
 * to WSURL and reads a redirect URL from the JSON reply. For external payments it opens that URL
 * in a WebView and blocks until a callback fills callbackResults. Otherwise it GETs the URL and
 * parses the reply into results. The action returns true only when a redirect URL was received and
 * handled.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ParametreNotFoundException;
import com.mileren.wrapper.action.WebView;
import com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.parsor.dto.BillingRequestParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;

public class BillingRequest
    extends AbstractWSAction
{

    /**
     * A static map shared by all instances and WrapperActivity; it carries the callback values and
     * also serves as the monitor waited on below.
     */
    public static HashMap callbackResults = new HashMap();

    HttpPostStrategy postStrategy;
    HttpGetStrategy getStrategy;
    /**
     * Hides the inherited preferences field; code in this class reads this one.
     */
    PreferenceStore preferences;

    public BillingRequest()
    {
    }

    @Override
    public boolean execute2(Context context)
        throws Exception
    {
        try
        {
            // The strategy is reset before the header and params for this call are added.
            postStrategy.reset();
            postStrategy.addHeader("X-AUTHENTICATION-TOKEN", preferences
                    .getString("authenticationToken"));
        } catch (PreferenceNotFoundException e)
        {
            // Without a stored token no request is made.
            return false;
        }
        int wrapperIdProject = FeatureFlags.getProjectId();

        postStrategy.addParam("wrapper-id-project", "" + wrapperIdProject);

        try
        {
            // "type", "billingMethod" and "sku" are required, and any missing one returns false
            // before the network call; apiVersion defaults to "3".
            postStrategy.addParam("type", getString("type"));
            postStrategy.addParam("apiVersion", getStringOrDefault("apiVersion", "3"));

            String realPackage = this.getStringOrDefault("packageName", context.getPackageName());
            postStrategy.addParam("packageName", realPackage);
            // When the packageName param, for example "com.example.game", differs from the running
            // app, the app's own package is also sent as packageNameForStatistics.
            if(!realPackage.equals(context.getPackageName())){
                postStrategy.addParam("packageNameForStatistics", context.getPackageName());
            }

            postStrategy.addParam("billingMethod", getString("billingMethod"));
            postStrategy.addParam("sku", getString("sku"));
            postStrategy.addParam("developerPayload", getStringOrDefault("developerPayload", null));

            Object huaweiInfos = getParamOrDefault("huaweiInfos", null);
            if(huaweiInfos != null){
                postStrategy.addParam("huaweiInfos", huaweiInfos);
            }
        } catch (ParametreNotFoundException e)
        {
            return false;
        }

        try
        {

            HttpWrapResponse res = postStrategy.execute(getWsUrl(), this);

            if (res == null)
            {
                return false;
            }

            String output = res.getBody();
            Gson gson = new Gson();
            BillingRequestParsor parsor = gson.fromJson(output, BillingRequestParsor.class);
            if (parsor.getRedirectUrl() != null)
            {
                // Only "bridge_external_payment" redirects that do not contain "/getbuyintent" are
                // opened in a web view.
                if("bridge_external_payment".equals(getStringOrDefault("billingMethod", "")) && !parsor.getRedirectUrl().contains("/getbuyintent")){
                    WebView webView = new com.mileren.wrapper.action.WebView(context);
                    LinkedTreeMap<String, Object> params = new LinkedTreeMap<String, Object>();
                    params.put("url", parsor.getRedirectUrl());
                    webView.setName("BillingRequest");
                    webView.setData(params);

                    this.callbackResults.put("isCanceld", false);
                    // While it holds the monitor, the method publishes the pending map, opens the
                    // page, and then calls wait(), which releases the monitor and blocks this
                    // thread until another thread notifies. It then copies the callback values
                    // into results and stores responseCode 1 when isCanceld is true.
                    synchronized (this.callbackResults) {
                        this.callbackResults.put("isCanceld", false);
                        WrapperActivity.setPendingResult(this.callbackResults);
                        webView.execute2(context);
                        this.callbackResults.wait();
                        WrapperActivity.setPendingResult(null);
                        this.results.putAll(this.callbackResults);
                        if((boolean)this.callbackResults.get("isCanceld")){
                            this.preferences.put("billingRequest_responseCode", 1);
                        }
                    }
                } else {
                    // The redirect is fetched with the stored token, or an empty one, and parsed
                    // into results.
                    this.getStrategy.addHeader("X-AUTHENTICATION-TOKEN", this.preferences.getString("authenticationToken", ""));
                    String strBillingRequest = this.getStrategy.execute(parsor.getRedirectUrl(), this).getBody(); 
                    parseResponse(strBillingRequest);
                }

                // parseResponse reports no failure, so true means only that a redirect URL was
                // handled.
                return true;
            }
        } catch (Exception ex)
        {
            return false;
        }
        // A reply without a redirect URL gives false.
        return false;
    }

    /**
     * Parses with WrapperActivity's instance as the context and discards any exception from
     * parsing.
     */
    public void parseResponse(String input) {
        Gson gson = new Gson();
        BillingRequestParsor google = gson.fromJson(input, BillingRequestParsor.class);
        try {
            google.setResults(this.results);
            google.parse(WrapperActivity.getInstance());
        } catch (Exception e){

        }
    } 
}
