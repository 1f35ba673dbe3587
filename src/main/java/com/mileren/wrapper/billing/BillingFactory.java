/*
 * Builds a new GenericBillingService on each call and gives it the app's preference store before
 * returning it, so callers get a service that is ready to use.
 */
package com.mileren.wrapper.billing;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

/**
 * Gives the billing service of this build: the generic one, which reaches the operator's billing
 * server through the configured web-service actions.
 */
public class BillingFactory {

    public static BillingService create(Context context) {
        GenericBillingService service = new GenericBillingService();
        // The service reads its toast messages and the stored renewal date from the preferences.
        service.preferences = Preferences_.getInstance_(context);
        return service;
    }
}
