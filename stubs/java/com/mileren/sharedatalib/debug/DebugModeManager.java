// Stand-in for the maker's shared-data library debug mode: the debug flags that the maker's debug
// tool sets live in a store of their own, the SharedPreferences file STORE with the boolean keys
// KEY_DEBUG_ENABLED, KEY_AVOID_MAIN_PROCESS and KEY_SNOWPLOW_QA (all false when unset). The resumed
// wrapper activity registers as the DebugActionCallback the tool drives (getCallback()).
package com.mileren.sharedatalib.debug;

import android.app.Activity;
import android.content.Context;

public class DebugModeManager {

    public static final String STORE = "sharedatalib_debug";
    public static final String KEY_DEBUG_ENABLED = "debugEnabled";
    public static final String KEY_AVOID_MAIN_PROCESS = "debugAvoidMainProcess";
    public static final String KEY_SNOWPLOW_QA = "snowplowQa";

    private static DebugActionCallback callback = null;

    public static boolean getDebugEnabled(Context context) {
        return flag(context, KEY_DEBUG_ENABLED);
    }

    public static boolean getDebugAvoidMainProcess(Context context) {
        return flag(context, KEY_AVOID_MAIN_PROCESS);
    }

    public static boolean getSnowplowQa(Context context) {
        return flag(context, KEY_SNOWPLOW_QA);
    }

    /**
     * The resumed activity becomes the target of the tool's actions, if it takes them.
     */
    public static synchronized void setupActivity(Activity activity) {
        if (activity instanceof DebugActionCallback) {
            callback = (DebugActionCallback) activity;
        }
    }

    /**
     * Forgets the registered activity (the app is closing or restarting); flags stay in the store.
     */
    public static synchronized void reset() {
        callback = null;
    }

    /**
     * The activity the debug tool drives, or null.
     */
    public static synchronized DebugActionCallback getCallback() {
        return callback;
    }

    private static boolean flag(Context context, String key) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
