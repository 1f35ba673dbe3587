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


        Object mRequestObject = getParams();
        ArrayList<String> prefs = new ArrayList<String>();

        if(mRequestObject instanceof String){
            String key = (String)mRequestObject;
            prefs.add(key);

        }else if(mRequestObject instanceof LinkedTreeMap){
            String key = (String) ((LinkedTreeMap) getParams()).get("pref");
            prefs.add(key);

        }else if(mRequestObject instanceof ArrayList){
            prefs = (ArrayList<String>)mRequestObject;
        }

        for(String pre : prefs){
            String key = (String) pre;
            preferences.removeValue(key);
        }
        return true;
	}
}
