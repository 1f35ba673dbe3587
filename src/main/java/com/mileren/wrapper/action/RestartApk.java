/*
 * Restarts the wrapper from a workflow. restart resets the stored position, stops the processes
 * and launches MainActivity_ in a fresh task with KILL.RESTART. It then finishes the old wrapper
 * activity on its UI thread after marking it to stay alive.
 */
package com.mileren.wrapper.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mileren.wrapper.MainActivity_;
import com.mileren.wrapper.Process;
import com.mileren.wrapper.StartActivity;
import com.mileren.wrapper.WrapperActivity;

/**
 * Restarts the wrapper: the running processes stop, and the main activity is started again in a
 * new task (KILL.RESTART), so the workflow runs again from its first process (e.g. with the web
 * views just updated).
 */
public class RestartApk extends Action {

    @Override
    public boolean execute2(Context context) throws Exception {
        restart(context);
        // Always returns true once the restart has been requested.
        return true;
    }

    public void restart(Context context) {
        // The new run starts from the first process, not where this one is.
        Process.clearPosition(context);
        Process.killAll();
        Intent restart = new Intent(context, MainActivity_.class);
        restart.putExtra("KILL.RESTART", true);
        // CLEAR_TASK together with NEW_TASK removes the old task's activities, so the new main
        // activity starts at the root.
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Activity current = null;
        try {
            WrapperActivity wrapperActivity = WrapperActivity.getInstance();
            // The old activity only closes; it must not end the app on its way out.
            wrapperActivity.setKeepAlive(true);
            current = wrapperActivity;
        } catch (Exception e) {
        }
        StartActivity.startActivity(context, restart);
        if (current != null) {
            final Activity old = current;
            old.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    old.finish();
                }
            });
        }
    }
}
