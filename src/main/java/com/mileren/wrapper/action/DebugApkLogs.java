/*
 * Hands the context to DebugLogManager.send and returns true once that call returns.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.sharedatalib.debug.DebugLogManager;

public class DebugApkLogs extends Action {


    @Override
    public boolean execute2(Context context) throws Exception {

        DebugLogManager.send(context);

        return true;
    }

}
