/*
 * Chooses tracker settings and builds the app's tracker. initialize first calls fetchRemote, which
 * downloads a JSON configuration on a helper thread with a bounded wait, and falls back to the
 * caller's list only when that yields nothing. create then builds a library tracker whose
 * BatchEmitter sends through UrlConnectionAdapter. The result lives in a static field read by
 * getTracker, and it replaces, then closes, any earlier tracker. Problems are collected as
 * strings, logged under one tag and handed to the callback instead of thrown.
 */
package com.mileren.wrapper;

import android.content.Context;
import android.util.Log;

import com.snowplowanalytics.snowplow.tracker.DevicePlatform;
import com.snowplowanalytics.snowplow.tracker.emitter.BatchEmitter;
import com.snowplowanalytics.snowplow.tracker.configuration.EmitterConfiguration;
import com.snowplowanalytics.snowplow.tracker.configuration.NetworkConfiguration;
import com.snowplowanalytics.snowplow.tracker.http.AbstractHttpClientAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** Sets up the app's Snowplow tracker from the remote configuration, or from the given ones. */
public class TrackerManager {
    private static final String TAG = "SnowPlowTracker";

    public static class Initializer {

        /** Called once the tracker is set up, with what went wrong on the way (empty when nothing). */
        public interface Callback {
            /**
             * The list is never null; it may hold fetch errors even when a fallback configuration
             * still produced a tracker.
             */
            void onInitialized(List<String> errors);
        }

        /**
         * Null until the first successful initialize; a failed creation leaves the earlier tracker
         * in place.
         */
        private static TrackerTypes.Tracker tracker;

        public static TrackerTypes.Tracker getTracker() {
            return tracker;
        }

        /**
         * Uses the first tracker of the remote configuration when it can be fetched, else the first of
         * the given ones, and then calls the callback on the calling thread.
         */
        public static void initialize(Context context, HttpTypes.HttpRequest remoteConfig,
                                      List<ConfigTypes.TrackerConfiguration> configurations, Callback callback) {
            List<String> errors = new ArrayList<>();
            // fetchRemote never returns null; failures only add to errors and leave the list
            // empty.
            List<ConfigTypes.TrackerConfiguration> chosen = fetchRemote(context, remoteConfig, errors);
            // The caller's configurations are used only when the remote list is empty; a non-empty
            // remote list wins.
            if (chosen.isEmpty() && configurations != null) {
                chosen = configurations;
            }
            // Reached with an empty list when both sources gave nothing, or when configurations
            // was null after a failed fetch.
            if (chosen.isEmpty()) {
                errors.add("no tracker configuration");
            } else {
                try {
                    // The new tracker is built before the old one is closed, so if create throws,
                    // previous stays assigned and open.
                    TrackerTypes.Tracker previous = tracker;
                    tracker = create(chosen.get(0));
                    if (previous != null) {
                        previous.close();
                    }
                } catch (Exception e) {
                    errors.add("tracker not created: " + e);
                }
            }
            for (String error : errors) {
                Log.w(TAG, error);
            }
            if (callback != null) {
                callback.onInitialized(errors);
            }
        }

        /**
         * Builds the emitter with a one-thread scheduled pool whose thread is a daemon named
         * snowplow-emitter, then the library tracker from the namespace, app id and mapped
         * platform.
         */
        private static TrackerTypes.Tracker create(ConfigTypes.TrackerConfiguration configuration) {
            NetworkConfiguration network = new NetworkConfiguration(new UrlConnectionAdapter(configuration.getEndpoint()));
            EmitterConfiguration emitterConfiguration = new EmitterConfiguration()
                    .requestExecutorService(Executors.newScheduledThreadPool(1, runnable -> {
                        Thread thread = new Thread(runnable, "snowplow-emitter");
                        thread.setDaemon(true);
                        return thread;
                    }));
            BatchEmitter emitter = new BatchEmitter(network, emitterConfiguration);
            com.snowplowanalytics.snowplow.tracker.configuration.TrackerConfiguration trackerConfiguration =
                    new com.snowplowanalytics.snowplow.tracker.configuration.TrackerConfiguration(
                            configuration.getNamespace(), configuration.getAppId())
                            .platform(platform(configuration.getDevicePlatform()));
            // The emitter is kept beside the library tracker so that flush can reach it later.
            return new TrackerTypes.Tracker(
                    new com.snowplowanalytics.snowplow.tracker.Tracker(trackerConfiguration, emitter), emitter);
        }

