/*
 * Both static factories return a fresh object whose only extra state is the given context.
 * getInstance forwards to create, and the private constructor means instances come only from these
 * two methods, so every instance starts with an empty header map.
 */
package com.mileren.wrapper.action.ws.httpStrategy;

import android.content.Context;

/**
 * Binds HttpGetStrategy to a Context. Every call gives a new instance, so actions running at the
 * same time never share headers or params. The second argument (a root fragment in the
 * generated-bean pattern) is not used.
 */
public final class HttpGetStrategy_ extends HttpGetStrategy {

    private Context context;

    private HttpGetStrategy_(Context context) {
        this.context = context;
    }

    public static HttpGetStrategy_ create(Context context, Object rootFragment) {
        return new HttpGetStrategy_(context);
    }

    public static HttpGetStrategy_ getInstance(Context context, Object rootFragment) {
        return create(context, rootFragment);
    }
}
