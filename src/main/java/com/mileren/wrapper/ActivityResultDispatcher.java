/*
 * Holds the latest activity result in static fields shared by the whole process. Both methods are
 * synchronized on the Handler class, so a result being stored and a reset cannot interleave field
 * by field.
 */
package com.mileren.wrapper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Results of activities the wrapper started.
 */
public class ActivityResultDispatcher {

    /**
     * Keeps the last result that reached the main activity; a fresh start (no saved state) forgets
     * it.
     */
    public static class Handler {
        /**
         * -1 marks that no result has been recorded; restoreState puts it back to the same value.
         */
        static int lastRequestCode = -1;
        static int lastResultCode;
        static Intent lastData;

        public static synchronized void dispatchResult(int requestCode, int resultCode, Intent data) {
            lastRequestCode = requestCode;
            lastResultCode = resultCode;
            lastData = data;
            Log.d("Wrapper", "activity result " + requestCode + ": " + resultCode);
        }

        /**
         * With a non-null bundle (a recreation) the stored result is kept, and nothing is read
         * from the bundle.
         */
        public static synchronized void restoreState(Bundle instanceState) {
            if (instanceState == null) {
                lastRequestCode = -1;
                lastResultCode = 0;
                lastData = null;
            }
        }
    }
}
