/*
 * Keeps the purchase in progress in static fields, so the background billing thread, the service
 * and the screen all see the same values, and tracks the live screen through the lifecycle
 * callbacks. buyActionCallback is the only way out: it puts a default response code when none is
 * set, posts setResult and finish to the UI thread, and wakes any InappPurchaseSku waiter.
 * doAuthActions runs the configured authentication steps through the caller's executor.
 */
package com.mileren.wrapper.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.InappPurchaseSku;
import com.mileren.wrapper.parsor.ConfigParsor;

/**
 * The state of the purchase in progress (what is bought, and the result Intent the game gets
 * back) and the screen that shows it. BillingActivity is the screen; GenericBillingService fills
 * intent and calls buyActionCallback once the billing server has answered.
 */
public abstract class BillingState extends Activity {

    /** The result for the game: RESPONSE_CODE, and INAPP_PURCHASE_DATA / INAPP_DATA_SIGNATURE on a purchase. */
    public static Intent intent;
    /** True from the start of a purchase screen until its result is given. */
    public static boolean billingWithVisibleActivityInProgress = false;
    /**
     * Set by BillingActivity.onCreate before the purchase thread starts; other threads read these
     * fields without a lock.
     */
    public static String packageName;
    public static String sku;
    public static String type;
    public static String developerPayload;

    /**
     * The screen most recently created or resumed; onDestroy clears it only when it still points
     * to the screen being destroyed, so a newer screen is not lost when an older one ends.
     */
    private static BillingState instance;
    private static boolean activityVisible = false;

    /**
     * Kept per screen instance, so each purchase screen gives its own result once.
     */
    private boolean resultGiven = false;

    public static Activity getInstance() {
        return instance;
    }

    public static boolean isActivityVisible() {
        // False after onPause, and also once the screen has been destroyed and instance cleared.
        return activityVisible && instance != null;
    }

    /**
     * Runs the configured authentication actions, in order: "getAvailablesAuth" (the ways this
     * user can authenticate) then "auth" (authenticates and stores the token). Actions that are
     * not configured are skipped.
     */
    public static void doAuthActions(AuthActions authActions) throws Exception {
        String[] names = {"getAvailablesAuth", "auth"};
        for (String name : names) {
            Action action = ConfigParsor.getAction(name);
            // A null action means that name is not configured.
            if (action != null) {
                // executeAndWait blocks, so "auth" starts only after "getAvailablesAuth" has
                // ended; an exception stops the loop and goes to the caller.
                authActions.executeAndWait(action);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        activityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
            activityVisible = false;
        }
    }

    /**
     * Gives intent back to the game as this screen's result and closes it: RESULT_OK for
     * RESPONSE_CODE 0, RESULT_CANCELED otherwise. Without a RESPONSE_CODE the game gets the
     * default error code. Only the first call counts.
     */
    public void buyActionCallback() {
        // The flag is checked and set under the lock, so when the service's callback and the
        // thread's catch both call this, only the first one proceeds.
        synchronized (this) {
            if (resultGiven) {
                return;
            }
            resultGiven = true;
        }
        if (intent == null) {
            intent = new Intent();
        }
        // Example: when intent was null or has no RESPONSE_CODE, the default error code is put, so
        // the game gets RESULT_CANCELED unless that code is 0.
        if (!intent.hasExtra("RESPONSE_CODE")) {
            intent.putExtra("RESPONSE_CODE", GenericBillingService.getDefaultErrorCode());
        }
        // Copied into finals because the runnable runs later on the UI thread, when the static
        // intent may already belong to a new purchase.
        final Intent result = intent;
        final int responseCode = result.getIntExtra("RESPONSE_CODE", GenericBillingService.getDefaultErrorCode());
        billingWithVisibleActivityInProgress = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(responseCode == 0 ? RESULT_OK : RESULT_CANCELED, result);
                finish();
            }
        });
        // Runs at once on the calling thread, without waiting for finish on the UI thread.
        releasePurchaseWaiter();
    }

    /**
     * Wakes an InappPurchaseSku action waiting for this result (the wrapper's onResume does the
     * same when it comes back in front).
     */
    private static void releasePurchaseWaiter() {
        // waiting is first read without a lock; it is set to false under the instance's monitor
        // before notify, so the woken waiter sees the new value.
        if (InappPurchaseSku.waiting) {
            InappPurchaseSku purchaseSku = InappPurchaseSku.getInstance();
            if (purchaseSku != null) {
                synchronized (purchaseSku) {
                    InappPurchaseSku.waiting = false;
                    purchaseSku.notify();
                }
            }
        }
    }
}
