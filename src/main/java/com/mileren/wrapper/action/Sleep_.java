/*
 * Subclass of Sleep whose getInstance_ builds a new instance on each call; the stored context and
 * empty init add nothing.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public final class Sleep_
    extends Sleep
{

    private Context context;

    private Sleep_(Context context) {
        this.context = context;
        init();
    }

    private void init() {
    }

    public static Sleep_ getInstance_(Context context) {
        return new Sleep_(context);
    }

}
