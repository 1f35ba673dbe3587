/*
 * Declares the queries the game makes apart from buying: a support check, catalogue details as
 * Bundles, cached purchases and consumption, each reported with a response code. getTitle and
 * isSkuCached look up a single SKU of a given type.
 */
package com.mileren.wrapper.billing;

import android.os.Bundle;

/**
 * The in-app billing API the hosted game calls in-process (Google-style bundles with
 * RESPONSE_CODE, DETAILS_LIST and the purchase lists). Obtained with BillingFactory.create; the
 * purchase itself goes through BillingActivity.
 */
public interface BillingService {

    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getPurchasesPreferCache(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    String getTitle(String sku, String type);

    boolean isSkuCached(String sku, String type);
}
