// Stand-in for the maker's integration-test hooks, called when an activity, receiver or the
// application starts; they only log here.
package helpers;

import android.util.Log;

public class ItHooks {

    private static final String TAG = "ItHooks";

    public static void onActivity() {
        Log.d(TAG, "activity");
    }

    public static void onReceiver() {
        Log.d(TAG, "receiver");
    }

    public static void onApplication() {
        Log.d(TAG, "application");
    }
}
