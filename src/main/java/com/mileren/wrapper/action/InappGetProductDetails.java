/*
 * Action that asks the injected BillingService for details of one SKU and publishes the returned
 * Bundle as the result. On RESPONSE_CODE 0 it stores the price, title and description as
 * unencrypted placeholder preferences. It appends their placeholder names to the stored
 * "translationsKeys" list and returns true. Any other code returns false and stores nothing.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.os.Bundle;

import com.mileren.wrapper.billing.BillingService;
import com.mileren.wrapper.billing.BillingUtils;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;

public class InappGetProductDetails extends Action {

    BillingService billingService;
    PreferenceStore preferences;

    public InappGetProductDetails() {
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        Bundle skuDetails;
        String packageName = (String) ((LinkedTreeMap) getParams()).get("packageName");
        // If packageName is empty or absent, it defaults to this app's own package.
        if(packageName==null||packageName.length()==0)
            packageName = context.getPackageName();
        String sku = (String) ((LinkedTreeMap) getParams()).get("sku");
        String type = (String) ((LinkedTreeMap) getParams()).get("type");

        // Prepare the skus list
        Bundle querySkus = new Bundle();
        // The single sku param is wrapped in a one-element ITEM_ID_LIST.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(sku)));

        skuDetails = billingService.getProductDetails(InappPurchaseSku.ITEM_TYPE_ID,packageName,type,querySkus);
        if (skuDetails != null) {
            setResult(skuDetails);
        }

        if (skuDetails.getInt("RESPONSE_CODE", 4) == 0) {
            ArrayList<String> tran = new ArrayList<String>();
            String key = "translationsKeys";
            if(preferences.containsKey(key)) {
                try {
                    // If the stored list cannot be read, the error is ignored and an empty list is
                    // used, so earlier keys are dropped when it is saved.
                    tran = preferences.getStringArrayList(key);
                }catch (Exception e){

                }
            }

            // Names are appended with no duplicate check, so each successful run adds all three
            // again.
            tran.add("$INAPP_PRICE$");
            preferences.putNonCrypted("$INAPP_PRICE$", BillingUtils.getPrice(sku,type));
            tran.add("$INAPP_TITLE$");
            preferences.putNonCrypted("$INAPP_TITLE$", billingService.getTitle(sku,type));
            tran.add("$INAPP_DESCRIPTION$");
            preferences.putNonCrypted("$INAPP_DESCRIPTION$", BillingUtils.getDescription(sku,type));

            preferences.put(key,tran);

            return true;
        } else {
            return false;
        }

    }
}
