/*
 * Starts the analytics for one run. attach stores the activity, and init then uses that activity,
 * or MainApplication.context when none was attached. init checks the launch counter to spot a
 * first start, then sets up Snowplow and after it Newton. Each setup sits in its own try, so an
 * exception in Snowplow is only logged and Newton is still signed in.
 */
package com.mileren.wrapper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

/**
 * Sets up analytics when the wrapper activity starts its workflow: Snowplow (tracker, then the
 * open-app event) and Newton (signed in again with the ids stored by earlier runs).
 */
public class WrapperBootstrap {

    private static final String TAG = "WrapperBootstrap";

    private static Activity activity;

    /**
     * Remembers the activity the analytics are set up from.
     */
    public static void attach(Activity newActivity) {
        activity = newActivity;
    }

    public static void init() {
        Context context = (activity != null) ? activity : MainApplication.context;
        // With neither context there is no preference store to read, so nothing is set up.
        if (context == null) {
            return;
        }
        PreferenceStore preferences = Preferences_.getInstance_(context);
        // No launch has been counted yet: the first start after the install.
        boolean isNewInstall = !preferences.containsKey("WrapperNbLaunch");
        try {
            SnowPlowManager.initialize();
            SnowPlowManager.trackOpenApp();
        } catch (Exception e) {
            Log.w(TAG, "Snowplow not set up: " + e);
        }
        try {
            WrapperEvents.getInstance().loginFromStoredIds(context, preferences, isNewInstall);
        } catch (Exception e) {
            Log.w(TAG, "Newton not set up: " + e);
        }
    }
}
