/*
 * Inverts only the last comparison of PreferenceEqual and keeps its early false for a missing
 * pref1; when neither value2 nor pref2 gives any text, every stored pref1 holds.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

/**
 * Holds when preference "pref1" is stored and differs from "value2" (or from preference "pref2",
 * which may be missing). Against "0", every stored value other than "0" holds; a missing pref1
 * does not.
 */
public class PreferenceNotEqual extends PreferenceEqual {

    @Override
    public boolean evaluate(Context context) throws Exception {
        String value1 = readPreference(context, getStringParameter("pref1"));
        if (value1 == null) {
            return false;
        }
        return !value1.equals(comparedValue(context));
    }
}
