/*
 * Checked exception carrying a missing parameter's name; InappPurchaseSku catches it and fails the
 * action.
 */
package com.mileren.wrapper.action;

/**
 * An action parameter that must be given is missing; the message is the parameter's name.
 */
public class ParametreNotFoundException extends Exception {

    public ParametreNotFoundException(String name) {
        super(name);
    }
}
