/*
 * Loads the saved "jsonConfig" preference through Gson as a ConfigResourcesParsor_ and calls
 * cleanOldFiles with 2,592,000 (30 × 24 × 60 × 60, thirty days in seconds) and this action's
 * preferences. When the preference does not exist, the action returns true without cleaning.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.parsor.ConfigResourcesParsor;
import com.mileren.wrapper.parsor.ConfigResourcesParsor_;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.Gson;

public class CleanOldResources extends com.mileren.wrapper.action.Action {

    @Override
    public boolean execute2(Context context) throws Exception {
        Gson gson = new Gson();
        ConfigResourcesParsor config = null;
        try {
            config = gson.fromJson(preferences.getString("jsonConfig"), ConfigResourcesParsor_.class);
        } catch (PreferenceNotFoundException e) {
            // no resources
            return true;
        }

        config.cleanOldFiles(context, 30L * 24L * 60L * 60L, this.preferences);
        return true;
    }

    PreferenceStore preferences;
}
