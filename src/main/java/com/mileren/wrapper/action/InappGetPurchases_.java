/*
 * Creates an InappGetPurchases whose billingService is built by BillingFactory for the given
 * context; each getInstance_ call returns a new instance.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.billing.BillingFactory;

public final class InappGetPurchases_ extends InappGetPurchases {
    private Context context;

    private InappGetPurchases_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
        this.billingService = BillingFactory.create(this.context);
    }

    public static InappGetPurchases_ getInstance_(Context context) {
        return new InappGetPurchases_(context);
    }
}
