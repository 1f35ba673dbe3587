/*
 * Subclass of StartMainProcess whose getInstance_ returns a new object on each call; the kept
 * context and empty init change nothing.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class StartMainProcess_
    extends StartMainProcess
{

    private Context context;

    private StartMainProcess_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    public static StartMainProcess_ getInstance_(Context context) {
        return new StartMainProcess_(context);
    }

}
