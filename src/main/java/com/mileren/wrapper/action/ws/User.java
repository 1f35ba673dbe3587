/*
 * Turns the stored status string into a Status value, so that callers compare enum constants
 * rather than raw text. Only the status is read here; the user id is only named, through the
 * public key constant.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;

/**
 * The user as the workflow sees him: the id the user status call returns, and the status the
 * workflow records in the "user_status" preference.
 */
public class User {

    /** Preference holding the operator's id of the user, kept across status calls. */
    public static final String KEY_USER_ID = "wrapper-user-id";

    /**
     * WebServiceAbstract.addUserParams reads this same key by its literal, so the two must change
     * together.
     */
    private static final String KEY_USER_STATUS = "user_status";

    public enum Status {
        UNKNOWN, ANONYMOUS, AUTHENTICATED, SUBSCRIBED
    }

    /**
     * "anonymous", "authenticated" or "subscribed" (any case); anything else, or nothing stored,
     * is UNKNOWN.
     */
    public static Status getStatus(Context context, PreferenceStore preferences) {
        String value = preferences.getString(KEY_USER_STATUS, null);
        if (value != null) {
            // The match ignores case, so "Subscribed" or "SUBSCRIBED" both give SUBSCRIBED. A
            // stored "unknown" matches UNKNOWN by name, and an empty string matches nothing, which
            // also gives UNKNOWN.
            for (Status status : Status.values()) {
                if (status.name().equalsIgnoreCase(value)) {
                    return status;
                }
            }
        }
        return Status.UNKNOWN;
    }
}
