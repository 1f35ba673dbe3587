/*
 * Parses product-details answers and keeps the prefix of the parsor it replaces, so stored keys
 * stay under the action's chosen prefix.
 */
package com.mileren.wrapper.parsor.dto;

import com.mileren.wrapper.parsor.ConfigRecursiveParsor;

/**
 * Answer of GetProductDetails: {"responseCode", "productDetailsList": [ProductDetail JSON, ...]}.
 * Stored under the prefix set by the action (for example "getProductDetails_inapp_productDetailsList",
 * plus "<type>_<sku>_price/_title/_description").
 */
public class GetProductDetailsParsor extends ConfigRecursiveParsor {

    @Override
    protected void copySpecifigConfig(ConfigRecursiveParsor oldConfig) {
        // A null prefix is not copied, so this instance keeps its own prefix.
        if (oldConfig.getPrefix() != null) {
            prefix = oldConfig.getPrefix();
        }
    }
}
