/*
 * Each getInstance_ call returns a fresh UpdateWebviews bound to the given context. The
 * constructor runs prepare, which sets appContext and preferences, and then assigns preferences
 * again from the same appContext.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

/**
 * Binds UpdateWebviews to a Context and its preferences; instances come only from getInstance_.
 */
public final class UpdateWebviews_ extends UpdateWebviews {

    private UpdateWebviews_(Context context) {
        prepare(context);
        preferences = Preferences_.getInstance_(appContext);
    }

    public static UpdateWebviews_ getInstance_(Context context) {
        return new UpdateWebviews_(context);
    }
}
