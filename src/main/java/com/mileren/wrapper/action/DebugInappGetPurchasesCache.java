/*
 * Action that reads the cached purchase list for the requested item type from the PurchaseCache
 * singleton and publishes it as the action result. Success means the cached Bundle's RESPONSE_CODE
 * equals 0.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.os.Bundle;

import com.mileren.wrapper.billing.PurchaseCache;
import com.google.gson.internal.LinkedTreeMap;

public class DebugInappGetPurchasesCache extends Action {

    public DebugInappGetPurchasesCache() {
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        Bundle skuDetails = null;
        String packageName = (String) ((LinkedTreeMap) getParams()).get("packageName");

        if (packageName == null || packageName.length() == 0)
            packageName = context.getPackageName();

        String type = (String) ((LinkedTreeMap) getParams()).get("type");

        // The type parameter is passed exactly as read from params, so it is null when the key is
        // absent.
        skuDetails = PurchaseCache.getInstance().getPurchases(type);

        if (skuDetails != null) {
            setResult(skuDetails);
        }

        // A Bundle without RESPONSE_CODE reads as 4, which counts as failure.
        return skuDetails.getInt("RESPONSE_CODE", 4) == 0;
    }
}
