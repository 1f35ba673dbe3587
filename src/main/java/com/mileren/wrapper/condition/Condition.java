/*
 * Holds what all conditions share. Parameters sit in an insertion-ordered map, and helpers read
 * them as text or as lists of text. The preference store is fetched lazily. Subclasses implement
 * evaluate and read their settings through getStringParameter or getStringListParameter, and their
 * preferences through readPreference or getPreferences. The store is looked up on the first such
 * call unless a "_" class set it already.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class of the conditions a Process checks before running its actions. Parameters come
 * either one by one (setParameter, as WrapperWorkflow builds them) or as the map of the JSON
 * configuration (setParameters, a LinkedTreeMap like Action.data).
 */
public abstract class Condition {

    protected String name;
    protected LinkedTreeMap<String, Object> parameters = new LinkedTreeMap<String, Object>();

    /**
     * Set by the "_" classes; a condition made through its plain class reads the store of the
     * context it is evaluated with.
     */
    PreferenceStore preferences;

    /**
     * Whether the condition holds now. An exception counts as "does not hold" for the Process.
     */
    public abstract boolean evaluate(Context context) throws Exception;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        // Without a set name the class name is used with underscores removed, so PreferenceEqual_
        // reports as "PreferenceEqual".
        return (name == null) ? getClass().getSimpleName().replace("_", "") : name;
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    /**
     * A map replaces the parameters; anything else (null included) leaves none.
     */
    @SuppressWarnings("unchecked")
    public void setParameters(Object parameters) {
        // Entries are copied into a new map, so adding or removing entries in the caller's map
        // later does not affect this condition. Keys become text through String.valueOf, so a key
        // 1 becomes "1".
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<String, Object>();
        if (parameters instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) parameters).entrySet()) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        this.parameters = map;
    }

    /**
     * The parameter, or null when missing.
     */
    protected Object getParameter(String key) {
        return parameters.get(key);
    }

    /**
     * The parameter as text, or null when missing. A whole number read from JSON (a Double such
     * as 5.0) gives "5".
     */
    protected String getStringParameter(String key) {
        return asString(getParameter(key));
    }

    /**
     * The parameter as a list of texts: a list gives its entries, a single value a one-entry
     * list, a missing one an empty list.
     */
    protected List<String> getStringListParameter(String key) {
        Object value = getParameter(key);
        ArrayList<String> list = new ArrayList<String>();
        // Each entry goes through asString, so a null entry stays null and 2.0 becomes "2".
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                list.add(asString(entry));
            }
        } else if (value != null) {
            list.add(asString(value));
        }
        return list;
    }

    protected PreferenceStore getPreferences(Context context) {
        // Filled on first use and then kept, so a later evaluation with another context still
        // reads the first store.
        if (preferences == null) {
            preferences = Preferences_.getInstance_(context);
        }
        return preferences;
    }

    /**
     * The preference as text, or null when it is not stored.
     */
    protected String readPreference(Context context, String key) {
        if (key == null) {
            return null;
        }
        return getPreferences(context).getString(key, null);
    }

    protected static String asString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            double d = ((Double) value).doubleValue();
            // Example: 5.0 gives "5", while 5.5 fails the rint test and gives "5.5". NaN also
            // fails the test and infinities are excluded, so both fall back to toString.
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return Long.toString((long) d);
            }
        }
        return value.toString();
    }
}
