/*
 * A flat SKU record whose public field names are the JSON keys, so Gson reads and writes it
 * directly; fromJsonString adds the type the caller already knows when the JSON has none.
 */
package com.mileren.wrapper.billing;

import com.google.gson.Gson;

/**
 * One SKU of the operator's catalogue, in the JSON form of Google's SkuDetails (the entries of
 * DETAILS_LIST given by getSkuDetails). Read and written with Gson by field name.
 */
public class SkuDetail {

    public String productId;
    public String type;
    public String title;
    public String description;
    /** The display price, for example "0,99 €". */
    public String price;
    /**
     * The price in micros, for example 990000 for 0.99 in price_currency_code; it is 0 when the
     * JSON has no such field.
     */
    public long price_amount_micros;
    public String price_currency_code;
    /** ISO 8601 period of a subscription, for example "P1W"; null for "inapp". */
    public String subscriptionPeriod;
    public int subtype;

    public SkuDetail() {
    }

    /**
     * The type comes from the JSON when it has one, otherwise the given type is used.
     */
    public static SkuDetail fromJsonString(String type, String json) {
        SkuDetail skuDetail = new Gson().fromJson(json, SkuDetail.class);
        // When Gson yields null, an empty SkuDetail that carries only the given type is returned.
        if (skuDetail == null) {
            skuDetail = new SkuDetail();
        }
        if (skuDetail.type == null) {
            skuDetail.type = type;
        }
        return skuDetail;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
