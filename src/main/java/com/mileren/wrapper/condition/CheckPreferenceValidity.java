/*
 * Decides whether a preference was written recently or long enough ago. evaluate reads the write
 * time stored beside the key under the LAST_MODIFICATION_SUFFIX key and turns it into an age in
 * milliseconds. It then compares that age with the bounds that parseDuration converts from text.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;

/**
 * Checks the age of preference "preferenceName", the time since it was last written:
 * "wasUpdatedLessThan" holds when the age is below the duration, "wasUpdatedMoreThan" when it is
 * above. Durations are a number and a unit: "30s", "10m", "12h", "2d", "1w" (no unit: seconds).
 * A preference never written is not "less than" any age and is "more than" every age. With both
 * parameters, both must hold.
 */
public class CheckPreferenceValidity extends Condition {

    @Override
    public boolean evaluate(Context context) throws Exception {
        String key = getStringParameter("preferenceName");
        if (key == null) {
            return false;
        }
        PreferenceStore store = getPreferences(context);
        Long age = null;
        // Both keys must exist; a value without its time stamp, or a stamp without its value,
        // leaves age null, the same as never written.
        if (store.containsKey(key) && store.containsKey(key + PreferenceStore.LAST_MODIFICATION_SUFFIX)) {
            age = System.currentTimeMillis() - store.getLong(key + PreferenceStore.LAST_MODIFICATION_SUFFIX);
        }
        String lessThan = getStringParameter("wasUpdatedLessThan");
        String moreThan = getStringParameter("wasUpdatedMoreThan");
        // Without any bound there is nothing to test, so the condition does not hold.
        if (lessThan == null && moreThan == null) {
            return false;
        }
        // Example: lessThan "10m" gives 600000 ms; an age of 700000 returns false here, while an
        // age of 500000 goes on.
        if (lessThan != null && (age == null || age >= parseDuration(lessThan))) {
            return false;
        }
        // A null age skips this test, so an unwritten preference passes any "more than" bound.
        if (moreThan != null && age != null && age <= parseDuration(moreThan)) {
            return false;
        }
        return true;
    }

    /**
     * The duration in milliseconds.
     */
    static long parseDuration(String text) {
        // Example: " 1.5H " becomes "1.5h", so the unit is 3600000, the value "1.5", and the
        // result 5400000. Without a trailing letter the unit stays seconds, so "30" gives 30000.
        String value = text.trim().toLowerCase();
        long unit = 1000L;
        // Empty or blank text throws here, because charAt gets index -1.
        char last = value.charAt(value.length() - 1);
        if (Character.isLetter(last)) {
            switch (last) {
                case 's': unit = 1000L; break;
                case 'm': unit = 60 * 1000L; break;
                case 'h': unit = 60 * 60 * 1000L; break;
                case 'd': unit = 24 * 60 * 60 * 1000L; break;
                case 'w': unit = 7 * 24 * 60 * 60 * 1000L; break;
                default: throw new IllegalArgumentException("Unknown duration unit: " + text);
            }
            // Only the last character is taken as the unit, so the rest must parse as a number on
            // its own.
            value = value.substring(0, value.length() - 1).trim();
        }
        return Math.round(Double.parseDouble(value) * unit);
    }
}
