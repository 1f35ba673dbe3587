/*
 * Checks the conditions and the Process rules against CONFIG, which setUp parses after clearing
 * preferences. holds evaluates one named condition. run runs a process and returns the texts of
 * the toasts it showed, so the order in which actions ran can be compared. Further tests walk the
 * built-in workflow's process graph for shared instances, and resume a run from the position
 * Process keeps in its own shared preferences (name, index and condition flag).
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import com.mileren.wrapper.condition.AndEx_;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.parsor.ConfigProcessParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conditions as a JSON configuration sets them, and the Process rules: a process's
 * branches, the built-in workflow's shared sub-processes, and resuming a run.
 */
@RunWith(WrapperTestRunner.class)
public class EngineRulesTest {

    /**
     * One day in milliseconds, 86,400,000, used to backdate preference writes by 3, 6 and 8 days.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Steps that show their name as a toast, Bad that fails (no value), Mark and After that store
     * "ran", Held that waits; the processes of the branch and resume tests.
     */
    private static final String CONFIG = ("{'actionList':[" + toasts("a1", "a2", "e1", "e2", "s1", "s2", "f1")
            + "{'name':'Bad','method':'SetPreference','parameters':{'pref':'bad'}},"
            + "{'name':'Mark','method':'SetPreference','parameters':{'pref':'mark','value':'ran'}},"
            + "{'name':'After','method':'SetPreference','parameters':{'pref':'after','value':'ran'}},"
            + "{'name':'Held','method':'Wait','parameters':{'name':'held'}}],'processList':["
            + "{'name':'P','conditionList':['notExists','eqValue'],'successActionList':['a1','a2'],'failedActionList':['e1','e2'],"
            + "'successProcessList':['S1','S2'],'failedProcessList':['F1']},{'name':'S1','successActionList':['s1']},"
            + "{'name':'S2','successActionList':['s2']},{'name':'F1','successActionList':['f1']},"
            + "{'name':'Q','successActionList':['Bad','a2'],'successProcessList':['S1'],'failedProcessList':['F1']},"
            + "{'name':'R','successActionList':['Bad'],'failedActionList':['Bad','Mark'],'failedProcessList':['A']},"
            + "{'name':'A','successActionList':['After']},{'name':'W','successActionList':['Mark','Held','After']}],"
            + "'initialManualProcessName':'P','initialBackgroundProcessName':'P','conditionList':["
            + "{'name':'eqValue','method':'PreferenceEqual','parameters':{'pref1':'code','value2':'401'}},"
            + "{'name':'eqPref','method':'PreferenceEqual','parameters':{'pref1':'a','pref2':'b'}},"
            + "{'name':'neValue','method':'PreferenceNotEqual','parameters':{'pref1':'wrapper-is-authorized','value2':'0'}},"
            + "{'name':'contains','method':'PreferenceContains','parameters':{'pref':'offer','contains':'HIVER'}},"
            + "{'name':'modulo','method':'PreferenceModulo','parameters':{'pref':'WrapperNbLaunch','modulo':5}},"
            + "{'name':'notEmpty','method':'PreferenceNotEmpty','parameters':{'pref':'msisdn'}},"
            + "{'name':'notExists','method':'PreferenceNotExists','parameters':{'pref':'user-msg'}},"
            + "{'name':'fresh','method':'CheckPreferenceValidity','parameters':{'preferenceName':'msisdn','wasUpdatedLessThan':'2d'}},"
            + "{'name':'stale','method':'CheckPreferenceValidity','parameters':{'preferenceName':'md5','wasUpdatedMoreThan':'7d'}},"
            + "{'name':'net','method':'Network','parameters':{'wrapper-network':['2G','3G','4G','5G','WIFI','VPN']}},"
            + "{'name':'orange','method':'Operator','parameters':{'wrapper-operator':['20801','20802']}},"
            + "{'name':'auth','method':'IsAuth'}]}").replace('\'', '"');

    private Context context;
    private PreferenceStore prefs;
    /**
     * The parsor setUp obtains; conditions are looked up through it.
     */
    private ConfigProcessParsor config;

