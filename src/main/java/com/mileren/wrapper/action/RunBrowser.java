/*
 * Opens the action's "url" in an external viewer and then blocks the calling thread until some
 * other thread clears the static waiting flag and calls notify on the object that getInstance
 * returns. Both the constructor and execute2 store themselves in the static instance field, so the
 * thread that wakes the action always reaches the one most recently set. Because the caller blocks
 * until then, execute2 should not run on a thread that must stay responsive.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mileren.wrapper.StartActivity;
import com.mileren.wrapper.preference.PreferenceStore;

/**
 * Opens the page "url" in the device's browser (outside the wrapper), then waits until the user
 * comes back to the wrapper (WrapperActivity.onResume clears waiting and notifies getInstance()).
 */
public class RunBrowser extends Action {

    public static boolean waiting = false;
    private static RunBrowser instance;

    PreferenceStore preferences;

    public RunBrowser(Context context) {
        instance = this;
    }

    public static RunBrowser getInstance() {
        return instance;
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        String url = getString("url");
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The new-task flag lets the intent start from a context that is not an Activity, such as
        // the application context.
        browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Set again here so that getInstance returns the very object whose monitor this thread
        // waits on, even if another RunBrowser was built after this one.
        instance = this;
        // Set before the browser shows, so the resume that follows it is not missed.
        waiting = true;
        StartActivity.startActivity(context, browser);
        synchronized (this) {
            // The flag is checked again after every wake-up, so a spurious or unrelated notify
            // does not end the wait. wait() releases the monitor on this object, which lets the
            // notifier enter it.
            while (waiting) {
                wait();
            }
        }
        return true;
    }
}
