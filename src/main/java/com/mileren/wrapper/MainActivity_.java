/*
 * Supplies what WrapperActivity needs at creation, in a fixed order: preferences, then the
 * parent's onCreate, then the container view, then initialize. openUrl and updateProgress are
 * overridden only to move the parent's work onto the UI thread.
 */
package com.mileren.wrapper;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.mileren.wrapper.preference.Preferences_;

import java.util.ArrayList;

/**
 * The launcher activity, in the form AndroidAnnotations generates: the preference store is
 * injected before WrapperActivity.onCreate reads it, the web views' container is the content
 * view, and the workflow starts once the activity is created. Pages open on the UI thread,
 * whichever thread (a process) asks for them.
 */
public final class MainActivity_
    extends MainActivityContract
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The container is created after the parent's onCreate, so code in the parent's onCreate
        // cannot use it; initialize runs last, once the container is in place.
        container = new FrameLayout(this);
        setContentView(container);
        initialize();
    }

    private void init_(Bundle savedInstanceState) {
        preferences = Preferences_.getInstance_(this);
    }

    @Override
    public void openUrl(final String url, final String source, final ArrayList<String> placeholders,
                        final boolean clearCache, final boolean record, final boolean reset, final boolean backLink,
                        final String[] assets, final String screenName) {
        // runOnUiThread runs the block at once when called on the UI thread and otherwise posts
        // it, so a call from a worker thread returns before the page opens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the parent's implementation directly; calling
                // this override again would only post the work again.
                MainActivity_.super.openUrl(url, source, placeholders, clearCache, record, reset, backLink, assets, screenName);
            }
        });
    }

    @Override
    public void updateProgress(final long progress, final long current, final long total, final long speed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity_.super.updateProgress(progress, current, total, speed);
            }
        });
    }

}