    /**
     * Each generated action ends with a comma so that CONFIG can append the next one directly. For
     * example, toasts("a1") gives {'name':'a1','method':'Toast','parameters':'a1'},.
     */
    private static String toasts(String... names) {
        StringBuilder actions = new StringBuilder();
        for (String name : names) {
            actions.append("{'name':'").append(name).append("','method':'Toast','parameters':'").append(name).append("'},");
        }
        return actions.toString();
    }

    @Before
    public void setUp() throws Exception {
        // Preferences are cleared before parsing so that every condition starts from an empty
        // store.
        context = RuntimeEnvironment.getApplication();
        prefs = Preferences_.getInstance_(context);
        prefs.clear();
        ConfigParsor.parseProcessList(context, CONFIG, "P", new ConfigParsor.ParseInfo("test"));
        config = ConfigParsor.getParsor();
    }

    /**
     * The name must be one of CONFIG's conditions. getCondition answers null for an unknown name,
     * and evaluate would then throw.
     */
    private boolean holds(String condition) throws Exception {
        return config.getCondition(condition).evaluate(context);
    }

    /** Runs the configured process; answers the toasts it showed, in order. */
    private List<String> run(String process) throws Exception {
        // Forgets earlier toasts, so the list holds only this run's.
        ShadowToast.reset();
        ConfigParsor.getProcess(process).run(context);
        // Toasts are shown through the main looper; idling it makes the posted ones appear.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The text is read from the toast's shadow by reflection.
            shown.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return shown;
    }

    @Test
    public void preferenceConditions() throws Exception {
        assertFalse(holds("eqValue"));
        // A long 401 matches value2 "401", so the comparison is of the text form.
        prefs.put("code", 401L);
        assertTrue(holds("eqValue"));
        prefs.put("a", "x");
        assertFalse(holds("eqPref"));
        prefs.put("b", "x");
        assertTrue(holds("eqPref"));
        // neValue is false with the key absent and with "0"; only a different value such as "2"
        // makes it hold.
        assertFalse(holds("neValue"));
        prefs.put("wrapper-is-authorized", "0");
        assertFalse(holds("neValue"));
        prefs.put("wrapper-is-authorized", "2");
        assertTrue(holds("neValue"));
        prefs.put("offer", "GAME_CONTEST_HIVER_2025");
        assertTrue(holds("contains"));
        prefs.put("WrapperNbLaunch", 3L);
        // 3 % 5 = 3 fails the modulo; 10 % 5 = 0 passes.
        assertFalse(holds("modulo"));
        prefs.put("WrapperNbLaunch", 10L);
        assertTrue(holds("modulo"));
        prefs.put("msisdn", "");
        // An empty string fails notEmpty, and the key still counts as absent for notExists until
        // user-msg is written, even as "".
        assertFalse(holds("notEmpty"));
        assertTrue(holds("notExists"));
        prefs.put("user-msg", "");
        assertFalse(holds("notExists"));
    }

    @Test
    public void preferenceAgesCountFromTheLastWrite() throws Exception {
        // With msisdn never written it is not fresh; with md5 never written it counts as stale.
        assertFalse(holds("fresh"));
        assertTrue(holds("stale"));
        // A write dated 3 days back is older than the 2-day limit; a write dated now is within it.
        prefs.put("msisdn", "33612345678", new Date(System.currentTimeMillis() - 3 * DAY));
        assertFalse(holds("fresh"));
        prefs.put("msisdn", "33612345678");
        assertTrue(holds("fresh"));
        // 6 days is not more than 7, so not stale; 8 days is.
        prefs.put("md5", "x", new Date(System.currentTimeMillis() - 6 * DAY));
        assertFalse(holds("stale"));
        prefs.put("md5", "x", new Date(System.currentTimeMillis() - 8 * DAY));
        assertTrue(holds("stale"));
    }

