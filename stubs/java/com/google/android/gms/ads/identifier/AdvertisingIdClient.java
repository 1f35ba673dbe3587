// Stand-in for Google Play services' AdvertisingIdClient (the ad service): answers the zeroed
// advertising id 00000000-0000-0000-0000-000000000000 with limit-ad-tracking on.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static final String ZEROED_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Works on any thread, unlike Play services, which throws IllegalStateException when called on
     * the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(ZEROED_ID, true);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
