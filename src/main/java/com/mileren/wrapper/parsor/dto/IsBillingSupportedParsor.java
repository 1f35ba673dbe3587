/*
 * Adds a type-specific copy of the response code before parsing, so support is recorded separately
 * for each purchase type.
 */
package com.mileren.wrapper.parsor.dto;

import android.content.Context;

/**
 * Answer of IsBillingSupported: {"responseCode": n}, n = 0 when the type is supported. The code is
 * also given as "isBillingSupported_<type>" (read by GenericBillingService.isBillingSupported).
 */
public class IsBillingSupportedParsor extends GoogleBillingAbstractParsor {

    @Override
    protected void preParseProcess(Context ctx) {
        // Needs both a type and a code: type "subs" with code 0 adds "isBillingSupported_subs" =
        // 0.
        if (type != null && containsKey("responseCode")) {
            put("isBillingSupported_" + type, get("responseCode"));
        }
    }
}
