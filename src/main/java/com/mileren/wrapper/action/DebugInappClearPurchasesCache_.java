/*
 * Factory subclass that creates a new DebugInappClearPurchasesCache on each getInstance_ call,
 * keeping the context and running an empty init.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class DebugInappClearPurchasesCache_
        extends DebugInappClearPurchasesCache {

    private Context context;

    private DebugInappClearPurchasesCache_(Context context) {
        this.context = context;

        init();
    }

    private void init() {
    }



    public static DebugInappClearPurchasesCache_ getInstance_(Context context) {
        return new DebugInappClearPurchasesCache_(context);
    }
}
