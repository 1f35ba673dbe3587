/*
 * Checks that the app's analytics events reach both the recorded list of the Newton class and the
 * collector URL answered by StandIn. Before each test, StandIn starts, the collector is emptied
 * and the static fields of MainApplication and Newton are reset, so every test begins like a first
 * start. After each test, every Process is killed and any AppRun is closed. Helpers wrap action
 * and condition entries into a one-process config and run it through ConfigParsor, find the latest
 * recorded event by kind and name, and filter the collector's stored events by text. Tests either
 * start the app through AppRun or call WrapperEvents directly, then assert on event properties.
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.internal.LinkedTreeMap;
import com.mileren.newton.Newton;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.parsor.ConfigProcessParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The app's events as the Newton stand-in and the stand-in collector receive them. */
@RunWith(WrapperTestRunner.class)
public class EventsTest {

    /**
     * A GET on this URL returns the stored events as a JSON array (collected parses it that way),
     * and a DELETE empties it.
     */
    static final String COLLECTOR = "https://snp.collector.example/_standin/events";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that start the app; tearDown closes it when it is not null.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // StandIn has to be running before the DELETE below can reach the collector.
        StandIn.start();
        // Empties the collector so that collected() sees only the events of this test.
        StandIn.call("DELETE", COLLECTOR, null);
        freshProcess();
    }

    /** A start in a new process: the statics an earlier start in this JVM changed take their first values. */
    static void freshProcess() throws Exception {
        // These are static fields, so values changed by an earlier test in the same JVM would
        // otherwise carry over.
        Newton.reset();
        MainApplication.setLifecycleEventsEnabled(true);
        MainApplication.isBeforeGame = true;
        MainApplication.wrapperScreenSessionStart = 0;
        // The field is not reachable by name from here, so reflection sets it back to 0. This
        // restarts the count of started wrapper activities.
        java.lang.reflect.Field started = MainApplication.class.getDeclaredField("startedWrapperActivities");
        started.setAccessible(true);
        started.set(null, 0);
    }

    @After
    public void tearDown() {
        com.mileren.wrapper.Process.killAll();
        // Tests that never start the app leave run null.
        if (run != null) {
            run.close();
        }
    }

    static Newton.SentEvent event(String kind, String name) {
        // Reversing the list makes the loop return the most recent match. With two "Early" events
        // sent as Step 1 and then Step 2, the one with Step 2 is returned.
        List<Newton.SentEvent> events = Newton.getSentEvents();
        Collections.reverse(events);
        for (Newton.SentEvent event : events) {
            if (event.kind.equals(kind) && event.name.equals(name)) {
                return event;
            }
        }
        // No recorded event with that kind and name.
        return null;
    }

    static Newton.SentEvent event(String name) {
        // Ordinary events have the kind "event". Timed events use other kinds, such as
        // "timedStart" and "timedStop" in the game test.
        return event("event", name);
    }

    /** Runs one configured process: its conditions and success actions ("conditionList" / "actionList" entries). */
    static void runProcess(String conditions, String actions) throws Exception {
        // Builds a config whose process T lists the names of the given entries as its conditions
        // and success actions. T is also both initial process. For example,
        // [{"name":"Close","method":"Close"}] gives the successActionList ["Close"], and the entry
        // itself goes into actionList.
        String json = "{\"initialManualProcessName\":\"T\",\"initialBackgroundProcessName\":\"T\",\"processList\":[{\"name\":\"T\",\"conditionList\":"
                + names(conditions) + ",\"successActionList\":" + names(actions) + "}],\"conditionList\":" + conditions
                + ",\"actionList\":" + actions + "}";
        // Parses the config as the manual process and runs the returned process against the
        // application.
        ConfigParsor.parseProcessList(RuntimeEnvironment.getApplication(), json, ConfigProcessParsor.MANUAL_PROCESS,
                new ConfigParsor.ParseInfo("test")).run(RuntimeEnvironment.getApplication());
    }

    static void runActions(String actions) throws Exception {
        // An empty condition list, so the process goes straight to its actions.
        runProcess("[]", actions);
    }

    private static String names(String entries) throws Exception {
        // Throws on input that is not a JSON array, or on an entry without a "name". An empty
        // array gives "[]".
        org.json.JSONArray list = new org.json.JSONArray(entries);
        org.json.JSONArray names = new org.json.JSONArray();
        for (int i = 0; i < list.length(); i++) {
            names.put(list.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    /** The collector's events whose JSON contains the text. */
    static List<JSONObject> collected(String text) throws Exception {
        List<JSONObject> found = new java.util.ArrayList<>();
        // Each call fetches the whole list again, so polling loops see newly arrived events.
        org.json.JSONArray events = new org.json.JSONArray(StandIn.call("GET", COLLECTOR, null));
        for (int i = 0; i < events.length(); i++) {
            // Matches against the serialized text of each event. A payload nested as a string
            // shows its quotes escaped, which is why callers search for \"name\":\"QuitPopup\"
            // rather than plain quotes.
            if (events.getJSONObject(i).toString().contains(text)) {
                found.add(events.getJSONObject(i));
            }
        }
        return found;
    }

    @Test
    public void startSendsStartEventsReplaysQueuedOnesAndLeavingSendsTheEnd() throws Exception {
        LinkedTreeMap<String, Object> first = new LinkedTreeMap<>();
        first.put("Step", "1");
        // Sent before AppRun sets Newton up, so the event is held back rather than recorded, as
        // the next assertion checks.
        WrapperEvents.getInstance().sendMapEvent("Early", first);
        LinkedTreeMap<String, Object> second = new LinkedTreeMap<>();
        second.put("Step", "2");
        // Same name as the first event with a different payload. After start-up only this later
        // payload is replayed.
        WrapperEvents.getInstance().sendMapEvent("Early", second);
        assertTrue(Newton.getSentEvents().isEmpty());

        // Starting the app sets Newton up. That replays the held event and sends the start-up
        // events checked below.
        run = new AppRun(Map.of("vm-operator", "20801"));

        // queued before Newton was set up: replayed once, the later payload of the same name
        assertEquals(1, Newton.getSentEvents().stream().filter(e -> e.name.equals("Early")).count());
        // Step 2 shows that the second queued payload replaced the first.
        assertEquals(2, event("Early").properties.getInt("Step"));
        assertEquals("true", event("Early").properties.getString("DoneBeforeEndOfNewtonInitialisation"));
        assertNotNull(event("WrapperInstall"));
        assertNotNull(event("WrapperLoad"));
        assertNotNull(event("AppCenter"));
        // isBeforeGame was reset to true in freshProcess, so the first start reports BeforeGame.
        assertTrue(event("WrapperStart").properties.getBoolean("BeforeGame"));

        // The data is set before leaving, so that the next start reads it as a deep link. The src
        // query value becomes DeepLinkSource.
        run.activity().getIntent().setData(Uri.parse("wrapper://start?src=push"));
        // Pause and stop end the wrapper screen session, which sends WrapperPause with the screen
        // name and a duration.
        run.controller.pause().stop();
        Newton.SentEvent end = event("WrapperPause");
        assertFalse(end.properties.getString("WrapperPauseScreen").isEmpty());
        assertTrue(end.properties.has("WrapperDuration"));
        // Coming back sends a second WrapperStart. event() returns this latest one rather than the
        // start-up one.
        run.controller.restart().start().resume();
        Newton.SentEvent back = event("WrapperStart");
        assertTrue(back.properties.getBoolean("StartFromDeepLink"));
        assertEquals("push", back.properties.getString("DeepLinkSource"));
    }

    @Test
    public void actionReportsAndWebViewScreensSendTheirEvents() throws Exception {
        run = new AppRun(Map.of("vm-operator", "20801"));
        // The newtonKeys entry adds Level to the report. The string "3" arrives as the number 3,
        // by the same typing the map test checks.
        runActions("[{\"name\":\"QuitPopup\",\"method\":\"CancelPopup\",\"parameters\":{\"newtonKeys\":{\"Level\":\"3\"}}}]");
        Newton.SentEvent report = event("QuitPopup");
        assertEquals("QuitPopup", report.properties.getString("ActionName"));
        assertEquals(3, report.properties.getInt("Level"));

        // the web view the app shows, with the client it attached
        android.webkit.WebView view = run.activity().webViews.get(run.activity().currentUrl);
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // The code, message and failing URL are passed straight to the client. WebViewError is
        // expected to carry the code and message unchanged, plus an Origin.
        client.onReceivedError(view, -2, "host lookup", "https://operator-portal.example/s/wrapper/offer.html");
        Newton.SentEvent error = event("WebViewError");
        assertEquals(-2, error.properties.getInt("ErrorCode"));
        assertEquals("host lookup", error.properties.getString("ErrorMessage"));
        assertTrue(error.properties.has("Origin"));
        client.shouldOverrideUrlLoading(view, "local://offer");
        assertEquals("AYCP", event("WebView").properties.getString("WebViewType"));

        // Sends the queued events to the collector. They arrive asynchronously, so the check polls
        // for up to 4000 ms.
        SnowPlowManager.flush();
        assertTrue(run.runUntil(() -> {
            try {
                // The collector side is matched on the exact text "WebviewError", as written here.
                return !collected("\\\"name\\\":\\\"QuitPopup\\\"").isEmpty() && !collected("WebviewError").isEmpty();
            } catch (Exception e) {
                // A failing fetch counts as "not yet", so polling goes on until the deadline.
                return false;
            }
        }, 4000));
    }

    @Test
    public void mapValuesAreTypedAndNamesCutTo32() throws Exception {
        // A separate instance rather than the shared one. Logging it in with stored ids sets
        // Newton up, so the event below is sent at once instead of being queued.
        WrapperEvents events = new WrapperEvents();
        events.loginFromStoredIds(app, Preferences_.getInstance_(app), false);
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        map.put("Int", "42");
        map.put("Float", "3.5");
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so it must come out as a wider
        // number, not an Integer.
        map.put("Big", "3000000000");
        map.put("Bool", Boolean.TRUE);
        // The string "true" stays a string, unlike the Boolean value just above.
        map.put("Text", "true");
        map.put("Null", null);
        // The name has 36 characters. Only the first 32 are kept, which ends it at "012345", as
        // the lookup below expects.
        events.sendMapEvent("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", map);
        JSONObject sent = event("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345").properties;
        assertEquals(Integer.valueOf(42), sent.get("Int"));
        assertEquals(3.5, ((Number) sent.get("Float")).doubleValue(), 0.001);
        assertFalse(sent.get("Big") instanceof Integer);
        assertEquals(Boolean.TRUE, sent.get("Bool"));
        assertEquals("true", sent.get("Text"));
        // A null value is sent as the text "null".
        assertEquals("null", sent.get("Null"));
    }

    /** An unmounted secondary volume (a null entry among the external dirs) still sets Newton up. */
    @Test
    public void unmountedVolumeStillSetsUpNewton() throws Exception {
        // Wraps the application and changes only the external dirs. The second volume is reported
        // as null, like an unmounted card.
        Context device = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{app.getExternalFilesDir(type), null};
            }
        };
        // The wrapped context is used for Newton's setup, while the preferences still come from
        // the application.
        new WrapperEvents().loginFromStoredIds(device, Preferences_.getInstance_(app), false);
        assertNotNull(Newton.getSharedInstance());
    }

    @Test
    public void jsonResultFieldsFollowResultStatusAndCode() throws Exception {
        // The shared instance, which the rest of the app uses.
        WrapperEvents events = WrapperEvents.getInstance();
        PreferenceStore preferences = Preferences_.getInstance_(app);
        events.loginFromStoredIds(app, preferences, false);
        // These become the "Old" fields of the first update, while the response body gives the
        // "New" ones.
        preferences.put("version", "v1");
        preferences.put("md5", "old");
        // A 200 response with a new version and md5. The result is Success, and JsonUpdated is
        // true because the md5 differs from the stored one.
        events.sendJsonUpdate("config", "200", null, "{\"version\":\"v2\",\"md5\":\"new\"}", preferences);
        JSONObject sent = event("config").properties;
        assertEquals("Success", sent.getString("ConfigResult"));
        assertEquals("200", sent.getString("ResponseCode"));
        assertEquals("v2", sent.getString("JsonVersionNew"));
        assertEquals("new", sent.getString("JsonMd5New"));
        assertEquals("old", sent.getString("JsonMd5Old"));
        assertEquals("v1", sent.getString("JsonVersionOld"));
        assertTrue(sent.getBoolean("JsonUpdated"));
        // A status field in the body takes over ConfigResult. Without a successful update,
        // JsonUpdated is left out.
        events.sendJsonUpdate("config", "200", null, "{\"status\":\"KO\",\"md5\":\"old\"}", preferences);
        assertEquals("KO", event("config").properties.getString("ConfigResult"));
        assertFalse(event("config").properties.has("JsonUpdated"));
        // With no status and no preferences, the result is built from the code: "404: unknown".
        events.sendJsonUpdate("config", "404", null, "{}", null);
        assertEquals("404: unknown", event("config").properties.getString("ConfigResult"));
        // The third argument sets the result, lower-cased here to "failed".
        events.sendJsonUpdate("config", "500", "FAILED", "{}", null);
        assertEquals("failed", event("config").properties.getString("ConfigResult"));
        // A 304 with no body gives "304: not modified".
        events.sendJsonUpdate("config", "304", null, null, null);
        assertEquals("304: not modified", event("config").properties.getString("ConfigResult"));
        // Code 0 with a body that is not JSON gives no ConfigResult at all.
        events.sendJsonUpdate("config", "0", null, "not json", null);
        assertFalse(event("config").properties.has("ConfigResult"));
    }

    @Test
    public void snowplowEventsCarryContextsAndUserAndCloseFlushesThem() throws Exception {
        // Extras starting with vm-pref- are stored as preferences before the start. This sets the
        // login type and the number that login uses.
        run = new AppRun(Map.of("vm-operator", "20801", "vm-pref-newtonLoginType", "cryptedMsisdn",
                "vm-pref-buongiorno_wrap_proto_msisdn", "33612345678"));
        // The user id in the event context exists only after login, so the test waits for login
        // before sending.
        assertTrue(run.runUntil(() -> Newton.getSharedInstance().isUserLogged(), 3000));
        // The Close action runs on its own thread while this thread drives runUntil. Its
        // exceptions are dropped, and the outcome is judged only from the collector.
        Thread close = new Thread(() -> {
            try {
                runActions("[{\"name\":\"Close\",\"method\":\"Close\"}]");
            } catch (Exception ignored) {
            }
        });
        close.start();
        assertTrue(run.runUntil(() -> {
            try {
                return !collected("\\\"name\\\":\\\"Close\\\"").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        // The first collected Close event. Its "co" field holds the attached contexts as a JSON
        // string.
        JSONObject closed = collected("\\\"name\\\":\\\"Close\\\"").get(0);
        assertEquals("mileren-wrapper", closed.getString("aid"));
        String contexts = closed.getString("co");
        assertTrue(contexts, contexts.contains("iglu:com.orange/wrapper/jsonschema/1-0-3"));
        assertTrue(contexts, contexts.contains("iglu:com.orange/product/jsonschema/1-0-0"));
        // The user id is the stored number with a "C_" prefix.
        assertTrue(contexts, contexts.contains("\"user_id\":\"C_33612345678\""));
        assertFalse(collected("open_app").isEmpty());
        // Waits for the action thread to end before tearDown kills processes.
        close.join();
    }

    @Test
    public void gameSessionSendsStartHeartbeatsEndAndSession() throws Exception {
        run = new AppRun(Map.of("vm-operator", "20801"));
        // Kills whatever processes the start launched, so that only the Play action's game session
        // produces the events checked below.
        com.mileren.wrapper.Process.killAll();
        // The game is played for 3 seconds. The duration checks below require 2500 ms, which
        // leaves room for timing slack.
        run.gameSeconds = 3;
        Thread play = new Thread(() -> {
            try {
                runActions("[{\"name\":\"Play\",\"method\":\"RunApk\"}]");
            } catch (Exception ignored) {
            }
        });
        play.start();
        // The session event comes last, once the game ends, so the wait allows up to 10000 ms.
        assertTrue(run.runUntil(() -> event("GameSession") != null, 10000));
        assertNotNull(event("GameStart"));
        // The heartbeat is a timed event, so it is looked up by its timedStart and timedStop kinds
        // rather than "event".
        assertNotNull(event("timedStart", "GamePlayHeartbeat"));
        assertNotNull(event("WrapperHeartbeat"));
        assertTrue(event("GamePause").properties.getInt("GameDuration") >= 2500);
        assertTrue(event("GameSession").properties.getLong("Duration") >= 2500);
        assertNotNull(event("timedStop", "GamePlayHeartbeat"));
    }

    @Test
    public void pushLinkOpensTheUrlOutsideReportsTheClickAndFinishes() throws Exception {
        // The same extras a link push carries: the URL to open, the campaign and the notification
        // id.
        Intent intent = new Intent(app, StartBrowserActivity_.class)
                .putExtra(WrapperUtils.PreferenceSaver.EXTRA_URL, "https://operator-portal.example/promo")
                .putExtra(WrapperUtils.PreferenceSaver.EXTRA_CAMPAIGN, "spring")
                .putExtra(WrapperUtils.PreferenceSaver.EXTRA_NOTIFICATION, "n42");
        // setup() creates, starts and resumes the activity. The activity does its whole job in
        // that time.
        ActivityController<StartBrowserActivity_> controller = Robolectric.buildActivity(StartBrowserActivity_.class, intent).setup();
        // Takes the first started activity, which must be a browser view of the pushed URL.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://operator-portal.example/promo", opened.getDataString());
        JSONObject push = event("PushNotif").properties;
        assertEquals("OpenUrl", push.getString("PushId"));
        assertEquals("CLICK", push.getString("PushStatus"));
        // The campaign extra is reported as ContentType.
        assertEquals("spring", push.getString("ContentType"));
        assertTrue(controller.get().isFinishing());
        // After the browser view, nothing else was started, not even the wrapper.
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void plainPushReopensTheWrapper() throws Exception {
        run = new AppRun(Map.of("vm-operator", "20801"));
        // A push with no link makes the app start MainActivity_.
        Newton.getSharedInstance().getPushManager().deliverPush();
        assertEquals(MainActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
