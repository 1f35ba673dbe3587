/*
 * Stores one preference from the "pref" and "value" parameters, marks the store as persistent
 * first, and picks the stored type from the value's form.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

public class SetPreference extends Action {

	@Override
	public boolean execute2(Context context) throws Exception {
		preferences.setPersist(true);
		String pref = (String)((LinkedTreeMap)getParams()).get("pref");
		Object value = ((LinkedTreeMap)getParams()).get("value");
		if (pref != null && value instanceof Boolean) {
			preferences.put(pref, ((Boolean)value).booleanValue());
			return true;
		}
		if (pref == null || value == null) {
			throw new Exception("pref and value must be provided");
		}
		// Non-boolean values are cast to String and tried as a long, then a double, then kept as
		// text: "42" stores 42, "4.2" stores 4.2, and "abc" stores the string.
		try {
			preferences.put(pref, Long.parseLong((String)value));
		}
		catch (NumberFormatException e) {
			try {
				preferences.put(pref, Double.parseDouble((String)value));
			}
			catch (NumberFormatException e1) {
				preferences.put(pref, (String)value);
			}
		}
		return true;
	}

	PreferenceStore preferences;
}
