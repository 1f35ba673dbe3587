/*
 * Action that copies named entries from the DataContentProvider store into the local
 * PreferenceStore, keeping each one's recorded modification time when present. It then reports
 * through WrapperEvents whether anything was found. "pref" may be a String or a list of names; a
 * map gives an empty list. Names absent from the provider are skipped and left unchanged locally.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.sharedatalib.DataContentProvider;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Date;

public class GetSharedPreference extends Action  {


    PreferenceStore preferences;

	public GetSharedPreference() {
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
        boolean hasContent = false;
        for(String key : prefs){

            String preference = DataContentProvider.getPreference(context,key);
            if(preference != null) {
                String preferenceLastModification = DataContentProvider.getPreference(context, key + "_lastModification");

                if (preferenceLastModification != null) {
                    // The companion value is parsed as epoch milliseconds; a non-numeric value
                    // throws NumberFormatException out of execute2 before any event is sent.
                    preferences.put(key, preference,new Date(Long.parseLong(preferenceLastModification)));
                } else {
                    preferences.put(key, preference);
                }
                hasContent = true;
            }

        }

        LinkedTreeMap<String,Object> map = new LinkedTreeMap<>();
        // For example, names [a, b] with only b present give true.
        map.put("HasContent",hasContent);

        WrapperEvents.getInstance().sendMapEvent("GetSharedPreference",map);
        WrapperEvents.getInstance().sendSharedPreference("get",prefs);
        return true;
	}
}
