/*
 * Drives the progress dialog from any thread: execute2 and dismissCurrent post to the main looper,
 * where Utils shows or dismisses the dialog. The progress value is a static read and written
 * through the synchronized accessors.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.util.Utils;

/**
 * The progress popup shown while the wrapper waits on a web service (Utils.refreshTracking): a
 * progress dialog with R.layout.loading_bar over the main activity. Its progress value is set by
 * UpdateProgressPopup and it is closed by CancelPopup (Utils.cancelPopup).
 */
public class Popup extends Action {

    /**
     * Static, and read and written only through the class-synchronized accessors below.
     */
    private static Integer progress = 0;

    public static synchronized Integer getProgress() {
        return progress;
    }

    public static synchronized void setProgress(int value) {
        progress = value;
    }

    public static void dismissCurrent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Utils.dismissProgressDialog();
            }
        });
    }

    /**
     * A new popup starts with no progress.
     */
    public void prepare() {
        setProgress(0);
    }

    @Override
    public boolean execute2(Context context) throws Exception {
        // Falls back to the given context when getInstance throws.
        Context owner = context;
        try {
            // A dialog needs an activity window, so it opens over the main activity.
            owner = WrapperActivity.getInstance();
        } catch (Exception e) {
        }
        final Context dialogContext = owner;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Closes any earlier dialog before opening a new one.
                Utils.dismissProgressDialog();
                Utils.showProgressDialog(dialogContext);
            }
        });
        // Returns as soon as the post is queued; the dialog shows later on the main thread.
        return true;
    }
}
