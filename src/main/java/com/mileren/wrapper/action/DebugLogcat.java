/*
 * Action that passes the current process id to DebugLogManager.logcat and always reports success.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.sharedatalib.debug.DebugLogManager;

public class DebugLogcat extends Action {

    public DebugLogcat() {
    }
    @Override
    public boolean execute2(Context context) throws Exception {
        DebugLogManager.logcat(context,android.os.Process.myPid());
        return true;
    }
}
