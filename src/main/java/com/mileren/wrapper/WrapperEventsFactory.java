/*
 * Builds a new WrapperEvents on each call; the context is not used.
 */
package com.mileren.wrapper;

import android.content.Context;

/** Creates the WrapperEvents singleton. */
public class WrapperEventsFactory {

    public static WrapperEvents create(Context context) {
        return new WrapperEvents();
    }
}
