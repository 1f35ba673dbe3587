/*
 * Groups the wrapper's small helpers as static nested types. PreferenceSaver copies the shared
 * preferences to a properties file and, at a later start, writes them back and deletes the file.
 * WebRequest runs a GET on its own thread and hands the body to a ResponseCallback. The others log
 * (session start, timing steps, page load time), read build settings through WrapperConfig, or
 * hold one history entry. No mutable state is shared between the nested types.
 */
package com.mileren.wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import helpers.WrapperConfig;

/**
 * Small helper types of the wrapper, kept in one holder: page history entries, saving the
 * preferences, session and timing, build settings, and the plain web request the web view client
 * uses.
 */
public class WrapperUtils {

    /**
     * Log tag for every helper here except TagLogger, which logs under the tag it is given.
     */
    private static final String TAG = "Wrapper";

    /**
     * One page opened by WrapperActivity.openUrl, kept on the history stack so that goBack can
     * open it again with the same arguments.
     */
    public static class HistoryEntry {
        public String url;
        public String source;
        public ArrayList<String> placeholders;
        public boolean reset;
        public boolean backLink;
        public String[] observerActions;
        public String screenName;

        /**
         * Stores the arguments as given; the list and the array are kept by reference, so later
         * changes to them show in the entry.
         */
        public HistoryEntry(String url, String source, ArrayList<String> placeholders, boolean reset,
                            boolean backLink, String[] observerActions, String screenName) {
            this.url = url;
            this.source = source;
            this.placeholders = placeholders;
            this.reset = reset;
            this.backLink = backLink;
            this.observerActions = observerActions;
            this.screenName = screenName;
        }
    }

    /**
     * Intent extra names of a push link (StartBrowserActivity), and the copy of the preferences
     * that WrapperActivity saves when a save was requested and loads back at the next start.
     */
    public static class PreferenceSaver {
        public static final String EXTRA_URL = "url";
        public static final String EXTRA_CAMPAIGN = "campaign";
        public static final String EXTRA_NOTIFICATION = "notification";

        /**
         * Resolved against Context.getFilesDir(); save and load must use the same name.
         */
        static final String FILE_NAME = "saved_preferences.properties";

