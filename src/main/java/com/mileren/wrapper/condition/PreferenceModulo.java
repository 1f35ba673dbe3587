/*
 * Rounds the "modulo" parameter and the stored number to whole values, then checks the remainder.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

/**
 * Holds when the number stored under "pref" is a multiple of "modulo" (5 holds for 0, 5, 10...).
 * A missing preference counts as 0; a value that is not a number, or a modulo that is not a
 * positive number, does not hold.
 */
public class PreferenceModulo extends Condition {

    @Override
    public boolean evaluate(Context context) throws Exception {
        long modulo;
        long value;
        try {
            // A missing "modulo" throws at trim, and the catch turns that into false.
            modulo = Math.round(Double.parseDouble(getStringParameter("modulo").trim()));
            String text = readPreference(context, getStringParameter("pref"));
            // Example: a stored "7.6" rounds to 8; with modulo 4 the remainder is 0, so it holds.
            value = (text == null) ? 0 : Math.round(Double.parseDouble(text.trim()));
        } catch (Exception e) {
            return false;
        }
        return modulo > 0 && value % modulo == 0;
    }
}
