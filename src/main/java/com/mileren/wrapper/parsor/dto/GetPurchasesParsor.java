/*
 * Renames the purchase lists by purchase type, so answers for "inapp" and "subs" are kept under
 * separate keys.
 */
package com.mileren.wrapper.parsor.dto;

import java.util.HashMap;

/**
 * Answer of GetPurchases: {"responseCode", "skuList", "dataList", "signatureList",
 * "extraInfoList"}. The three purchase lists are kept under the type, for example "subs_skuList"
 * (stored as "getPurchases_subs_skuList").
 */
public class GetPurchasesParsor extends GoogleBillingAbstractParsor {

    @Override
    protected HashMap<String, String> getReplaceKeyMapping() {
        // Without a type no renaming is asked for, and the lists keep their plain names.
        if (type == null) {
            return null;
        }
        HashMap<String, String> mapping = new HashMap<String, String>();
        // For example, type "subs" maps "skuList" to "subs_skuList"; extraInfoList is not in this
        // mapping.
        mapping.put("skuList", type + "_skuList");
        mapping.put("dataList", type + "_dataList");
        mapping.put("signatureList", type + "_signatureList");
        return mapping;
    }
}
