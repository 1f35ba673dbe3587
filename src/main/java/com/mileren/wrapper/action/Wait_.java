/*
 * Subclass of Wait whose getInstance_ builds a new instance on each call; the stored context and
 * empty init add nothing.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class Wait_
    extends Wait
{

    private Context context;

    private Wait_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    public static Wait_ getInstance_(Context context) {
        return new Wait_(context);
    }

}
