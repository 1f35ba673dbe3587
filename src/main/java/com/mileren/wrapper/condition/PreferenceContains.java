/*
 * Looks up the preference named by "pref" and does a substring test; if either text is missing it
 * fails, while an empty "contains" matches every stored value.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

/**
 * Holds when preference "pref" contains the text "contains" (a substring test, case-sensitive).
 */
public class PreferenceContains extends Condition {

    @Override
    public boolean evaluate(Context context) throws Exception {
        String value = readPreference(context, getStringParameter("pref"));
        String part = getStringParameter("contains");
        return value != null && part != null && value.contains(part);
    }
}
