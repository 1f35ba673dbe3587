/*
 * Checks only whether the key is present, through containsKey; a missing "pref" parameter counts
 * as not existing, so the condition holds.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

/**
 * Holds when preference "pref" is not stored at all (an empty value exists).
 */
public class PreferenceNotExists extends Condition {

    @Override
    public boolean evaluate(Context context) throws Exception {
        String key = getStringParameter("pref");
        return key == null || !getPreferences(context).containsKey(key);
    }
}
