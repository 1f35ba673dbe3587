package com.mileren.wrapper.billing;

import com.mileren.wrapper.action.Action;

/**
 * Runs the configured authentication actions for a billing call (see BillingState.doAuthActions).
 * GenericBillingService implements it with its own executeAndWait, so an auth action runs the same
 * way, and under the same lock, as the billing actions.
 */
public interface AuthActions {

    /**
     * Runs the action to its end on the calling thread; any error of the action is rethrown.
     */
    void executeAndWait(Action ws) throws Exception;
}
