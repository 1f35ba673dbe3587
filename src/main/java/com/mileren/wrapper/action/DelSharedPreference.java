/*
 * Action that deletes named preferences from the DataContentProvider store, along with each one's
 * companion "_lastModification" entry, and then emits two WrapperEvents notifications. The "pref"
 * parameter may be one String or a list of names. A map or any other type gives an empty list, so
 * nothing is deleted but both events still fire.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.sharedatalib.DataContentProvider;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class DelSharedPreference extends Action {

    PreferenceStore preferences;

	public DelSharedPreference() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean execute2(Context context) throws Exception {


        Object pref = ((LinkedTreeMap) getParams()).get("pref");
        ArrayList<String> prefs = new ArrayList<String>();

        if(pref instanceof String){
            String key = (String)pref;
            prefs.add(key);

        }else if(pref instanceof LinkedTreeMap){
            //todo da rivedere
            prefs = new ArrayList<String>();

        }else if(pref instanceof ArrayList){
            prefs = (ArrayList<String>)pref;
        }

        for(String preferenceName : prefs){
            // For example, the name "theme" also removes "theme_lastModification".
            String preferenceLastModification = preferenceName + "_lastModification";

            DataContentProvider.deletePreference(context, preferenceName);
            DataContentProvider.deletePreference(context, preferenceLastModification);

        }
        WrapperEvents.getInstance().sendSimpleEvent("DelSharedPreference");
        // The event carries every name that was attempted, whether or not it existed.
        WrapperEvents.getInstance().sendSharedPreference("del",prefs);

        return true;
	}
}