        /**
         * Maps a short code to the library's DevicePlatform; any unlisted code, e.g. "mob", falls
         * to Mobile. A null code makes the String switch throw NullPointerException, which
         * initialize records as a creation error.
         */
        private static DevicePlatform platform(String code) {
            switch (code) {
                case "web": return DevicePlatform.Web;
                case "pc": return DevicePlatform.Desktop;
                case "srv": return DevicePlatform.ServerSideApp;
                case "app": return DevicePlatform.General;
                case "tv": return DevicePlatform.ConnectedTV;
                case "cnsl": return DevicePlatform.GameConsole;
                case "iot": return DevicePlatform.InternetOfThings;
                default: return DevicePlatform.Mobile;
            }
        }

        /** Reads the trackers of the remote configuration's "configurationBundle"; waits at most 5 s. */
        private static List<ConfigTypes.TrackerConfiguration> fetchRemote(Context context, HttpTypes.HttpRequest request, List<String> errors) {
            List<ConfigTypes.TrackerConfiguration> result = new ArrayList<>();
            String url = request == null ? null : request.getUrl();
            if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
                errors.add("remote configuration not fetched: invalid url " + url);
                return result;
            }
            // One-element arrays let the worker lambda hand back the body and status; code stays
            // -1 when no response code was read.
            final String[] body = new String[1];
            final int[] code = new int[]{-1};
            Thread thread = new Thread(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Each timeout is 5 s, but the caller's total wait is capped separately by the
                    // join below.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // Any method other than POST is sent as GET, and no request body is written
                    // even for POST.
                    connection.setRequestMethod(request.getMethod() == HttpMethodTypes.HttpMethod.POST ? "POST" : "GET");
                    code[0] = connection.getResponseCode();
                    // Only a 200 response's body is read; any other status leaves body null and is
                    // reported with its code.
                    if (code[0] == HttpURLConnection.HTTP_OK) {
                        body[0] = read(connection.getInputStream());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    body[0] = null;
                }
            }, "snowplow-remote-config");
            // The thread is a daemon, so a fetch still running after the wait never keeps the
            // runtime from exiting.
            thread.setDaemon(true);
            thread.start();
            try {
                // The wait lasts at most 5000 ms, and an interrupt ends it early; a body that has
                // not arrived by then counts as a failed fetch, though the worker may still finish
                // later.
                thread.join(5000);
            } catch (InterruptedException ignored) {
            }
            String json = body[0];
            if (json == null) {
                // Example: a 404 reports "(code 404)", while a timeout before any response reports
                // "(code -1)".
                errors.add("remote configuration not fetched from " + url + " (code " + code[0] + ")");
                return result;
            }
            try {
                // Expects a top-level object with a configurationBundle array. A parse error keeps
                // the entries read before it, and initialize uses those if there are any.
                JSONArray bundle = new JSONObject(json).getJSONArray("configurationBundle");
                for (int i = 0; i < bundle.length(); i++) {
                    result.add(new ConfigTypes.TrackerConfiguration(context, bundle.getJSONObject(i)));
                }
            } catch (Exception e) {
                errors.add("remote configuration not read: " + e);
            }
            return result;
        }
    }

    /**
     * Copies the stream into memory in 4096-byte chunks and decodes it as UTF-8;
     * try-with-resources closes the stream even when reading fails.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Sends the emitter's requests with HttpURLConnection (the library's own adapters need OkHttp or a CloseableHttpClient). */
    private static class UrlConnectionAdapter extends AbstractHttpClientAdapter {

        UrlConnectionAdapter(String url) {
            super(url);
        }

        @Override
        public Object getHttpClient() {
            return null;
        }

        /**
         * Posts the payload as UTF-8 JSON with 10 s timeouts and returns the HTTP status; any
         * exception is logged and returned as -1 instead of thrown.
         */
        @Override
        protected int doPost(String url, String payload) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the output stream completes the request body before the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                // Only the status is used; the response body is never read.
                int code = connection.getResponseCode();
                connection.disconnect();
                return code;
            } catch (Exception e) {
                Log.w(TAG, "post to " + url + " failed: " + e);
                return -1;
            }
        }

        @Override
        protected int doGet(String url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                connection.disconnect();
                return code;
            } catch (Exception e) {
                Log.w(TAG, "get " + url + " failed: " + e);
                return -1;
            }
        }
    }
}
