/*
 * Launches an intent from any Context; the new-task flag is added to the caller's Intent object
 * itself, so that intent keeps the flag afterwards.
 */
package com.mileren.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity from any context: outside an activity the intent gets
 * FLAG_ACTIVITY_NEW_TASK, as Android requires.
 */
public class StartActivity {

    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
