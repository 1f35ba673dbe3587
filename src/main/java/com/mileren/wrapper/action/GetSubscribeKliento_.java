/*
 * Subclass whose getInstance_ returns a new GetSubscribeKliento on every call, with preferences
 * injected from Preferences_ during construction.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

public final class GetSubscribeKliento_ extends GetSubscribeKliento {
    private Context context;

    private GetSubscribeKliento_(Context context) {
        this.context = context;
        this.initialize();
    }

    private void initialize() {
        // Must run before execute2, because buildRequest and the renewal-date write both use this
        // field.
        this.preferences = Preferences_.getInstance_(this.context);
    }

    public static GetSubscribeKliento_ getInstance_(Context context) {
        return new GetSubscribeKliento_(context);
    }
}
