package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.Wait_;
import com.mileren.wrapper.condition.AndEx_;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.parsor.ConfigProcessParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 3 and the Process rules of job 4: conditions as a JSON configuration sets them, a process's
 * branches, the built-in workflow's shared sub-processes, and resuming a run.
 */
@RunWith(WrapperTestRunner.class)
public class EngineRulesTest {

    private static final long DAY = 24 * 3600 * 1000L;

    private static final String CONFIG = ("{'actionList':[],'processList':[{'name':'P'}],"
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
    private ConfigProcessParsor config;
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = Preferences_.getInstance_(context);
        prefs.clear();
        ConfigParsor.parseProcessList(context, CONFIG, "P", new ConfigParsor.ParseInfo("test"));
        config = ConfigParsor.getParsor();
    }

    private boolean holds(String condition) throws Exception {
        return config.getCondition(condition).evaluate(context);
    }

    private Action step(String id, boolean ok) {
        return new Action() {
            @Override
            public boolean execute2(Context c) {
                log.add(id);
                return ok;
            }
        };
    }

    private Process process(String name, Action... actions) {
        Process process = new Process();
        process.setName(name);
        for (Action action : actions) {
            process.addAction(action);
        }
        return process;
    }

    @Test
    public void preferenceConditions() throws Exception {
        assertFalse(holds("eqValue"));
        prefs.put("code", 401L);
        assertTrue(holds("eqValue"));
        prefs.put("a", "x");
        assertFalse(holds("eqPref"));
        prefs.put("b", "x");
        assertTrue(holds("eqPref"));
        assertFalse(holds("neValue"));
        prefs.put("wrapper-is-authorized", "0");
        assertFalse(holds("neValue"));
        prefs.put("wrapper-is-authorized", "2");
        assertTrue(holds("neValue"));
        prefs.put("offer", "GAME_CONTEST_HIVER_2025");
        assertTrue(holds("contains"));
        prefs.put("WrapperNbLaunch", 3L);
        assertFalse(holds("modulo"));
        prefs.put("WrapperNbLaunch", 10L);
        assertTrue(holds("modulo"));
        prefs.put("msisdn", "");
        assertFalse(holds("notEmpty"));
        assertTrue(holds("notExists"));
        prefs.put("user-msg", "");
        assertFalse(holds("notExists"));
    }

    @Test
    public void preferenceAgesCountFromTheLastWrite() throws Exception {
        assertFalse(holds("fresh"));
        assertTrue(holds("stale"));
        prefs.put("msisdn", "33612345678", new Date(System.currentTimeMillis() - 3 * DAY));
        assertFalse(holds("fresh"));
        prefs.put("msisdn", "33612345678");
        assertTrue(holds("fresh"));
        prefs.put("md5", "x", new Date(System.currentTimeMillis() - 6 * DAY));
        assertFalse(holds("stale"));
        prefs.put("md5", "x", new Date(System.currentTimeMillis() - 8 * DAY));
        assertTrue(holds("stale"));
    }

    @Test
    public void networkOperatorAuthAndAllOf() throws Exception {
        MainApplication.OVERRIDE_NETWORK_CONNECTED = "WIFI";
        MainApplication.OVERRIDE_OPERATOR = "20801";
        assertTrue(holds("net"));
        assertTrue(holds("orange"));
        assertFalse(holds("auth"));
        AndEx_ all = AndEx_.getInstance_(context);
        all.addCondition(config.getCondition("net"));
        all.addCondition(config.getCondition("orange"));
        assertTrue(all.evaluate(context));
        MainApplication.OVERRIDE_NETWORK_CONNECTED = "none";
        MainApplication.OVERRIDE_OPERATOR = "20810";
        assertFalse(holds("net"));
        assertFalse(holds("orange"));
        assertFalse(all.evaluate(context));
        prefs.put("authenticationToken", "t");
        assertTrue(holds("auth"));
    }

    @Test
    public void successAndFailureBranchesRunInCallOrder() throws Exception {
        Process s1 = process("S1", step("s1", true));
        Process s2 = process("S2", step("s2", true));
        Process f1 = process("F1", step("f1", true));
        Process p = process("P", step("a1", true), step("a2", true));
        p.setCondition(config.getCondition("notExists"));
        p.setCondition(config.getCondition("eqValue"));
        p.addElseAction(step("e1", true));
        p.addElseAction(step("e2", true));
        p.setSuccessProcess(s1);
        p.setSuccessProcess(s2);
        p.setFailureProcess(f1);
        p.run(context);
        assertEquals(Arrays.asList("e1", "e2", "f1"), log);
        log.clear();
        prefs.put("code", "401");
        p.run(context);
        assertEquals(Arrays.asList("a1", "a2", "s1", "s2"), log);
        log.clear();
        Process q = process("Q", step("a1", false), step("a2", true));
        q.setSuccessProcess(s1);
        q.setFailureProcess(f1);
        q.run(context);
        assertEquals(Arrays.asList("a1", "f1"), log);
    }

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
        assertTrue(byName.size() > 20);
        assertTrue(byName.containsKey("AnonymousBinaryUpdate"));
        run.close();
    }

    @Test
    public void aStoppedRunResumesFromItsRecordedPosition() throws Exception {
        Process p = process("P", step("a0", true), step("a1", true));
        p.addElseAction(step("e0", true));
        p.addElseAction(step("e1", true));
        p.setFailureProcess(process("F", step("f", true)));
        p.resume(context, false, 1);
        for (int i = 0; i < 100 && p.isAlive(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("e1", "f"), log);
        SharedPreferences proc = context.getSharedPreferences(Process.PREFS, 0);
        assertFalse(proc.contains(Process.PREF_NAME));

        Action held = Wait_.getInstance_(context);
        held.putValue("name", "held");
        Process w = process("W", step("w0", true), held, step("w2", true));
        w.launch(context);
        for (int i = 0; i < 100 && proc.getInt(Process.PREF_INDEX, -1) != 2; i++) {
            Thread.sleep(20);
        }
        w.launch(context);
        assertEquals("W", proc.getString(Process.PREF_NAME, null));
        assertTrue(proc.getBoolean(Process.PREF_COND, false));
        Process.killAll();
        for (int i = 0; i < 100 && w.isAlive(); i++) {
            Thread.sleep(20);
        }
        assertFalse(w.isAlive());
        assertEquals(Arrays.asList("e1", "f", "w0"), log);
        assertEquals(2, proc.getInt(Process.PREF_INDEX, -1));
    }
}
