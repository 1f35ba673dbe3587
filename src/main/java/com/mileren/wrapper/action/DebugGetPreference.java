/*
 * Reads one or more preference keys named by the "pref" parameter, which may be a single string or
 * a list. The result is a Hashtable holding each key's value and its "_lastModification"
 * companion, with "[null]" passed as the fallback.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Hashtable;

public class DebugGetPreference extends Action {


    @Override
    public boolean execute2(Context context) throws Exception {

        //Sets <Key, Value> (only one <Key,Value> in case pref is a string)
        Object paramsData = ((LinkedTreeMap) this.getParams()).get("pref");
        ArrayList<String> params = new ArrayList<String>();

        // normalize parameters
        if (paramsData instanceof String) {
            params.add((String) paramsData);
        }
        else if (paramsData instanceof ArrayList) {
            params = (ArrayList<String>) paramsData;
        }

        Hashtable<String, String> result = new Hashtable<String, String>();

        // For example, pref "lang" yields entries lang and lang_lastModification; a "pref" that is
        // neither a string nor a list gives an empty table.
        for (String pref : params) {
            String lastModificationPreferenceKey = pref + "_lastModification";
            String lastModificationDate = preferences.getString(lastModificationPreferenceKey, "[null]");

            String prefValue = preferences.getString(pref, "[null]");
            result.put(pref, prefValue);
            result.put(lastModificationPreferenceKey, lastModificationDate);
        }

        this.setResult(result);

        return true;
    }


    PreferenceStore preferences;
}
