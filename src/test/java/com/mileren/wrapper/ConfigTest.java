/*
 * Runs JSON process configurations and checks what they leave in the PreferenceStore that every
 * assertion reads. Configs are either planted as launch extras for an AppRun through configured(),
 * or handed straight to ConfigParsor.parseProcessList, after which actions, conditions and
 * processes are looked up by name through ConfigParsor's static getters. Server answers are read
 * by Gson into a ConfigParsor, and parse(app, false) flattens them into preference keys.
 * Web-service calls go to StandIn: a POST to one of its _standin paths sets the body a later call
 * gets, and an empty POST follows once the call has been made. AppRun.restartProcess comes before
 * each new AppRun.
 */
package com.mileren.wrapper;

import static com.mileren.wrapper.PreferenceActionsTest.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.mileren.wrapper.action.ws.EventCheck;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.parsor.ConfigProcessParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The JSON process configuration in the app, merging, server answers into preferences. */
@RunWith(WrapperTestRunner.class)
public class ConfigTest {

    /** Main counts the start, then Visit's condition picks its branch by the count. */
    static final String WORKFLOW = config(
            "{'name':'Count','method':'IncrementPreference','parameters':{'pref':'starts'}},"
                    + "{'name':'First','method':'SetPreference','parameters':{'pref':'visit','value':'first'}},"
                    + "{'name':'Again','method':'SetPreference','parameters':{'pref':'visit','value':'again'}}",
            "{'name':'FirstStart','method':'PreferenceEqual','parameters':{'pref1':'starts','value2':'1'}}",
            "{'name':'P1','successActionList':['Count'],'successProcessList':['Visit']},"
                    + "{'name':'Visit','conditionList':['FirstStart'],'successActionList':['First'],'failedActionList':['Again']}");

