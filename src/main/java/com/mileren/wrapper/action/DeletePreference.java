/*
 * Action that removes keys from the injected PreferenceStore. The params themselves may be a bare
 * String key, a map whose "pref" entry names one key, or a list of keys. Any other shape removes
 * nothing.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class DeletePreference extends Action {

    PreferenceStore preferences;

	public DeletePreference() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean execute2(Context context) throws Exception {


        Object params = getParams();
        ArrayList<String> prefs = new ArrayList<String>();

        if(params instanceof String){
            String key = (String)params;
            prefs.add(key);

        }else if(params instanceof LinkedTreeMap){
            // Only a single String is read from the map; a missing "pref" entry adds null to the
            // list.
            String key = (String) ((LinkedTreeMap) getParams()).get("pref");
            prefs.add(key);

        }else if(params instanceof ArrayList){
            prefs = (ArrayList<String>)params;
        }

        for(String key : prefs){
            preferences.removeValue(key);
        }
        return true;
	}
}
