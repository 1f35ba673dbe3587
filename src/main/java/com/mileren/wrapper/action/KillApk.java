/*
 * Ends the current run from a workflow thread. execute2 sets the static waiting flag, closes the
 * game's activities and posts finish of the wrapper activity to the UI thread. It returns true
 * before the wrapper has actually closed.
 */
package com.mileren.wrapper.action;

import android.app.Activity;
import android.content.Context;

import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.WrapperActivity;

/**
 * Ends the app (the wrapper and the game in it) and has it started again: the wrapper activity
 * closes while waiting is set, so WrapperActivity.onDestroy schedules the restart (KILL.RESTART)
 * and ends the process; the new run resumes the workflow after this action (WRPPROC).
 */
public class KillApk extends Action {

    // Set until the wrapper has gone through onDestroy (or resumed again, which clears it).
    public static boolean waiting = false;

    public KillApk() {
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        // Set before finish is posted, so onDestroy sees it when the wrapper closes.
        waiting = true;
        MainApplication.finishAllGameActivities();
        final Activity wrapperActivity = WrapperActivity.getInstance();
        wrapperActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wrapperActivity.finish();
            }
        });
        return true;
    }
}
