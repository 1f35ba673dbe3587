/*
 * Like DebugGetPreference, but the values come from DataContentProvider.getPreference with the
 * given context. For each key named by "pref", given as a single string or a list, the result
 * Hashtable gets the key's value and the value stored under that key plus "_lastModification".
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.sharedatalib.DataContentProvider;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Hashtable;

public class DebugGetSharedPreference extends Action {


    @Override
    public boolean execute2(Context context) throws Exception {

        //Sets <Key, Value> (only one <Key,Value> in case pref is a string)
        Object paramsData = ((LinkedTreeMap) this.getParams()).get("pref");
        // Starts empty, so a "pref" that is missing or of another type produces an empty result
        // table.
        ArrayList<String> params = new ArrayList<String>();

        // normalize parameters
        if (paramsData instanceof String) {
            params.add((String) paramsData);
        }
        else if (paramsData instanceof ArrayList) {
            params = (ArrayList<String>) paramsData;
        }

        Hashtable<String, String> result = new Hashtable<String, String>();

        for (String pref : params) {
            String prefValue = DataContentProvider.getPreference(context, pref);
            // Hashtable rejects null values with NullPointerException, so a missing value is
            // replaced by "[null]" before the put.
            if (prefValue == null)
                prefValue = "[null]";
            result.put(pref, prefValue);

            String lastModificationPreferenceKey = pref + "_lastModification";
            String lastModificationDate = DataContentProvider.getPreference(context, lastModificationPreferenceKey);
            if (lastModificationDate == null)
                lastModificationDate = "[null]";
            result.put(lastModificationPreferenceKey, lastModificationDate);
        }

        this.setResult(result);

        return true;
    }


    PreferenceStore preferences;
}
