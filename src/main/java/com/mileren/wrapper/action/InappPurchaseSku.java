/*
 * Runs a purchase from a workflow thread. execute2 builds the BillingActivity intent from the
 * parameters, publishes itself through getInstance, starts the screen and blocks on its own
 * monitor. Once woken it reads BillingState.intent.
 */
package com.mileren.wrapper.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mileren.wrapper.billing.BillingActivity;
import com.mileren.wrapper.billing.BillingState;

/**
 * Buys a SKU from a workflow: opens the purchase screen (BillingActivity) and waits until it has
 * given its result, which wakes this action (BillingState.buyActionCallback, or the wrapper's
 * onResume). Parameters: "sku", "type" ("inapp" by default), "packageName", "developerPayload".
 * The result is the extras of the purchase result (RESPONSE_CODE, INAPP_PURCHASE_DATA, ...);
 * succeeds when RESPONSE_CODE is 0.
 */
public class InappPurchaseSku extends Action {

    /** The in-app billing API version passed to the BillingService calls. */
    public static final int ITEM_TYPE_ID = 3;

    /**
     * Must be cleared before notify is called on getInstance(), or the loop waits again.
     */
    public static boolean waiting = false;

    private static InappPurchaseSku instance;

    public InappPurchaseSku() {
    }

    public static InappPurchaseSku getInstance() {
        return instance;
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        String sku;
        try {
            sku = getString("sku");
        } catch (ParametreNotFoundException e) {
            return false;
        }
        String packageName = getStringOrDefault("packageName", null);
        // A null or empty value falls back to this app's package.
        if (packageName == null || packageName.length() == 0)
            packageName = context.getPackageName();

        Intent buy = new Intent(context, BillingActivity.class);
        buy.putExtra(BillingActivity.EXTRA_SKU, sku);
        buy.putExtra(BillingActivity.EXTRA_TYPE, getStringOrDefault("type", "inapp"));
        buy.putExtra(BillingActivity.EXTRA_PACKAGE_NAME, packageName);
        buy.putExtra(BillingActivity.EXTRA_DEVELOPER_PAYLOAD, getStringOrDefault("developerPayload", null));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            buy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        instance = this;
        // Setting waiting and starting the screen while holding the monitor makes a notifier block
        // until wait releases it, so the wake-up cannot be lost.
        synchronized (this) {
            waiting = true;
            context.startActivity(buy);
            while (waiting) {
                wait();
            }
        }

        Intent purchase = BillingState.intent;
        if (purchase == null)
            return false;
        if (purchase.getExtras() != null)
            setResult(purchase.getExtras());
        // A missing RESPONSE_CODE reads as -1, so only an explicit 0 succeeds; the extras are set
        // as the result either way.
        return purchase.getIntExtra("RESPONSE_CODE", -1) == 0;
    }
}
