/*
 * Parses SKU-details answers and carries over the prefix of the earlier parsor, so stored keys
 * keep the prefix the action set.
 */
package com.mileren.wrapper.parsor.dto;

import com.mileren.wrapper.parsor.ConfigRecursiveParsor;

/**
 * Answer of GetSkuDetails (and OpenBillingPopup): {"responseCode", "skuDetailsList": [SkuDetail
 * JSON, ...]}. Stored under the prefix set by the action (for example
 * "getSkuDetails_inapp_skuDetailsList", plus "<type>_<sku>_price/_title/_description").
 */
public class GetSkuDetailsParsor extends ConfigRecursiveParsor {

    @Override
    protected void copySpecifigConfig(ConfigRecursiveParsor oldConfig) {
        // Only a non-null prefix is taken; otherwise this instance keeps its own.
        if (oldConfig.getPrefix() != null) {
            prefix = oldConfig.getPrefix();
        }
    }
}
