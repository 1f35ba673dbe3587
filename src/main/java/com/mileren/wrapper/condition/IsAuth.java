/*
 * Reads the stored "authenticationToken" through readPreference and treats any non-empty value as
 * signed in; evaluate only forwards to isAuthenticated, which callers can also call directly.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

/**
 * Holds when the user is signed in to the operator's services: an "authenticationToken" is stored
 * (the authentication strategies store it; a 401 answer removes it).
 */
public class IsAuth extends Condition {

    public boolean isAuthenticated(Context context) {
        String token = readPreference(context, "authenticationToken");
        return token != null && token.length() > 0;
    }

    @Override
    public boolean evaluate(Context context) throws Exception {
        return isAuthenticated(context);
    }
}
