package com.mileren.wrapper.action;

import android.content.Context;

public final class Close_
        extends Close {

    private Context context2;

    private Close_(Context context) {
        context2 = context;

        init();
    }

    private void init() {
    }



    /**
     * Each call creates a new instance, and the context is only stored.
     */
    public static Close_ getInstance_(Context context) {
        return new Close_(context);
    }
}