    @Test
    public void networkOperatorAuthAndAllOf() throws Exception {
        // The static overrides stand in for the device's network and operator in the net and
        // orange conditions.
        MainApplication.OVERRIDE_NETWORK_CONNECTED = "WIFI";
        MainApplication.OVERRIDE_OPERATOR = "20801";
        assertTrue(holds("net"));
        assertTrue(holds("orange"));
        assertFalse(holds("auth"));
        // The combined condition holds only while both added conditions hold.
        AndEx_ all = AndEx_.getInstance_(context);
        all.addCondition(config.getCondition("net"));
        all.addCondition(config.getCondition("orange"));
        assertTrue(all.evaluate(context));
        MainApplication.OVERRIDE_NETWORK_CONNECTED = "none";
        MainApplication.OVERRIDE_OPERATOR = "20810";
        assertFalse(holds("net"));
        assertFalse(holds("orange"));
        assertFalse(all.evaluate(context));
        // auth holds once an authenticationToken exists.
        prefs.put("authenticationToken", "t");
        assertTrue(holds("auth"));
    }

    @Test
    public void successAndFailureBranchesRunInCallOrder() throws Exception {
        // With "code" absent, eqValue fails: e1 and e2 run, then F1 shows f1. With "401" and no
        // user-msg, both conditions pass: a1, a2, then S1 and S2 in list order.
        assertEquals(Arrays.asList("e1", "e2", "f1"), run("P"));
        prefs.put("code", "401");
        assertEquals(Arrays.asList("a1", "a2", "s1", "s2"), run("P"));
        // a failed action ends its list and the failure processes run
        assertEquals(Arrays.asList("f1"), run("Q"));
    }

    /**
     * Walks the built-in process graph breadth first. Children are queued only on a name's first
     * visit, which ends the walk on cycles. A repeated name must be the very instance met first,
     * so shared sub-processes are built only once.
     */
    @Test
    public void builtInWorkflowBuildsSharedProcessesOnce() throws Exception {
        StandIn.start();
        AppRun.restartProcess();
        AppRun run = new AppRun(Collections.singletonMap("vm-operator", "20810"));
        Map<String, Process> byName = new HashMap<>();
        List<Process> todo = new ArrayList<>(Arrays.asList(run.activity().getBuiltinProcess()));
        while (!todo.isEmpty()) {
            Process next = todo.remove(0);
            Process known = byName.putIfAbsent(next.getName(), next);
            if (known == null) {
                todo.addAll(next.getSuccessProcesses());
                todo.addAll(next.getFailureProcesses());
            } else {
                assertSame(next.getName(), known, next);
            }
        }
        // AnonymousBinaryUpdate is one of the processes reached by this walk.
        assertTrue(byName.containsKey("AnonymousBinaryUpdate"));
        run.close();
    }

    @Test
    public void aStoppedRunResumesFromItsRecordedPosition() throws Exception {
        // resumed in the else branch after its first action: the failing one does not run again
        Process r = ConfigParsor.getProcess("R");
        // false selects R's failure list and 1 starts at its second step: Mark runs and Bad is
        // skipped, then the failure process A runs After.
        r.resume(context, false, 1);
        // Polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && r.isAlive(); i++) {
            Thread.sleep(20);
        }
        assertEquals("ran", prefs.getString("mark"));
        assertEquals("ran", prefs.getString("after"));
        SharedPreferences proc = context.getSharedPreferences(Process.PREFS, 0);
        // A run that finishes removes its recorded name.
        assertFalse(proc.contains(Process.PREF_NAME));

        prefs.clear();
        Process w = ConfigParsor.getProcess("W");
        w.launch(context);
        // W runs Mark, then Held, which waits. Index 2 means the run is held at Held.
        for (int i = 0; i < 100 && proc.getInt(Process.PREF_INDEX, -1) != 2; i++) {
            Thread.sleep(20);
        }
        w.launch(context);
        // The second launch leaves the recorded run as W with its conditions passed.
        assertEquals("W", proc.getString(Process.PREF_NAME, null));
        assertTrue(proc.getBoolean(Process.PREF_COND, false));
        Process.killAll();
        for (int i = 0; i < 100 && w.isAlive(); i++) {
            Thread.sleep(20);
        }
        assertFalse(w.isAlive());
        assertEquals("ran", prefs.getString("mark"));
        // After never ran, and the index stays at Held's position, 2.
        assertFalse(prefs.containsKey("after"));
        assertEquals(2, proc.getInt(Process.PREF_INDEX, -1));
    }
}
