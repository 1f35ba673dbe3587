/*
 * Runs the flow-control actions by building a config around one process P and starting it on the
 * app's activity. Every config also defines Done, which writes done=yes; listing Done last lets
 * done() poll that preference and tell that all the actions before it have finished. Each test
 * starts with StandIn running, the process state reset and the app launched without network. Each
 * test ends by closing the run. Assertions read the activity's preferences, Robolectric's toast
 * and package shadows, and the intents that AppRun records.
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.CookieManager;

import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The flow-control actions as a JSON configuration sets them in a process, run in the
 * started app (an Orange SIM without network, which stays on the ForceEnableNetwork page).
 */
@RunWith(WrapperTestRunner.class)
public class FlowActionsTest {

    /**
     * The app started for the test, closed in closeApp.
     */
    private AppRun run;
    /**
     * The activity's own store, the same one that Done writes to.
     */
    private PreferenceStore prefs;

    @Before
    public void startApp() throws Exception {
        StandIn.start();
        // Resets the process-wide state before a new AppRun, so an earlier test's start does not
        // carry over.
        AppRun.restartProcess();
        Map<String, String> extras = new HashMap<>();
        extras.put("vm-operator", "20801");
        extras.put("vm-network-connected", "none");
        run = new AppRun(extras);
        // The start must reach this page within 10 s before any process runs, so every test begins
        // from the same screen.
        assertTrue(run.waitForScreen("ForceEnableNetwork.html", 10000));
        prefs = run.activity().preferences;
    }

    @After
    public void closeApp() {
        run.close();
    }

    /** The process "P" running the actions named; actions (and Done, which sets done=yes) are the config's actionList. */
    private Process configured(String actions, String names) throws Exception {
        // Done is always first in actionList, while the names string sets the run order. Single
        // quotes become double, so 'pref' becomes "pref".
        String json = ("{'actionList':[{'name':'Done','method':'SetPreference','parameters':{'pref':'done','value':'yes'}}," + actions + "],'conditionList':[],'processList':[{'name':'P','successActionList':["
                + names + "]}],'initialManualProcessName':'P','initialBackgroundProcessName':'P'}")
                .replace('\'', '"');
        // Returns the parsed process without starting it. Callers start it on the activity
        // themselves.
        return ConfigParsor.parseProcessList(run.activity(), json, "P", new ConfigParsor.ParseInfo("test"));
    }

    private boolean done(long millis) throws Exception {
        // Returns false when done=yes has not appeared within millis.
        return run.runUntil(() -> "yes".equals(prefs.getString("done", null)), millis);
    }

    @Test
    public void toastsSleepsAndRunPackageRunInOrder() throws Exception {
        // RunPackage is given "com.other.game", while the launcher activity is registered under
        // "com.other.game.debug". The test expects that component to be the one launched.
        ComponentName game = new ComponentName("com.other.game.debug", "com.other.game.Main");
        ShadowPackageManager packages = shadowOf(run.activity().getPackageManager());
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
        // Three toasts in all, one from T1 and two from T2's text list. The sleeps add at least
        // 0.4 s plus 0.5 s, which is the 900 ms the test checks.
        Process process = configured("{'name':'T1','method':'Toast','parameters':'one'},"
                + "{'name':'T2','method':'Toast','parameters':{'text':['two','three']}},"
                + "{'name':'S','method':'Sleep','parameters':0.4},{'name':'R','method':'SleepRnd','parameters':{'min':0.5,'max':0.6}},"
                + "{'name':'Run','method':'RunPackage','parameters':{'name':'com.other.game'}},"
                + "{'name':'Del','method':'DeletePreference','parameters':'old'}", "'T1','T2','S','R','Run','Del','Done'");
        // Set before the start, so that Del has a key to remove.
        prefs.put("old", "1");
        long begin = System.currentTimeMillis();
        process.start(run.activity());
        assertTrue(done(5000));
        assertTrue(System.currentTimeMillis() - begin >= 900);
        assertFalse(prefs.containsKey("old"));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("three", ShadowToast.getTextOfLatestToast());
        // The last intent that AppRun recorded. It must carry ACTION_RUN and name the wrapper's
        // own package in the "appname" extra.
        Intent launched = run.started.get(run.started.size() - 1);
        assertEquals(game, launched.getComponent());
        assertEquals(Intent.ACTION_RUN, launched.getAction());
        assertEquals(run.activity().getPackageName(), launched.getStringExtra("appname"));

        // Cleared so that a done=yes left from the first process is not taken for the second one.
        prefs.removeValue("done");
        // RunPackage on a package that is not installed: the process stops there, so Done never
        // runs.
        Process missing = configured("{'name':'Run','method':'RunPackage','parameters':{'name':'com.not.installed'}}", "'Run','Done'");
        missing.start(run.activity());
        // Waits for the process to end rather than for done, because done is never expected.
        assertTrue(run.runUntil(() -> !missing.isAlive(), 3000));
        assertNull(prefs.getString("done", null));
    }

