/*
 * A broadcast receiver whose onReceive ignores its context and intent, so every broadcast it gets
 * is dropped.
 */
package com.mileren.wrapper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver known only by its name (Utils' list of background components).
 */
public class UpdatePackagesReceiver_ extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
