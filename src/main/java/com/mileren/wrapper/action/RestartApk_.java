/*
 * Factory subclass of RestartApk; all restart behaviour comes from RestartApk, whose restart takes
 * its context as an argument.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class RestartApk_
    extends RestartApk
{

    private Context context;

    private RestartApk_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    /**
     * Each call returns a new instance; the context is only stored.
     */
    public static RestartApk_ getInstance_(Context context) {
        return new RestartApk_(context);
    }

}