    /** Cookies, data and old resources are cleaned with no stored config, more often than the background pool has threads. */
    @Test
    public void cleanActionsEndAndRemoveTheCookiesEachTime() throws Exception {
        // Without a stored config, the clean actions must still end.
        prefs.removeValue("jsonConfig");
        CookieManager cookies = CookieManager.getInstance();
        // On a four-core machine this loops 10 times. Each round sets a new cookie and expects it
        // gone after the run.
        for (int i = 0; i < 2 * Runtime.getRuntime().availableProcessors() + 2; i++) {
            cookies.setCookie("https://operator-portal.example", "session=" + i);
            prefs.removeValue("done");
            configured("{'name':'C','method':'CleanCookies'},{'name':'D','method':'CleanData'},{'name':'O','method':'CleanOldResources'}",
                    "'C','D','O','Done'").start(run.activity());
            assertTrue("run " + i, done(5000));
            assertNull(cookies.getCookie("https://operator-portal.example"));
        }
    }

    @Test
    public void waitMainActivityHoldsUntilTheWrapperResumes() throws Exception {
        // Pausing first keeps WaitMainActivity waiting.
        run.controller.pause();
        configured("{'name':'W','method':'WaitMainActivity'}", "'W','Done'").start(run.activity());
        // A full second without done shows the action is holding.
        assertFalse(done(1000));
        // Resuming the activity releases the wait, so Done follows.
        run.controller.resume();
        assertTrue(done(5000));
    }

    @Test
    public void startMainProcessRunsTheWorkflowAgain() throws Exception {
        // Read before the action, because rerunning the main workflow raises this counter by
        // exactly one.
        int launches = prefs.getInt("WrapperNbLaunch", 0);
        configured("{'name':'M','method':'StartMainProcess'}", "'M'").start(run.activity());
        assertTrue(run.runUntil(() -> prefs.getInt("WrapperNbLaunch", 0) == launches + 1, 5000));
    }

    @Test
    public void finishRestartAndExitEndTheWrapper() throws Exception {
        configured("{'name':'F','method':'Finish'}", "'F','Done'").start(run.activity());
        assertTrue(done(5000));
        // Finish ends the activity, yet the process still goes on to Done.
        assertTrue(run.activity().isFinishing());

        configured("{'name':'R','method':'RestartApk'}", "'R'").start(run.activity());
        assertTrue(run.runUntil(() -> !run.started.isEmpty(), 3000));
        Intent restart = run.started.get(run.started.size() - 1);
        assertEquals(MainActivity_.class.getName(), restart.getComponent().getClassName());
        // The restart intent targets MainActivity_ with KILL.RESTART set. The process name is also
        // removed from the Process preferences.
        assertTrue(restart.getBooleanExtra("KILL.RESTART", false));
        assertFalse(run.activity().getSharedPreferences(Process.PREFS, 0).contains(Process.PREF_NAME));

        // The delay is stored as text before Exit runs. The test then waits up to 3 s for the run
        // to report it exited.
        prefs.put("gameKillDelay", "300");
        configured("{'name':'E','method':'Exit'}", "'E'").start(run.activity());
        assertTrue(run.runUntil(run::exited, 3000));
    }
}
