/*
 * Keeps one static analytics tracker and a SnowPlowHeler that the rest of the app reports through.
 * initialize builds a single tracker configuration from preferences and build config, then passes
 * it with a remote-config GET request to TrackerManager.Initializer. That initializer's callback,
 * onInitialized, stores the tracker, attaches the wrapper and product contexts to its subject and
 * starts the helper. Every track, flush and context method reads the shared static fields and does
 * nothing while they are still null. Events or contexts sent before that callback runs are
 * therefore dropped, not queued.
 */
package com.mileren.wrapper;

import android.app.Activity;

import com.mileren.sharedatalib.debug.DebugModeManager;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import io.dvtech.whitelabel.snowplow.SnowPlowHeler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnowPlowManager {
    /**
     * Name last applied by setWrapperName, so repeated calls with the same name skip rebuilding
     * the context. It is only updated while a tracker exists, so calls made before initialization
     * are not remembered.
     */
    private static String lastWrapperName = "";

    /**
     * Created only in onInitialized; until then flush and trackActivity are no-ops.
     */
    private static SnowPlowHeler snowPlowHelper;

    /**
     * Set by onInitialized from the initializer; null before that, and it stays null if the
     * initializer returns no tracker.
     */
    public static TrackerTypes.Tracker tracker;

    public static void trackEvent(String eventName) {
        if (tracker != null) {
            // The structured event always carries value 0.0 and an empty context list; only the
            // name varies.
            EventTypes.StructuredEvent structuredEvent = new EventTypes.StructuredEvent(
                    eventName,
                    0.0,
                    new ArrayList<>()
            );
            tracker.track(structuredEvent);
        }
    }

    public static void trackUserContext(HashMap<String, String> user) {
        PreferenceStore preferences = new PreferenceStore(MainApplication.context);
        // The user context is added only when the snowplowAddUserContext preference is true (true
        // when never set), user is non-null and a tracker exists.
        if (preferences.getBoolean("snowplowAddUserContext", Boolean.TRUE)
            && user != null) {
            if (tracker != null) {
                JsonTypes.SelfDescribingJson selfDescribingJson = new JsonTypes.SelfDescribingJson(
                        "iglu:com.orange/user/jsonschema/1-0-0",
                        user
                );
                ArrayList<JsonTypes.SelfDescribingJson> userContext = new ArrayList<>();
                userContext.add(selfDescribingJson);
                ContextTypes.Contexts contexts = new ContextTypes.Contexts(userContext);
                // Stored on the subject under the key "user"; unlike setWrapperName, no earlier
                // entry is removed first.
                tracker.getSubject().addContext("user", contexts);

                try {
                    PreferenceStore preferenceStore = Preferences_.getInstance_(MainApplication.context);
                    // The result of this check is not used
                    "cryptedMsisdn".equals(preferenceStore.getString("newtonLoginType"));
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void flush() {
        if (snowPlowHelper != null) {
            snowPlowHelper.flush();
        }
    }

    /**
     * Builds an application_error event from the top frame of throwable, which must be non-null
     * and carry at least one stack frame because frame 0 is read directly. isFatal is passed
     * through unchanged.
     */
    public static void trackError(String comment, Throwable throwable, boolean isFatal) {
        final Thread currentThread = Thread.currentThread();
        final StackTraceElement stackTraceElement = throwable.getStackTrace()[0];
        trackSelfDescribing(new EventTypes.SelfDescribingEvent(
                new JsonTypes.SelfDescribingJson(
                        "iglu:com.snowplowanalytics.snowplow/application_error/jsonschema/1-0-0",
                        new HashMap<String, Object>() {{
                            put("programmingLanguage", "JAVA");
                            // The comment is prefixed only when non-empty: comment "load" with
                            // message "timeout" gives "load: timeout". A null comment gives just
                            // "timeout", and a null message becomes the text "null".
                            put("message", (comment != null && comment.length() > 0 ? comment + ": " : "") + throwable.getMessage());
                            put("threadName", currentThread.getName());
                            put("threadId", currentThread.getId());
                            // The full printed trace, including causes, as produced by
                            // printStackTrace.
                            put("stackTrace", getStackTraceString(throwable));
                            put("lineNumber", stackTraceElement.getLineNumber());
                            put("className", stackTraceElement.getClassName());
                            put("exceptionName", throwable.getClass().getName());
                            put("isFatal", isFatal);
                        }}
                )
        ));
    }

    /**
     * Returns a one-element list holding the wrapper context. activity_type is "wrapper" when
     * called from onInitialized and the current wrapper name when called from setWrapperName.
     */
    private static ArrayList<JsonTypes.SelfDescribingJson> buildWrapperContexts(
            PreferenceStore preferences,
            String activityType
    ) {
        JsonTypes.SelfDescribingJson wrapperContext = new JsonTypes.SelfDescribingJson(
                "iglu:com.orange/wrapper/jsonschema/1-0-3",
                new HashMap<String, Object>() {{
                    put("is_wrapper", Boolean.TRUE);
                    put("package_name", MainApplication.context.getPackageName());
                    // A project_id config value that is not a decimal integer throws
                    // NumberFormatException out of onInitialized or setWrapperName.
                    put("project_id", Integer.parseInt(WrapperUtils.BuildInfo.getConfig("project_id")));
                    put("wrapper_version", WrapperUtils.BuildInfo.getConfig("wrapper_version"));
                    // version and md5 are whatever the preferences hold and are null when they
                    // were never stored.
                    put("json_version", preferences.getString("version", null));
                    put("json_md5", preferences.getString("md5", null));
                    put("activity_type", activityType);
                }}
        );

        ArrayList<JsonTypes.SelfDescribingJson> contextList = new ArrayList<>();
        contextList.add(wrapperContext);
        return contextList;
    }

    /**
     * Precedence is the snowplowAppId preference, then the snowplow_app_id config, then an empty
     * string. Only a null preference falls back, so a stored empty value is kept.
     */
    private static String getAppId(PreferenceStore preferences) {
        String snowplowAppId = preferences.getString("snowplowAppId", null);
        if (snowplowAppId == null) {
            snowplowAppId = WrapperUtils.ConfigProvider.get("snowplow_app_id");
            if (snowplowAppId == null || snowplowAppId.length() == 0) {
                snowplowAppId = "";
            }
        }

        // Both debug mode and the Snowplow QA switch must be on. Then every "prod_" in the id
        // becomes "qa_", so "prod_game" is sent as "qa_game".
        if (DebugModeManager.getDebugEnabled(MainApplication.context)
            && DebugModeManager.getSnowplowQa(MainApplication.context)) {
            snowplowAppId = snowplowAppId.replace("prod_", "qa_");
        }

        return snowplowAppId;
    }

    /**
     * Returns an empty string for a null throwable instead of throwing.
     */
    private static String getStackTraceString(Throwable throwable) {
        if (throwable != null) {
            final StringWriter writer = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            return writer.toString();
        }

        return "";
    }

    /**
     * Must run before any tracking is expected to work, since the tracker only appears in the
     * asynchronous callback. The collector URL and app id are read once here and spliced into the
     * configuration JSON.
     */
    public static void initialize() {
        PreferenceStore preferences = Preferences_.getInstance_(MainApplication.context);

        // The remote config URL comes from preferences when stored, otherwise from the default in
        // getRemoteConfigUrl.
        HttpTypes.HttpRequest remoteConfig = new HttpTypes.HttpRequest(
                getRemoteConfigUrl(preferences), HttpMethodTypes.HttpMethod.GET
        );
        List<ConfigTypes.TrackerConfiguration> trackers = new ArrayList<>();
        // If the assembled JSON fails to parse, the exception is swallowed and the initializer
        // still runs with an empty tracker list.
        try {
            trackers.add(
                    new ConfigTypes.TrackerConfiguration(
                            MainApplication.context,
                            new JSONObject(
                                    "{\n" +
                                            "                        \"namespace\": \"appTracker\",\n" +
                                            "                        \"networkConfiguration\": {\n" +
                                            "                                \"endpoint\": \"" + getCollectorUrl(preferences) + "\",\n" +
                                            "                                \"method\": \"post\"\n" +
                                            "                        },\n" +
                                            "                        \"trackerConfiguration\": {\n" +
                                            "                                \"devicePlatform\": \"mob\",\n" +
                                            "                                \"logLevel\": \"off\",\n" +
                                            "                                \"sessionContext\": true,\n" +
                                            "                                \"appId\": \"" + getAppId(preferences) + "\",\n" +
                                            "                                \"applicationContext\": true,\n" +
                                            "                                \"platformContext\": true,\n" +
                                            "                                \"geoLocationContext\": false,\n" +
                                            "                                \"screenContext\": true,\n" +
                                            "                                \"screenViewAutotracking\": true,\n" +
                                            "                                \"lifecycleAutotracking\": true,\n" +
                                            "                                \"installAutotracking\": true,\n" +
                                            "                                \"exceptionAutotracking\": true,\n" +
                                            "                                \"diagnosticAutotracking\": false\n" +
                                            "                        },\n" +
                                            "                        \"sessionConfiguration\": {\n" +
                                            "                                \"backgroundTimeout\": 1800,\n" +
                                            "                                \"foregroundTimeout\": 1800\n" +
                                            "                        }\n" +
                                            "                }"
                            )
                    )
            );
        } catch (JSONException ignored) {
        }

        // Built now but attached only in onInitialized, where the lambda below passes it together
        // with the same preferences.
        final ArrayList<JsonTypes.SelfDescribingJson> productArrayList = new ArrayList<>();
        productArrayList.add(
                new JsonTypes.SelfDescribingJson(
                        "iglu:com.orange/product/jsonschema/1-0-0",
                        new HashMap<String, Object>() {{
                            put("product_id", WrapperUtils.BuildInfo.getConfig(WrapperUtils.BuildInfo.PRODUCT_ID));
                            put("product_type", "app");
                        }}
                )
        );

        TrackerManager.Initializer.initialize(
                MainApplication.context,
                remoteConfig,
                trackers,
                errors -> onInitialized(preferences, productArrayList, errors)
        );
    }

    /**
     * initializationErrors is accepted but not read. The helper is created and started with 5L
     * even when no tracker was returned.
     */
    private static void onInitialized(PreferenceStore preferences, ArrayList<JsonTypes.SelfDescribingJson> productContext, List initializationErrors) {
        tracker = TrackerManager.Initializer.getTracker();
        if (tracker != null) {
            ContextTypes.Contexts wrapperContexts = new ContextTypes.Contexts(
                    buildWrapperContexts(preferences, "wrapper")
            );
            // Wrapper context is keyed "wrapper" so setWrapperName can later remove and replace
            // it.
            tracker.getSubject().addContext("wrapper", wrapperContexts);

            ContextTypes.Contexts productContexts = new ContextTypes.Contexts(productContext);
            tracker.getSubject().addContext("product", productContexts);
        }
        snowPlowHelper = new SnowPlowHeler();
        snowPlowHelper.start(5L);
    }

    /**
     * Sends open_app with first true until this method has run once, because the preference
     * defaults to true. The flag is cleared even if no tracker existed and the event was dropped.
     */
    public static void trackOpenApp() {
        PreferenceStore preferences = Preferences_.getInstance_(MainApplication.context);

        trackSelfDescribing(new EventTypes.SelfDescribingEvent(
                new JsonTypes.SelfDescribingJson(
                        "iglu:com.orange/open_app/jsonschema/1-0-0",
                        new HashMap<String, Object>() {{
                            put("status", "ok");
                            put("first", preferences.getBoolean("firstSnowplowRun", Boolean.TRUE));
                        }}
                )
        ));

        preferences.put("firstSnowplowRun", false);
    }

    public static void trackActivity(Activity activity) {
        if (snowPlowHelper != null) {
            snowPlowHelper.trackActivity(MainApplication.context, activity);
        }
    }

    /**
     * Common sink for trackError, trackOpenApp and trackStartGame; events are dropped while
     * tracker is null.
     */
    public static void trackSelfDescribing(EventTypes.Event event) {
        if (tracker != null) {
            tracker.track(event);
        }
    }

    /**
     * Rebuilds the wrapper context with activity_type set to name. The old "wrapper" entry is
     * removed first so the subject carries the new one.
     */
    public static void setWrapperName(String name) {
        if (tracker != null) {
            PreferenceStore preferences = Preferences_.getInstance_(MainApplication.context);

            if (lastWrapperName.equals(name)) {
                return;
            } else {
                lastWrapperName = name;
            }

            SubjectTypes.Subject subject = tracker.getSubject();

            ArrayList<JsonTypes.SelfDescribingJson> wrapperContexts = buildWrapperContexts(
                    preferences,
                    name
            );
            subject.remove("wrapper");
            subject.addContext("wrapper", new ContextTypes.Contexts(wrapperContexts));
        }
    }

    private static String getCollectorUrl(PreferenceStore preferences) {
        String snowplowCollectorUrl = preferences.getString(PreferenceStore.SNOWPLOW_COLLECTOR_URL, null);
        // A stored collector URL overrides the built-in default.
        return snowplowCollectorUrl != null ? snowplowCollectorUrl : "https://snp.collector.example";
    }

    private static String getRemoteConfigUrl(PreferenceStore preferences) {
        String snowplowRemoteConfigUrl = preferences.getString(PreferenceStore.SNOWPLOW_REMOTE_CONFIG_URL, null);
        return snowplowRemoteConfigUrl != null ? snowplowRemoteConfigUrl : "remoteconfiguration.snowplow.prod.config.example";
    }

    public static void trackStartGame() {
        // The start_game event has a schema but no data fields.
        trackSelfDescribing(new EventTypes.SelfDescribingEvent(
                new JsonTypes.SelfDescribingJson(
                        "iglu:com.orange/start_game/jsonschema/1-0-0"
                )
        ));
    }
}
