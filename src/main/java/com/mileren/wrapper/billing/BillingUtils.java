/*
 * Static pass-through methods with no state of their own; each call reads GenericBillingService's
 * cache at the time it is made.
 */
package com.mileren.wrapper.billing;

/**
 * The cached SKU details for the pages; the same values as GenericBillingService's getters.
 */
public class BillingUtils {

    public static String getPrice(String sku, String type) {
        return GenericBillingService.getPrice(sku, type);
    }

    public static String getDescription(String sku, String type) {
        return GenericBillingService.getDescription(sku, type);
    }
}
