/*
 * Copies named entries and their "_lastModification" companion keys from the local preference
 * store into the shared DataContentProvider, then sends events naming those keys. "pref" may be
 * one string or a list of strings; a map or any other type yields an empty list.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.sharedatalib.DataContentProvider;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class SetSharedPreference extends Action {

  @Override
  public boolean execute2(Context context) throws Exception {
    Long actTime = System.currentTimeMillis();
    Object pref = ((LinkedTreeMap) getParams()).get("pref");
    ArrayList<String> prefList = new ArrayList<>();
    if (pref instanceof String) {
      prefList.add((String) pref);
    } else if (pref instanceof LinkedTreeMap) {
      prefList = new ArrayList<>();
    } else if (pref instanceof ArrayList) {
      prefList = (ArrayList<String>) pref;
    }
    for (String item : prefList) {
      if (preferences.containsKey(item)) {
        DataContentProvider.setPreference(context, item,
          preferences.getString(item));
      }
      // The companion key is checked on its own, so it is copied even when the main key is absent;
      // for example, item score also copies score_lastModification.
      String lastMod = item + "_lastModification";
      if (preferences.containsKey(lastMod)) {
        DataContentProvider.setPreference(context, lastMod,
          preferences.getString(lastMod));
      }
    }
    WrapperEvents.getInstance().sendSimpleEvent("SetSharedPreference");
    WrapperEvents.getInstance().sendSharedPreference("set", prefList);
    return true;
  }

  PreferenceStore preferences;
}
