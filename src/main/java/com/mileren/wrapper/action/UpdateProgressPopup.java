/*
 * Sets the Popup progress from "value", or else adds "increment" to the current progress. Both
 * arrive as doubles and are truncated, so an increment of 2.7 adds 2.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

public class UpdateProgressPopup extends Action {

	@Override
	public boolean execute2(Context context) throws Exception {
		Double val = (Double)((LinkedTreeMap)getParams()).get("value");
		Double inc = (Double)((LinkedTreeMap)getParams()).get("increment");
		if (val != null) {
			Popup.setProgress(val.intValue());
		}
		else if (inc != null) {
			Popup.setProgress(Popup.getProgress().intValue()+inc.intValue());
		}
		return true;
	}

	PreferenceStore preferences;
}