        /**
         * Writes every entry of the store (with its "_lastModification" stamps) to FILE_NAME in
         * the app's files dir. Each value keeps its type: "s:" text, "b:" boolean, "l:" long.
         */
        public static void save(PreferenceStore preferences) {
            // Uses the application context, so nothing is saved while MainApplication.context is
            // still null.
            Context context = MainApplication.context;
            if (context == null) {
                return;
            }
            Properties saved = new Properties();
            // Reads every value straight from the SharedPreferences file named
            // PreferenceStore.NAME, whatever its type.
            for (Map.Entry<String, ?> entry : context.getSharedPreferences(PreferenceStore.NAME, Context.MODE_PRIVATE).getAll().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    saved.setProperty(entry.getKey(), "b:" + value);
                } else if (value instanceof Long || value instanceof Integer) {
                    saved.setProperty(entry.getKey(), "l:" + value);
                } else if (value != null) {
                    saved.setProperty(entry.getKey(), "s:" + value);
                }
            }
            // FileOutputStream replaces any earlier file; a failure to open or write is only
            // logged and the save is dropped.
            try {
                OutputStream output = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME));
                try {
                    saved.store(output, "wrapper preferences");
                } finally {
                    output.close();
                }
            } catch (Exception e) {
                Log.d(TAG, "preferences not saved: " + e);
            }
        }

        /**
         * Puts the entries that save wrote back into the store, then deletes the file, so that
         * they are loaded once, at the start that follows the save.
         */
        public static void load(Context context, PreferenceStore preferences) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            if (!file.exists()) {
                return;
            }
            Properties saved = new Properties();
            try {
                InputStream input = new FileInputStream(file);
                try {
                    saved.load(input);
                } finally {
                    input.close();
                }
            } catch (Exception e) {
                // An unreadable file is kept and the store stays unchanged, so the next call to
                // load reads the file again.
                Log.d(TAG, "saved preferences not read: " + e);
                return;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(PreferenceStore.NAME, Context.MODE_PRIVATE).edit();
            for (String key : saved.stringPropertyNames()) {
                String value = saved.getProperty(key);
                // Strips the two-character type prefix; e.g. "l:42" has the prefix l: and the text
                // 42, which is written with putLong as 42.
                String text = value.substring(2);
                if (value.startsWith("b:")) {
                    editor.putBoolean(key, Boolean.parseBoolean(text));
                } else if (value.startsWith("l:")) {
                    editor.putLong(key, Long.parseLong(text));
                } else {
                    editor.putString(key, text);
                }
            }
            // commit writes synchronously, so the values are in the store before the source file
            // is deleted.
            editor.commit();
            file.delete();
        }
    }

    /**
     * The current run of the wrapper: a new one starts each time the main activity is created.
     */
    public static class Session {
        /**
         * Only logs; no session state is held here.
         */
        public static void reset() {
            Log.d(TAG, "session started");
        }
    }

    /**
     * Start-up steps: an instance names one, and the static start(name) logs the start of a named
     * step.
     */
    public static class Timing {
        public Timing(String name) {
        }

        public static void start(String name) {
            Log.d(TAG, "timing " + name + " started");
        }
    }

    /**
     * Build settings shipped with the app (src/main/assets/wrapper.properties).
     */
    public static class BuildInfo {
        public static final String PRODUCT_ID = "product_id";

        /**
         * Same lookup as ConfigProvider.get: both return what WrapperConfig.read gives for the
         * key, e.g. PRODUCT_ID.
         */
        public static String getConfig(String key) {
            return WrapperConfig.read(key);
        }
    }

    public static class ConfigProvider {
        public static String get(String key) {
            return WrapperConfig.read(key);
        }
    }

    /**
     * Called once per send, on the request's own thread rather than the main thread, with the body
     * or null.
     */
    public interface ResponseCallback {
        void onResult(String response);
    }

    /**
     * Logs under its tag; logPageLoaded gives the time since the logger was made.
     */
    public static class TagLogger {
        final String tag;
        /**
         * Wall-clock milliseconds at construction; logPageLoaded subtracts it from the current
         * time, e.g. made at 1000 and called at 1250 gives 250 ms.
         */
        final long created;

        public TagLogger(String tag) {
            this.tag = tag;
            this.created = System.currentTimeMillis();
        }

        public void logPageLoaded() {
            Log.d(tag, "page loaded after " + (System.currentTimeMillis() - created) + " ms");
        }
    }

    /**
     * A GET request sent on a background thread; the callback gets the body of a 2xx answer, or
     * null when the request fails or answers another code.
     */
    public static class WebRequest {
        /**
         * Read on the worker thread once the request ends; when it is null the result is dropped.
         */
        public ResponseCallback callback;
        String url;
        /**
         * Keeps insertion order, so headers are added to the GET in the order given; adding a name
         * twice keeps only the later value.
         */
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        public void setUrl(String url) {
            this.url = url;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        public void send() {
            // Each call starts a new thread named WebRequest and returns at once; url and headers
            // are read when that thread runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String body = null;
                    try {
                        HttpGet get = new HttpGet(url);
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            get.addHeader(header.getKey(), header.getValue());
                        }
                        // Uses a new DefaultHttpClient per request; any exception, such as a bad
                        // url or no network, leaves body null.
                        HttpResponse response = new DefaultHttpClient().execute(get);
                        int code = response.getStatusLine().getStatusCode();
                        // The body is read and the stream closed even for non-2xx codes, but the
                        // body is kept only for 200 to 299; e.g. a 404 page is discarded and the
                        // callback gets null.
                        if (response.getEntity() != null) {
                            InputStream stream = response.getEntity().getContent();
                            String content = Utils.readStream(stream);
                            stream.close();
                            if (code >= 200 && code < 300) {
                                body = content;
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "request to " + url + " failed: " + e);
                    }
                    // Reached on every path, so the callback runs exactly once per send.
                    if (callback != null) {
                        callback.onResult(body);
                    }
                }
            }, "WebRequest").start();
        }
    }

    public static class WebRequestFactory {
        /**
         * Returns a new WebRequest on each call; the context is not used.
         */
        public static WebRequest create(Context context) {
            return new WebRequest();
        }
    }
}
