/*
 * Factory subclass that creates a new Close for each getInstance_ call; its init step sets
 * nothing.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class Close_
        extends Close {

    private Context context;

    private Close_(Context context) {
        this.context = context;

        init();
    }

    private void init() {
    }



    public static Close_ getInstance_(Context context) {
        return new Close_(context);
    }
}
