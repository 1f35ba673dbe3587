/*
 * Serialises the cached SKU details from GenericBillingService to JSON with Gson as the result,
 * and returns true only when the cache holds at least one entry.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.billing.GenericBillingService;
import com.mileren.wrapper.billing.SkuDetail;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DebugInappGetProductCache extends Action {


    @Override
    public boolean execute2(Context context) throws Exception {
        ArrayList<SkuDetail> skuList = GenericBillingService.getCachedSkuDetails();

        if(skuList != null){
            String jsonToSend = new Gson().toJson(skuList);
            setResult(jsonToSend);
        }

        // An empty list still sets the result to "[]" but returns false.
        return skuList != null && skuList.size() > 0;
    }

}
