/*
 * Reads tracker settings out of a configuration JSONObject once, in the constructor, with a
 * fallback for every missing part; the getters only return those values.
 */
package com.mileren.wrapper;

import android.content.Context;

import org.json.JSONObject;

/** A tracker's settings, read from a Snowplow configuration JSON (one bundle entry). */
public class ConfigTypes {

    public static class TrackerConfiguration {
        private final String namespace;
        private final String endpoint;
        private final String appId;
        private final String devicePlatform;

        public TrackerConfiguration(Context context, JSONObject json) {
            JSONObject network = json.optJSONObject("networkConfiguration");
            JSONObject tracker = json.optJSONObject("trackerConfiguration");
            namespace = json.optString("namespace", "appTracker");
            // Without a networkConfiguration object the endpoint is empty.
            endpoint = network == null ? "" : network.optString("endpoint", "");
            // appId falls back to the package name only when the whole trackerConfiguration object
            // is missing. If that object is present without appId, appId is empty, and it is also
            // empty with a null context.
            appId = tracker == null ? (context == null ? "" : context.getPackageName()) : tracker.optString("appId", "");
            devicePlatform = tracker == null ? "mob" : tracker.optString("devicePlatform", "mob");
        }

        public String getNamespace() {
            return namespace;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getAppId() {
            return appId;
        }

        public String getDevicePlatform() {
            return devicePlatform;
        }
    }
}
