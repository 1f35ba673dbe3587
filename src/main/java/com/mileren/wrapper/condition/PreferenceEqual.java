/*
 * Compares preference "pref1" with a second text chosen by comparedValue, where a literal "value2"
 * takes priority over the preference named "pref2"; PreferenceNotEqual reuses comparedValue.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

/**
 * Holds when preference "pref1" equals the text "value2", or, without value2, the preference
 * "pref2". Values are compared as text, so a number stored by SetPreference ("0" kept as 0)
 * equals "0". A missing pref1 never holds.
 */
public class PreferenceEqual extends Condition {

    @Override
    public boolean evaluate(Context context) throws Exception {
        String value1 = readPreference(context, getStringParameter("pref1"));
        if (value1 == null) {
            return false;
        }
        // If pref2 is missing too, equals(null) is false, so the condition does not hold.
        return value1.equals(comparedValue(context));
    }

    /**
     * value2 when given, else the value of preference pref2 (null when missing).
     */
    protected String comparedValue(Context context) {
        String value2 = getStringParameter("value2");
        // An empty value2 counts as given and is used, so pref1 must then be empty to match.
        if (value2 != null) {
            return value2;
        }
        return readPreference(context, getStringParameter("pref2"));
    }
}
