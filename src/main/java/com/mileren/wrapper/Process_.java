/*
 * Creates Process_ objects that hold an Android Context: getInstance_ calls the private
 * constructor, which stores the context and then runs init.
 */
package com.mileren.wrapper;

import android.content.Context;

public final class Process_
    extends Process
{

    private Context context;

    private Process_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    /**
     * Each call returns a new instance; the context is only stored.
     */
    public static Process_ getInstance_(Context context) {
        return new Process_(context);
    }

}
