package com.mileren.wrapper.action;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.mileren.wrapper.preference.PreferenceStore;

import java.util.HashMap;

public class CleanCookies extends com.mileren.wrapper.action.Action {

    /**
     * This static lock is shared by every instance, so one notify wakes only one waiting caller.
     */
    public static HashMap lock = new HashMap();

    Context context;

    @Override
    public boolean execute2(Context context) throws Exception {

        this.context = context;

        // Waits until clearCookies notifies, either from the removal callback or from the catch
        // below. The lock is held while clearCookies starts, so its notify cannot come first.
        synchronized (lock) {
            clearCookies();
            lock.wait();
        }

        return true;
    }

    PreferenceStore preferences;


    protected void clearCookies()
    {
        try{

            // Gives this thread a message loop so the callback can be delivered. prepare throws if
            // the thread already has a looper, and the catch then removes the cookies without a
            // callback and notifies. The callback ends the loop, which frees this thread.
            Looper.prepare();

            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    synchronized (lock) {
                        lock.notify();
                    }
                    Looper.myLooper().quit();
                }
            });

            Looper.loop();

        }catch (Exception exc)
        {
            CookieManager.getInstance().removeAllCookies(null);
            synchronized (lock) {
                lock.notify();
            }
        }

    }


}
