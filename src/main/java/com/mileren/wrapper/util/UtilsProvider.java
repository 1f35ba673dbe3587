/*
 * Builds one shared Utils with a new Popup on the first call. The lock stops two first calls from
 * building two instances. The context is not used.
 */
package com.mileren.wrapper.util;

import android.content.Context;

import com.mileren.wrapper.action.Popup;

/**
 * The one Utils instance of the app, with its progress popup.
 */
public class UtilsProvider {

    private static Utils instance;

    public static synchronized Utils getInstance(Context context) {
        if (instance == null) {
            instance = new Utils();
            instance.popup = new Popup();
        }
        return instance;
    }
}
