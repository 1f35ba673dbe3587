/*
 * Reads the preference named by "pref"; a missing name, a missing key or an empty value all mean
 * it does not hold.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

/**
 * Holds when preference "pref" is stored with a non-empty value.
 */
public class PreferenceNotEmpty extends Condition {

    @Override
    public boolean evaluate(Context context) throws Exception {
        String value = readPreference(context, getStringParameter("pref"));
        return value != null && value.length() > 0;
    }
}
