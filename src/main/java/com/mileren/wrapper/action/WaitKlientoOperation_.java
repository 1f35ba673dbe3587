/*
 * Subclass of WaitKlientoOperation whose runProcess hands the work to a background executor, so
 * the event callback returns at once. getInstance_ returns a new object on each call, and context_
 * is separate from the context that runProcess uses.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

public final class WaitKlientoOperation_
    extends WaitKlientoOperation
{

    private Context context_;

    private WaitKlientoOperation_(Context context) {
        context_ = context;
        init();
    }

    private void init() {
    }

    public static WaitKlientoOperation_ getInstance_(Context context) {
        return new WaitKlientoOperation_(context);
    }

    @Override
    public void runProcess() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WaitKlientoOperation_.super.runProcess();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
