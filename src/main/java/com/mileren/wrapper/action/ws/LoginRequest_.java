package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

/**
 * Binds LoginRequest to a Context through preferenceStore.
 */
public final class LoginRequest_ extends LoginRequest {
    private Context appContext_;

    private LoginRequest_(Context context) {
        appContext_ = context;
        initPreferences();
    }

    public static LoginRequest_ getInstance_(Context context) {
        return new LoginRequest_(context);
    }

    private void initPreferences() {
        // LoginRequest reads preferenceStore, not preferences, so only this field is filled here.
        preferenceStore = Preferences_.getInstance_(appContext_);
        preferenceStore = Preferences_.getInstance_(appContext_);
    }
}
