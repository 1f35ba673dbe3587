/*
 * Consumes a purchase. It clears the previous response code, sets the auth header and the token
 * params, POSTs to WSURL, and then handles the reply under purchaseLock. On a 200 reply,
 * ConsumePurchaseParsor writes into results. It returns false for a missing purchaseToken param, a
 * missing auth token, a non-200 status or any exception.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ParametreNotFoundException;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.parsor.dto.ConsumePurchaseParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;

public class ConsumePurchase extends AbstractWSAction
{

    HttpPostStrategy postStrategy;

    /**
     * Static and shared by all instances, so response handling, including preference writes, is
     * serialized across concurrent consumptions; the HTTP call itself runs outside the lock.
     */
    public static Object purchaseLock = new Object();

    /**
     * Returns false when no auth token is stored; packageName defaults to the running app's
     * package.
     */
    private boolean addRequestParams(Context context, String pToken) throws ParametreNotFoundException 
    {
        try {
            postStrategy.reset();
            postStrategy.addHeader("X-AUTHENTICATION-TOKEN", preferences.getString("authenticationToken"));
        } catch (PreferenceNotFoundException e) {
            return false;
        }
        int wrapperIdProject = FeatureFlags.getProjectId();
        postStrategy.addParam("wrapper-id-project", wrapperIdProject + "");
        postStrategy.addParam("purchaseToken", pToken);
        postStrategy.addParam("packageName", this.getStringOrDefault("packageName", context.getPackageName()));

        return true;
    }

    @Override
    public boolean execute2(Context context) throws Exception
    {
        boolean success;
        try {
        	// A 200 reply stores no code, so clearing first keeps a stale failure code from an
        	// earlier run from being read as this run's result.
        	clearPreviousToken();
            // A missing purchaseToken throws and returns false after the stored code has already
            // been cleared.
            success = this.addRequestParams(context, (String)getRequiredParam("purchaseToken"));
        } catch (ParametreNotFoundException e) {
            return false;
        }
        if (!success) {
            return false;
        }

        try {
            HttpWrapResponse res = postStrategy.execute(getWsUrl(), this);

			ConsumePurchaseParsor paser = new ConsumePurchaseParsor();
            synchronized (purchaseLock) {
	            return handleResponse(res,paser);
	        }
        } catch (Exception e) {
            return false;
        }

    }
    
    protected void clearPreviousToken(){
    	this.preferences.removeValue(getResponseCodeKey());
    }
}
