/*
 * Fetches the user's purchases of one type from the web service and, for subscriptions, reports
 * subscription status as events. execute2 reads the type, clears the cached lists and builds a
 * request authenticated with the stored authenticationToken. It sends the request and passes the
 * reply to a GetPurchasesParsor through handleResponse. handleSubscriptionResult then reads the
 * inherited responseCode and results fields to decide which events to send. A missing token or
 * type stops the call before any request is made.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ParametreNotFoundException;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.parsor.dto.GetPurchasesParsor;
import com.mileren.wrapper.parsor.dto.GoogleBillingAbstractParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class GetPurchases extends AbstractWSAction {

    HttpPostStrategy httpStrategy;

    private boolean applyRequestParams(Context context, String type)
            throws ParametreNotFoundException {
        httpStrategy.reset();
        // Without a stored authenticationToken no request is built: applyRequestParams returns
        // false and execute2 returns false.
        try {
            //X-AUTHENTICATION-TOKEN
            httpStrategy.addHeader("X-AUTHENTICATION-TOKEN", preferences.getString("authenticationToken"));
        } catch (PreferenceNotFoundException e) {
            return false;
        }

        int projectId = FeatureFlags.getProjectId();
        httpStrategy.addParam("wrapper-id-project", "" + projectId);
        httpStrategy.addParam("type", type);
        // apiVersion defaults to "3" when the caller gives none.
        httpStrategy.addParam("apiVersion",
                getStringOrDefault("apiVersion", "3"));
        httpStrategy.addParam("packageName",
                getStringOrDefault("packageName", context.getPackageName()));
        // Unlike the parameters above, billingMethod has no default value.
        httpStrategy.addParam("billingMethod",
                getString("billingMethod"));
        // This optional object is added only when the caller supplies it.
        Object huaweiInfos = getParamOrDefault("huaweiInfos", null);
        if (huaweiInfos != null) {
            httpStrategy.addParam("huaweiInfos",
                    huaweiInfos);
        }
        return true;
    }

    private boolean handleSubscriptionResult(Context context, String type, boolean initialSucces) {
        if(type.equalsIgnoreCase("subs")) {
            // For subscriptions, any status other than 200, 400, 401 or 403 sends a subscription
            // event with WrapperEvents' current checkResult. This happens before the parse result
            // is checked, so a 500, for example, still sends the event.
            if(this.responseCode != HttpURLConnection.HTTP_OK && this.responseCode != HttpURLConnection.HTTP_BAD_REQUEST && this.responseCode != HttpURLConnection.HTTP_UNAUTHORIZED && this.responseCode != HttpURLConnection.HTTP_FORBIDDEN) {
                    WrapperEvents.getInstance().sendSubscriptionNew(context, false, WrapperEvents.getInstance().checkResult);
            }
        }

        // For any type other than "subs", the result is just whether handleResponse succeeded.
        if (!initialSucces) {
            return false;
        }

        if(type.equalsIgnoreCase("subs")) {
            String skuList = null;
            // When results are present, the first entry of subs_skuList is read; otherwise the
            // stored getPurchases_subs_skuList is used. A missing key, empty list or wrong type
            // leaves skuList null, which gives "notsub".
            if(results != null) {
                try {
                    skuList = ((ArrayList<String>)results.get("subs_skuList")).get(0);
                } catch (Exception e) {}
            } else {
                try {
                    skuList = preferences.getString("getPurchases_subs_skuList");
                } catch (PreferenceNotFoundException e) {

                }
            }

            // A non-empty SKU such as "abc" gives "sub". A null or empty value keeps "notsub".
            String checkResult = "notsub";
            if (skuList != null && skuList.length() > 0) {
                checkResult = "sub";
            }

            WrapperEvents.getInstance().sendSubscriptionNew(context, false, checkResult);
        }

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
            GoogleBillingAbstractParsor parsor = new GetPurchasesParsor();
            parsor.setType(type);
            boolean parsed = handleResponse(res, parsor);

            return handleSubscriptionResult(context, type, parsed);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The three list keys include the type, but the responseCode key does not, so it is shared by
     * all types.
     */
    protected void clearCachedResults(String type) {
        preferences.removeValue(actionPrefix + "responseCode");
        preferences.removeValue(actionPrefix + type + "_skuList");
        preferences.removeValue(actionPrefix + type + "_dataList");
        preferences.removeValue(actionPrefix + type + "_signatureList");
    }
}
