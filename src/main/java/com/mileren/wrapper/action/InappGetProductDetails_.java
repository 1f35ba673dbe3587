/*
 * Subclass whose getInstance_ returns a new InappGetProductDetails on every call, with its billing
 * service and preference store injected.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.billing.BillingFactory;
import com.mileren.wrapper.preference.Preferences_;

public final class InappGetProductDetails_ extends InappGetProductDetails {
    private Context context;

    private InappGetProductDetails_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
        // Both fields are set inside the constructor through initialize, so they are ready before
        // execute2 uses them.
        this.billingService = BillingFactory.create(this.context);
        this.preferences = Preferences_.getInstance_(this.context);
    }

    public static InappGetProductDetails_ getInstance_(Context context) {
        return new InappGetProductDetails_(context);
    }
}
