/*
 * Factory subclass of CleanCookies that gives each getInstance_ call a new object with preferences
 * from Preferences_, and moves clearCookies onto an AndroidAnnotations BackgroundExecutor task.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import org.androidannotations.api.BackgroundExecutor;

public final class CleanCookies_
        extends CleanCookies {

    private Context context;

    private CleanCookies_(Context context) {
        this.context = context;

        initPreferences();
    }

    private void initPreferences() {
        preferences = Preferences_.getInstance_(context);
    }



    public static CleanCookies_ getInstance_(Context context) {
        return new CleanCookies_(context);
    }



    /**
     * clearCookies returns at once here, so execute2 reaches lock.wait, which releases the lock
     * the background task needs for its notify; any throwable goes to the default
     * uncaught-exception handler.
     */
    @Override
    protected void clearCookies() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    CleanCookies_.super.clearCookies();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
