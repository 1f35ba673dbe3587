/*
 * Checks the preference actions by parsing configs built with config() and running one named
 * process at a time. Results are read in three places: the PreferenceStore, the raw
 * SharedPreferences under the store's name (which show the stored types), and the shared store
 * behind DataContentProvider. After parsing, ConfigParsor.getAction hands back a configured action
 * by name, so a test can execute it alone or read its result. The last two tests start the app
 * through AppRun: one to answer the preferences menu, one to check that a requested save survives
 * a restart.
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mileren.newton.Newton;
import com.mileren.sharedatalib.DataContentProvider;
import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;
import com.mileren.wrapper.preference.PreferencesMenu_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The preference actions as configured actions of a process, and the store's rules. */
@RunWith(WrapperTestRunner.class)
public class PreferenceActionsTest {

    private Application app;
    private PreferenceStore store;
    /**
     * The same file as store, read directly, so tests see whether a value was kept as a Long,
     * Boolean or String.
     */
    private SharedPreferences raw;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = Preferences_.getInstance_(app);
        raw = app.getSharedPreferences(PreferenceStore.NAME, 0);
    }

    /** A config (single quotes for double) whose processes "P<n>" each run the nth list of actions. */
    static String config(String actions, String conditions, String processes) {
        // For example, config("{'name':'A',...}", "", "{'name':'P1','successActionList':['A']}")
        // gives a config whose P1 runs A. P1 is also both initial process.
        return ("{'actionList':[" + actions + "],'conditionList':[" + conditions + "],'processList':["
                + processes + "],'initialManualProcessName':'P1','initialBackgroundProcessName':'P1'}").replace('\'', '"');
    }

    private void run(String json, String process) throws Exception {
        // Each call parses the whole config again, so getAction afterwards returns actions from
        // the latest parse.
        ConfigParsor.parseProcessList(app, json, process, new ConfigParsor.ParseInfo("test")).run(app);
    }

    @Test
    public void setIncrementDeleteAndClearRunAsConfiguredActions() throws Exception {
        String json = config("{'name':'N','method':'SetPreference','parameters':{'pref':'n','value':'42'}},"
                + "{'name':'D','method':'SetPreference','parameters':{'pref':'d','value':'4.2'}},"
                + "{'name':'T','method':'SetPreference','parameters':{'pref':'t','value':'hi'}},"
                + "{'name':'B','method':'SetPreference','parameters':{'pref':'b','value':true}},"
                + "{'name':'Inc','method':'IncrementPreference','parameters':{'pref':'c'}},"
                + "{'name':'NoValue','method':'SetPreference','parameters':{'pref':'x'}},"
                + "{'name':'DelOne','method':'DeletePreference','parameters':'n'},"
                + "{'name':'DelPref','method':'DeletePreference','parameters':{'pref':'d'}},"
                + "{'name':'DelList','method':'DeletePreference','parameters':['t','b']},"
                + "{'name':'Clear','method':'ClearPreferences'}", "",
                "{'name':'P1','successActionList':['N','D','T','B','Inc','Inc']},"
                + "{'name':'P2','successActionList':['DelOne','DelPref','DelList']},{'name':'P3','successActionList':['Clear']}");
        // P1 runs N, D, T and B, then Inc twice. From a missing key, two increments give 2.
        run(json, "P1");
        // The text "42" is stored as a Long, while "4.2" is read back as a double.
        assertEquals(42L, raw.getAll().get("n"));
        assertEquals(4.2, store.getDouble("d"), 0);
        assertEquals("hi", raw.getAll().get("t"));
        assertEquals(Boolean.TRUE, raw.getAll().get("b"));
        assertEquals(2L, raw.getAll().get("c"));
        try {
            // Executed alone rather than in a process, so that the error reaches the test. The key
            // is never written.
            ConfigParsor.getAction("NoValue").execute2(app);
            fail("a missing value is an error");
        } catch (Exception expected) {
            assertFalse(store.containsKey("x"));
        }
        // P2 deletes with the three parameter forms: a plain key, a {'pref': key} object and a
        // list of keys. The companion _lastModification entries go with each key.
        run(json, "P2");
        for (String key : new String[]{"n", "d", "t", "b"}) {
            assertFalse(key, store.containsKey(key) || store.containsKey(key + "_lastModification"));
        }
        // c was named in no delete, so it remains until Clear.
        assertTrue(store.containsKey("c"));
        run(json, "P3");
        // Clear empties the whole file, c included.
        assertTrue(raw.getAll().isEmpty());
    }

    @Test
    public void sharedPreferencesTravelWithTheirDatesAndSendEvents() throws Exception {
        String json = config("{'name':'Set','method':'SetSharedPreference','parameters':{'pref':['score','level']}},"
                + "{'name':'Get','method':'GetSharedPreference','parameters':{'pref':['score','level']}},"
                + "{'name':'Del','method':'DelSharedPreference','parameters':{'pref':'score'}},"
                + "{'name':'SetMap','method':'SetSharedPreference','parameters':{'pref':{'level':1}}},"
                + "{'name':'GetMap','method':'GetSharedPreference','parameters':{'pref':{'level':1}}},"
                + "{'name':'DelMap','method':'DelSharedPreference','parameters':{'pref':{'level':1}}},"
                + "{'name':'Mark','method':'SetPreference','parameters':{'pref':'mapped','value':'yes'}}", "",
                "{'name':'P1','successActionList':['Set']},{'name':'P2','successActionList':['Get']},"
                + "{'name':'P3','successActionList':['Del']},{'name':'P4','successActionList':['SetMap','GetMap','DelMap','Mark']}");
        // 1700000000000 ms is the stamp expected back as score_lastModification in both stores.
        Date written = new Date(1700000000000L);
        store.put("score", "12", written);
        run(json, "P1");
        // Set copies the value and its stamp into the shared store as strings. level has no local
        // value, so nothing is written for it.
        assertEquals("12", DataContentProvider.getPreference(app, "score"));
        assertEquals("1700000000000", DataContentProvider.getPreference(app, "score_lastModification"));
        assertNull(DataContentProvider.getPreference(app, "level"));
        // Clearing the local store means score can only come back from the shared one.
        store.clear();
        run(json, "P2");
        assertEquals("12", store.getString("score"));
        // The stamp returns as a long in the local store, having travelled as text.
        assertEquals(1700000000000L, store.getLong("score_lastModification"));
        assertFalse(store.containsKey("level"));
        run(json, "P3");
        assertNull(DataContentProvider.getPreference(app, "score"));
        assertNull(DataContentProvider.getPreference(app, "score_lastModification"));
        run(json, "P4"); // a map names no keys: each action runs with an empty list
        assertEquals("yes", store.getString("mapped"));
        // Each shared-preference action also sends an event named after its method.
        String sent = Newton.getSentEvents().toString();
        for (String event : new String[]{"SetSharedPreference", "GetSharedPreference", "DelSharedPreference"}) {
            assertTrue(event + " in " + sent, sent.contains(event));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void debugActionsAnswerValuesAndStampsWithNullForMissing() throws Exception {
        String json = config("{'name':'Local','method':'DebugGetPreference','parameters':{'pref':['a','none']}},"
                + "{'name':'Shared','method':'DebugGetSharedPreference','parameters':{'pref':'s'}}", "",
                "{'name':'P1','successActionList':['Local','Shared']}");
        // a has a stamp of 5000 ms. s is written to the shared store, and its stamp is then
        // removed, so that only the value is found.
        store.put("a", "1", new Date(5000L));
        DataContentProvider.setPreference(app, "s", "shared");
        DataContentProvider.deletePreference(app, "s_lastModification");
        run(json, "P1");
        // A debug action's result maps each key and its stamp to text. A missing value or stamp is
        // given as "[null]".
        Map<String, String> local = (Map<String, String>) ConfigParsor.getAction("Local").getResult();
        assertEquals("1", local.get("a"));
        assertEquals("5000", local.get("a_lastModification"));
        assertEquals("[null]", local.get("none"));
        assertEquals("[null]", local.get("none_lastModification"));
        Map<String, String> shared = (Map<String, String>) ConfigParsor.getAction("Shared").getResult();
        assertEquals("shared", shared.get("s"));
        assertEquals("[null]", shared.get("s_lastModification"));
    }

    @Test
    public void choosePreferenceOpensTheMenuThenRunsTheNamedActionAndProcess() throws Exception {
        // Choose opens the menu. On its result it runs the action Mark and then the process After.
        String json = config("{'name':'Choose','method':'ChoosePreference','parameters':{'action':'Mark','process':'After'}},"
                + "{'name':'Mark','method':'SetPreference','parameters':{'pref':'chosen','value':'yes'}},"
                + "{'name':'Then','method':'SetPreference','parameters':{'pref':'after','value':'yes'}}", "",
                "{'name':'P1','successActionList':['Choose']},{'name':'After','successActionList':['Then']}");
        Map<String, String> extras = new HashMap<>();
        // The config is handed to the start as a stored preference. useHardcodedProcess "0" makes
        // the app run P1 from it.
        extras.put("vm-pref-jsonConfig", json);
        extras.put("vm-pref-useHardcodedProcess", "0");
        // Resets the process state, so that this start reads the new config.
        AppRun.restartProcess();
        AppRun run = new AppRun(extras);
        ShadowActivity shadow = shadowOf(run.activity());
        // The menu is started for a result, so the test waits for that pending intent.
        assertTrue(run.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult menu = shadow.getNextStartedActivityForResult();
        assertEquals(PreferencesMenu_.class.getName(), menu.intent.getComponent().getClassName());
        // The menu is requested with code 1.
        assertEquals(1, menu.requestCode);
        // Nothing runs until the menu answers.
        assertFalse(store.containsKey("chosen"));
        // An OK answer lets Choose go on: Mark sets chosen, and After then sets after.
        shadow.receiveResult(menu.intent, Activity.RESULT_OK, null);
        assertTrue(run.runUntil(() -> store.containsKey("after"), 5000));
        assertEquals("yes", store.getString("chosen"));
        // ChoosePreference_ is one instance (onActivityResult wakes it), so one per config
        ConfigParsor.parseProcessList(app, config("{'name':'Choose','method':'ChoosePreference','parameters':{'action':'Nope'}}",
                "", "{'name':'P1','successActionList':['Choose']}"), 1, null);
        // Reparsing gives a Choose that names the action Nope, which no config entry defines.
        Action unknownAction = ConfigParsor.getAction("Choose");
        // execute2 waits for the menu's answer, so it runs on its own thread while this thread
        // answers. The outcome is written to a preference for the main thread to check.
        Thread unknown = new Thread(() -> {
            try {
                unknownAction.execute2(app);
                store.put("unknown", "ran");
            } catch (Exception expected) {
                store.put("unknown", String.valueOf(expected.getMessage()));
            }
        });
        unknown.start();
        assertTrue(run.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 5000));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Waits at most 5 s for the thread, so a hung action fails the assertion instead of
        // blocking forever.
        unknown.join(5000);
        assertEquals("Action Nope not found", store.getString("unknown"));
        run.close();
    }

    @Test
    public void requestedSaveIsWrittenOnSaveInstanceStateAndLoadedAtTheNextStart() throws Exception {
        AppRun.restartProcess();
        AppRun run = new AppRun(new HashMap<>());
        store.put("kept", "before");
        // A save is written only when requested, and saveInstanceState is what triggers it.
        run.activity().setSaveRequested(true);
        run.controller.saveInstanceState(new Bundle());
        // Changed after the save. The next start must restore "before".
        store.put("kept", "changed");
        run.close();
        AppRun.restartProcess();
        // A start loads the saved values, so "kept" returns to the value it had at the save.
        new AppRun(new HashMap<>()).close();
        assertEquals("before", store.getString("kept"));
    }
}