    /**
     * The Robolectric application; setUp sets it again before each test.
     */
    private Application app;
    /**
     * Every assertion reads preferences through this store, taken from Preferences_.getInstance_
     * on the same application.
     */
    private PreferenceStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = Preferences_.getInstance_(app);
    }

    /**
     * Each "vm-pref-" extra becomes a preference of the same name without the prefix, as the
     * planted extra at the end of the first test shows. So the config lands under "jsonConfig",
     * and "useHardcodedProcess" is set to "0" so that the JSON workflow runs.
     */
    private static Map<String, String> configured(String json) {
        Map<String, String> extras = new HashMap<>();
        extras.put("vm-pref-jsonConfig", json);
        extras.put("vm-pref-useHardcodedProcess", "0");
        return extras;
    }

    @Test
    public void appRunsTheConfiguredManualProcessWithBothBranchesOfItsCondition() throws Exception {
        // The two passes share the "starts" counter. On the first pass Count makes it 1,
        // FirstStart holds and First writes "first". On the second pass it is 2, so the failure
        // branch's Again writes "again".
        for (String visit : new String[]{"first", "again"}) {
            AppRun.restartProcess();
            // Without this, runUntil would see the previous pass's "visit" at once and stop before
            // this run had written anything.
            store.removeValue("visit");
            AppRun run = new AppRun(configured(WORKFLOW));
            // Polls for up to 5000 ms. A false result means the workflow never wrote "visit".
            assertTrue(run.runUntil(() -> store.containsKey("visit"), 5000));
            assertEquals(visit, store.getString("visit"));
            run.close();
        }
        // The count survives restartProcess, so each pass added exactly one.
        assertEquals(2L, store.getLong("starts"));
        // a release build takes no preferences from the intent that starts it
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        AppRun.restartProcess();
        // The flag change above makes the activity ignore this extra, so no "planted" key appears.
        Robolectric.buildActivity(MainActivity_.class, new Intent(app, MainActivity_.class).putExtra("vm-pref-planted", "yes")).setup();
        assertFalse(store.containsKey("planted"));
    }

    @Test
    public void eventCheckMergesTheEventFlowAndStartsItsManualProcess() throws Exception {
        StandIn.start();
        // The answer is a second config whose process is named Event. Replacing the quoted "P1"
        // moves initialManualProcessName from P1 to Event, so the merged result starts Event.
        StandIn.call("POST", "https://process-config.example/_standin/event-flow", config(
                "{'name':'First','method':'SetPreference','parameters':{'pref':'visit','value':'event'}},"
                        + "{'name':'Flag','method':'SetPreference','parameters':{'pref':'event','value':'ran'}}", "",
                "{'name':'Event','successActionList':['Flag','First']}").replace("\"P1\"", "\"Event\""));
        // P1's only step is Check, an EventCheck that calls the service above and merges the flow
        // it answers with.
        String first = config("{'name':'First','method':'SetPreference','parameters':{'pref':'visit','value':'first'}},"
                        + "{'name':'Check','method':'EventCheck','parameters':{'WSURL':'https://process-config.example/event/get'}}", "",
                "{'name':'P1','successActionList':['Check']}");
        AppRun.restartProcess();
        AppRun run = new AppRun(configured(first));
        // "visit" is written only by the merged flow's First, so it appearing means the event
        // process ran.
        assertTrue(run.runUntil(() -> store.containsKey("visit"), 10000));
        // Clears the answer now that the check has consumed it.
        StandIn.call("POST", "https://process-config.example/_standin/event-flow", "");
        assertEquals("ran", store.getString("event"));
        // the event flow's "First" became "First.original"; the name stays the first config's
        assertEquals("first", store.getString("visit"));
        // The event flow's own "First" is still reachable under its suffixed name.
        assertNotNull(ConfigParsor.getAction("First.original"));
        // The merge adopts the event flow's initial manual process.
        assertEquals("Event", ConfigParsor.getParsor().getInitialManualProcessName());
        run.close();
    }

    @Test
    public void serviceAnswerIsFlattenedIntoPreferences() throws Exception {
        // These values exist before the answer arrives, so the test can show one kept and one
        // removed.
        store.put("keep", "old");
        store.put("gone", "old");
        // The single quotes are turned into double quotes before Gson reads it. The answer mixes
        // strings, numbers, a boolean, an empty string, a null, nested objects, a string list, a
        // list of objects and a billing block.
        ConfigParsor answer = new Gson().fromJson(("{'wrapper-is-authorized':'1','code':'401','user-msg':'Hello',"
                + "'n':3.0,'f':2.5,'on':true,'keep':'','gone':null,'user':{'id':'u1','plan':{'level':'gold'}},"
                + "'tags':['a','b'],'items':[{'name':'x'}],'billing':{'skuDetailsList':[{'productId':'coins',"
                + "'type':'inapp','price':'1 EUR','title':'Coins','description':'Some coins'}]}}").replace('\'', '"'), ConfigParsor.class);
        // With "keep" on the persist list, its empty answer leaves "old" in place. The null answer
        // for "gone" removes that key.
        answer.putDefaultPersistList(new ArrayList<>(Arrays.asList("keep")));
        answer.parse(app, false);
        assertEquals("1", store.getString("wrapper-is-authorized"));
        assertEquals("401", store.getString("code"));
        assertEquals("Hello", store.getString("user-msg"));
        // A whole double such as 3.0 is stored as a long, while 2.5 stays a double.
        assertEquals(3L, store.getLong("n"));
        assertEquals(2.5, store.getDouble("f"), 0);
        assertTrue(store.getBoolean("on"));
        assertEquals("old", store.getString("keep"));
        assertFalse(store.containsKey("gone"));
        // Nested objects are joined with underscores: user.plan.level becomes "user_plan_level".
        assertEquals("u1", store.getString("user_id"));
        assertEquals("gold", store.getString("user_plan_level"));
        assertEquals(Arrays.asList("a", "b"), store.getStringArrayList("tags"));
        // List entries take their index in the key: items[0].name becomes "items_0_name".
        assertEquals("x", store.getString("items_0_name"));
        // Each billing entry is keyed by its type and productId, giving "inapp_coins_price". The
        // whole list is also kept as a string.
        assertEquals("1 EUR", store.getString("inapp_coins_price"));
        assertEquals("Coins", store.getString("inapp_coins_title"));
        assertTrue(store.getString("billing_skuDetailsList").contains("coins"));
    }

    /** Each entry of a list of objects is stored, whatever its fields' types; a later non-object keeps the whole list. */
    @Test
    public void listOfObjectsStoresEveryEntry() throws Exception {
        // "items" holds only objects, so each field is stored by index, and count 2.0 becomes the
        // long 2. In "mixed" the first entry is stored as "mixed_0_name", and then the string 'w'
        // makes the whole list be stored under "mixed".
        new Gson().fromJson(("{'items':[{'name':'x','count':2.0,'on':true},{'name':'y'}],'mixed':[{'name':'z'},'w']}")
                .replace('\'', '"'), ConfigParsor.class).parse(app, false);
        assertEquals(2L, store.getLong("items_0_count"));
        assertTrue(store.getBoolean("items_0_on"));
        assertEquals("y", store.getString("items_1_name"));
        assertEquals("z", store.getString("mixed_0_name"));
        assertTrue(store.getString("mixed").contains("w"));
    }

    @Test
    public void cleanActionsRemoveOldResourcesAndSmartConfigStoresStrings() throws Exception {
        File dir = new File(app.getFilesDir(), "resources/pack");
        dir.mkdirs();
        File old = new File(dir, "old.png");
        File fresh = new File(app.getFilesDir(), "resources/fresh.png");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(fresh.toPath(), new byte[]{1});
        // 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, which is beyond the int range. The L on 31
        // makes the product a long. The fresh file keeps its current date.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        String json = config("{'name':'Clean','method':'CleanData'},{'name':'Old','method':'CleanOldResources'},"
                        + "{'name':'Smart','method':'GetSmartConfig','parameters':{'URL':'https://process-config.example/get'}}", "",
                "{'name':'P1','successActionList':['Clean']},{'name':'P2','successActionList':['Old','Smart']}");
        // The same config is also stored under "jsonConfig", the key that configured() fills
        // through vm-pref-jsonConfig.
        store.put("jsonConfig", json);
        // Only P1, whose one step is Clean, runs here. The assertions follow run directly: the
        // dated file and its directory are gone, and the undated file stays.
        ConfigParsor.parseProcessList(app, json, "P1", null).run(app);
        assertFalse(old.exists() || dir.exists());
        assertTrue(fresh.exists());
        StandIn.start();
        // The answer wraps its values in "data". Of its string "smart" and number "count", only
        // "smart" is stored.
        StandIn.call("POST", "https://process-config.example/_standin/config", "{\"data\":{\"smart\":\"on\",\"count\":2}}");
        // execute2 reports success once the answer has been fetched.
        assertTrue(ConfigParsor.getAction("Smart").execute2(app));
        // The answer is cleared before the store is read.
        StandIn.call("POST", "https://process-config.example/_standin/config", "");
        assertEquals("on", store.getString("smart"));
        assertFalse(store.containsKey("count"));
    }

    @Test
    public void lookupsFallBackByPackageAndLowerCase() throws Exception {
        String json = config("{'name':'check','method':'EventCheck'},{'name':'Set','method':'SetPreference'},"
                        + "{'name':'Ghost','method':'NoSuchAction'}",
                "{'name':'NoClass','method':'NoSuchCondition'}",
                "{'name':'P1','conditionList':['NoClass'],'successActionList':['Set']},{'name':'p2'}");
        // The config mixes a lower-case action name, a method and a condition with no class, and a
        // process named "p2".
        ConfigParsor.parseProcessList(app, json, 1, null);
        assertTrue(ConfigParsor.getAction("check") instanceof EventCheck);
        // The lower-case fallback finds "CHECK" as "check". "SET" lowercases to "set", which
        // matches no name, since the action is "Set", so it stays null.
        assertNotNull(ConfigParsor.getAction("CHECK"));
        assertNull(ConfigParsor.getAction("SET"));
        // An action or condition whose method has no class is left out and looks up as null.
        assertNull(ConfigParsor.getAction("Ghost"));
        assertNull(ConfigParsor.getParsor().getCondition("NoClass"));
        // The process lookup falls back to lower case as well: "P2" finds "p2".
        assertNotNull(ConfigParsor.getProcess("P2"));
        // The manual-process key resolves to P1, the config's initialManualProcessName.
        assertEquals("P1", ConfigParsor.getProcessNoParse(ConfigProcessParsor.MANUAL_PROCESS).getName());
        // the process named in WRPPROC.Name when a run is resumed
        assertEquals("p2", ConfigParsor.parseProcessList(app, json, "p2", null).getName());
    }

    @Test
    public void invalidConfigsAreRefusedWithTheirMessage() {
        // Each case pairs a refused JSON with the exact message expected: no actionList, no
        // initialManualProcessName, an initial process name that no process has, and a top-level
        // array.
        String[][] cases = {
                {"{\"processList\":[],\"conditionList\":[]}", "Invalid json (missing actionList)"},
                {WORKFLOW.replace("\"initialManualProcessName\":\"P1\",", ""), "Invalid json (missing initialManualProcessName)"},
                {WORKFLOW.replace("\"initialManualProcessName\":\"P1\"", "\"initialManualProcessName\":\"Nope\""),
                        "Invalid json missing initialManualProcessName: Nope"},
                {"[]", "Invalid json (not an object)"},
        };
        for (String[] refused : cases) {
            try {
                ConfigParsor.parseProcessList(app, refused[0], 1, null);
                // fail throws an AssertionError, which catch (Exception) does not catch, so a
                // config that parses makes the test fail with that case's message.
                fail(refused[1]);
            } catch (Exception expected) {
                assertEquals(refused[1], expected.getMessage());
            }
        }
    }
}
