/*
 * Reads billing answers as a map. getRedirectUrl gives the page to open next, and preParseProcess
 * publishes every other entry to the shared BillingRequest.callbackResults map.
 */
package com.mileren.wrapper.parsor.dto;

import android.content.Context;

import com.mileren.wrapper.action.ws.BillingRequest;
import com.mileren.wrapper.parsor.ConfigRecursiveParsor;

/**
 * Answers of BillingRequest / BillingRequestExternal: first {"redirectUrl": url} (the billing page,
 * or the "/getbuyintent" url that gives the result), then the result {"responseCode", "data",
 * "signature", "extraInfo"} (stored as "billingRequest_responseCode" and so on).
 */
public class BillingRequestParsor extends ConfigRecursiveParsor {

    public String getRedirectUrl() {
        Object redirectUrl = get("redirectUrl");
        // toString lets a non-text value still give a URL string; a missing key gives null.
        return redirectUrl == null ? null : redirectUrl.toString();
    }

    /**
     * A parsed result is also handed to BillingRequest.callbackResults, where a BillingRequest
     * waiting on its billing page picks it up (the page's "/getbuyintent" link is parsed on
     * another BillingRequest, by WrapperWebViewClient.handleBillingRequest).
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void preParseProcess(Context ctx) {
        // Holds the shared map's lock for the whole copy, so code that also locks it sees either
        // none or all of this answer's entries; redirectUrl is left out.
        synchronized (BillingRequest.callbackResults) {
            for (String key : keySet()) {
                if (!"redirectUrl".equals(key)) {
                    BillingRequest.callbackResults.put(key, get(key));
                }
            }
        }
    }
}
