/*
 * Assigns the inherited preferences field from Preferences_.getInstance_ before handing control to
 * StartBrowserActivity's own onCreate.
 */
package com.mileren.wrapper;

import android.os.Bundle;

import com.mileren.wrapper.preference.Preferences_;

/** AndroidAnnotations-style subclass of StartBrowserActivity: injects the preferences before onCreate runs. */
public final class StartBrowserActivity_
    extends StartBrowserActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate so that preferences is already assigned when the
        // superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        preferences = Preferences_.getInstance_(this);
    }

}
