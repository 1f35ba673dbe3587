/*
 * Subclass of Toast that posts each showToast call to the UI thread with no delay, so the toast is
 * made there whatever thread execute2 runs on. getInstance_ returns a new object on each call.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class Toast_
    extends Toast
{

    private Context context;

    private Toast_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    public static Toast_ getInstance_(Context context) {
        return new Toast_(context);
    }

    @Override
    public void showToast(final String text, final Context context) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Toast_.super.showToast(text, context);
            }
        }
        , 0L);
    }

}
