/*
 * Clears PurchaseCache entries for the purchase type given by the "type" parameter, which goes to
 * clearPurchases as is, null included, then returns true.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.billing.PurchaseCache;
import com.google.gson.internal.LinkedTreeMap;

public class DebugInappClearPurchasesCache extends Action {


    @Override
    public boolean execute2(Context context) throws Exception {
        // An empty or absent value falls back to the app's own package name.
        String packageName =  (String) ((LinkedTreeMap) this.getParams()).get("packageName");
        if (packageName == null || packageName.length() == 0)
            packageName = context.getPackageName();

        String priceType =  (String) ((LinkedTreeMap) this.getParams()).get("type");

        PurchaseCache.getInstance().clearPurchases(priceType);

        return true;
    }

}
