/*
 * Both static factories return a fresh object whose only extra state is the given context.
 * getInstance forwards to create, and the private constructor means instances come only from these
 * two methods, so every instance starts with empty header and param maps.
 */
package com.mileren.wrapper.action.ws.httpStrategy;

import android.content.Context;

/**
 * Binds HttpPostStrategy to a Context. Every call gives a new instance, so actions running at the
 * same time never share headers or params. The second argument (a root fragment in the
 * generated-bean pattern) is not used.
 */
public final class HttpPostStrategy_ extends HttpPostStrategy {

    private Context context;

    private HttpPostStrategy_(Context context) {
        this.context = context;
    }

    public static HttpPostStrategy_ create(Context context, Object rootFragment) {
        return new HttpPostStrategy_(context);
    }

    public static HttpPostStrategy_ getInstance(Context context, Object rootFragment) {
        return create(context, rootFragment);
    }
}
