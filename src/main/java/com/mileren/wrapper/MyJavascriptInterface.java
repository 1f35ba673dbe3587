/*
 * Bridges page changes to workflow actions: contentUpdated resolves each observer name through
 * findAction and runs every action it finds on a new thread named after that action. The lookup
 * happens on every call, so each change of the page text starts a fresh run of each action.
 */
package com.mileren.wrapper;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.parsor.ConfigParsor;

/**
 * The "Android" object of the wrapper's web views. When the page was opened with observer actions
 * (a WebView action's "observerActions"), WrapperWebViewClient injects a script that calls
 * contentUpdated each time the page's text changes, and those actions run.
 */
public class MyJavascriptInterface {

    private final Context context;
    /**
     * Null means the page has no observers, and contentUpdated returns at once.
     */
    private final String[] observerActions;

    public MyJavascriptInterface(Context context, WebView webView, String[] observerActions) {
        this.context = context;
        this.observerActions = observerActions;
    }

    @JavascriptInterface
    public void contentUpdated(int size) {
        if (observerActions == null) {
            return;
        }
        Log.d("Wrapper", "page text changed (" + size + " characters)");
        // Nothing waits for or limits these threads, so two quick updates start two concurrent
        // runs of the same action.
        for (final String name : observerActions) {
            final Action action = findAction(name);
            if (action == null) {
                Log.d("Wrapper", "observer action " + name + " not found");
                continue;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The boolean result is ignored and failures are only logged; the page
                        // gets nothing back.
                        action.execute2(context);
                    } catch (Exception e) {
                        Log.d("Wrapper", "observer action " + name + " failed: " + e);
                    }
                }
            }, "Observer-" + name).start();
        }
    }

    /**
     * An action of the JSON configuration, else one of the built-in workflow's web view actions.
     */
    private Action findAction(String name) {
        Action action = null;
        try {
            // An exception from the lookup counts as not found.
            action = ConfigParsor.getAction(name);
        } catch (Exception e) {
        }
        if (action == null && context instanceof WrapperWorkflow) {
            // Only the built-in list at index 0 is searched, and only when the context is a
            // WrapperWorkflow; the first name match wins.
            for (Action builtin : ((WrapperWorkflow) context).getActions(0)) {
                if (name.equals(builtin.getName())) {
                    action = builtin;
                    break;
                }
            }
        }
        return action;
    }
}
