/*
 * Keeps one PreferenceStore per application context. getInstance_ creates it and reuses it while
 * the application context stays the same object.
 */
package com.mileren.wrapper.preference;

import android.content.Context;

public final class Preferences_
    extends PreferenceStore
{

    private static Preferences_ instance;

    private final Context appContext;

    private Preferences_(Context context) {
        super(context);
        appContext = context;
    }

    /**
     * One store per application; a call with another application (a new run of the host) makes a
     * new one. A null context returns the current store.
     */
    public static synchronized Preferences_ getInstance_(Context context) {
        if (context == null) {
            // Returns the current store, which is null until a first call with a context has
            // created one.
            return instance;
        }
        // Keyed on the application context so that activity contexts share one store; the check
        // below compares by identity.
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.appContext != app) {
            instance = new Preferences_(app);
        }
        return instance;
    }

}
