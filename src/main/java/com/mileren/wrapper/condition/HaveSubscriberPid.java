/*
 * Checks for a stored subscription pid. evaluate takes Preferences_.getInstance_ of the evaluation
 * context on every call instead of the inherited preferences field, and holds when either key has
 * a non-empty string.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

/**
 * Holds when the user status gave the pid of the user's subscription, under either of its two
 * keys (GetUserStatus keeps both across resets).
 */
public class HaveSubscriberPid extends Condition {

    public static final String KEY_SUBSCRIBER_PID = "wrapper-subscribed-pid";
    public static final String KEY_SUBSCRIBER_PID_ALT = "subscribed-pid";

    @Override
    public boolean evaluate(Context context) throws Exception {
        PreferenceStore preferences = Preferences_.getInstance_(context);
        return isSet(preferences, KEY_SUBSCRIBER_PID) || isSet(preferences, KEY_SUBSCRIBER_PID_ALT);
    }

    private static boolean isSet(PreferenceStore preferences, String key) {
        // A missing key and an empty value both count as unset.
        String value = preferences.getString(key, null);
        return value != null && value.length() > 0;
    }
}
