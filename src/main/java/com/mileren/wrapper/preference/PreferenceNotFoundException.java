/*
 * A checked exception whose message carries the missing key, e.g. "Preference not found:
 * eventUrl".
 */
package com.mileren.wrapper.preference;

/**
 * Thrown by the single-argument PreferenceStore getters when the key is not stored.
 */
public class PreferenceNotFoundException extends Exception {

    public PreferenceNotFoundException(String key) {
        super("Preference not found: " + key);
    }
}
