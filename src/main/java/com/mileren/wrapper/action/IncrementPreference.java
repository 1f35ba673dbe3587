/*
 * Takes the key from the pref parameter and reads its counter from preferences, a field that
 * IncrementPreference_ sets. It then writes the value plus one, e.g. 4 becomes 5.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;

/**
 * Adds one to the number stored under "pref"; a missing or non-numeric value counts from 0.
 */
public class IncrementPreference extends Action {

	@Override
	public boolean execute2(Context context) throws Exception {
		String pref = (String) getRequiredParam("pref");
		long value = preferences.getInt(pref, 0);
		preferences.put(pref, value + 1);
		return true;
	}

	PreferenceStore preferences;
}
