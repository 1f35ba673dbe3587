/*
 * Shuts the app down in a fixed order. It pauses 500 ms, disables lifecycle events, sends the
 * report, reports the wrapper end, flushes Snowplow and reverts network changes. It then finishes
 * the wrapper activity, records the close in the "WRPPROC" preferences, finishes the remaining
 * activities, waits 5 s, shuts down processes and ends the process.
 */
package com.mileren.wrapper.action;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.SnowPlowManager;
import com.mileren.wrapper.WrapperActivity;

public class Close extends com.mileren.wrapper.action.Action {

    @Override
    public boolean execute2(Context context) throws Exception {
        Thread.sleep(500);

        // disable lifecycle events
        MainApplication.setLifecycleEventsEnabled(false);

        sendSimpleReport(true);

        // report the wrapper end
        WrapperEvents.getInstance().sendWrapperEnd("closeaction");

        // flush pending Snowplow events
        SnowPlowManager.flush();


        ManageNetwork.revertAll(context);

        Activity wrapperActivity = WrapperActivity.getInstance();
        if (wrapperActivity != null)
            wrapperActivity.finish();

        SharedPreferences sp = context.getSharedPreferences("WRPPROC", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putLong("WRPPROC.CloseTime", System.currentTimeMillis());
        spEditor.putBoolean("WRPPROC.Close", true);
        // commit writes synchronously, so the close flag and time are stored before System.exit
        // ends the process.
        spEditor.commit();


        // finish activities
        MainApplication.finishActivities(false);

        Thread.sleep(5000);

        com.mileren.wrapper.Process.shutdown();
        System.exit(0);

        return true;
    }
}
