/*
 * Builds a WebView with its dependencies. Each getInstance_ call makes a new instance, registers
 * it for view-change notifications and assigns preferences from Preferences_.getInstance_. Only
 * instances made this way have preferences set by this class.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.R;
import com.mileren.wrapper.preference.Preferences_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebView_
    extends WebView
    implements OnViewChangedListener
{

    /**
     * A private copy of the same context, separate from the superclass field that the super
     * constructor sets.
     */
    private Context context;

    private WebView_(Context context) {
        super(context);
        this.context = context;
        init_();
    }

    private void init_() {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        preferences = com.mileren.wrapper.preference.Preferences_.getInstance_(context);
    }

    public static WebView_ getInstance_(Context context) {
        return new WebView_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fills webView from whichever view set sends the notification; until then the field is
        // null.
        webView = ((android.webkit.WebView) hasViews.internalFindViewById(R.id.webview));
    }

}
