/*
 * Subclass of SleepRnd whose getInstance_ builds a new instance on each call; the stored context
 * and empty init add no behavior.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class SleepRnd_
    extends SleepRnd
{

    private Context context;

    private SleepRnd_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    public static SleepRnd_ getInstance_(Context context) {
        return new SleepRnd_(context);
    }

}
