/*
 * Factory subclass that creates a new DebugApkLogs on every getInstance_ call, keeping the context
 * and running an empty init.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class DebugApkLogs_
        extends DebugApkLogs {

    private Context context;

    private DebugApkLogs_(Context context) {
        this.context = context;

        init();
    }

    private void init() {
    }



    public static DebugApkLogs_ getInstance_(Context context) {
        return new DebugApkLogs_(context);
    }
}
