/*
 * Action that fetches the purchase list for the requested item type through
 * BillingService.getPurchasesPreferCache and publishes the returned Bundle as the action result.
 * Success requires RESPONSE_CODE 0.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.os.Bundle;

import com.mileren.wrapper.billing.BillingService;
import com.google.gson.internal.LinkedTreeMap;

public class InappGetPurchases extends Action  {

    BillingService billingService;

    public InappGetPurchases() {
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        Bundle skuDetails = null;
        String packageName = (String) ((LinkedTreeMap) getParams()).get("packageName");

        // If packageName is empty or absent, it defaults to this app's own package name.
        if(packageName==null||packageName.length()==0)
            packageName = context.getPackageName();

        String type = (String) ((LinkedTreeMap) getParams()).get("type");


        skuDetails = billingService.getPurchasesPreferCache(InappPurchaseSku.ITEM_TYPE_ID,packageName,type,null);


        if (skuDetails != null) {
            setResult(skuDetails);
        }

        // A Bundle without RESPONSE_CODE reads as 4, which counts as failure.
        return skuDetails.getInt("RESPONSE_CODE", 4) == 0;
    }
}
