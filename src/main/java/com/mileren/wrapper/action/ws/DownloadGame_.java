/*
 * Subclass of DownloadGame built through getInstance_, with each call creating a new object. Its
 * constructor calls the parent constructor, which records the new object as DownloadGame's shared
 * instance, and then loads preferences. The request methods and request callbacks are each checked
 * to run off the UI thread before they pass on to the parent.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.preference.Preferences_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class DownloadGame_
    extends DownloadGame
{

    private Context appContext;

    private DownloadGame_(Context context) {
        // Must run first; the parent constructor casts this to DownloadGame_ and stores it as the
        // static instance used for the install wait.
        super(context);
        appContext = context;
        initPreferences();
    }

    @Override
    public HttpResponse requestWithHeaders(String query, JSONObject postData, Context context, ArrayList<Header> headers)
        throws Exception
    {
        // Throws IllegalStateException when called on the main thread, so downloads must be
        // started from a background task.
        BackgroundExecutor.checkBgThread();
        return super.requestWithHeaders(query, postData, context, headers);
    }

    @Override
    public HttpResponse request(String query, JSONObject postData, Context context)
        throws Exception
    {
        BackgroundExecutor.checkBgThread();
        return super.request(query, postData, context);
    }

    @Override
    protected void onRequestFailed(String actionName, Context context, boolean willRetry)
    {
        BackgroundExecutor.checkBgThread();
        super.onRequestFailed(actionName, context, willRetry);
    }

    @Override
    protected void onRequestStarted(Context context)
    {
        BackgroundExecutor.checkBgThread();
        super.onRequestStarted(context);
    }

    private void initPreferences() {
        // Called from the constructor, so preferences is ready before execute can run.
        preferences = Preferences_.getInstance_(appContext);
    }

    /**
     * Each call replaces DownloadGame's static instance with the new object.
     */
    public static DownloadGame_ getInstance_(Context context) {
        return new DownloadGame_(context);
    }
}
