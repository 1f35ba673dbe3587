/*
 * Starts the app through AppRun as a host would, with a vm-operator extra and an optional
 * vm-network-connected extra, and lets the built-in workflow run against StandIn. The tests then
 * check the screens it showed, the preferences it wrote and the close flag and time it recorded in
 * Process.PREFS. The @Before step starts StandIn and restarts the process, so every test begins
 * fresh. The last test kills the app mid-run, reads the restart intent from the scheduled alarm,
 * and starts MainActivity_ with it to continue the run.
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.mileren.wrapper.action.KillApk;
import com.mileren.wrapper.preference.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The app started as the host starts it, with the built-in workflow: the operator and network
 * checks, the launch count, and a run resumed after a restart.
 */
@RunWith(WrapperTestRunner.class)
public class EngineStartTest {

    @Before
    public void server() throws Exception {
        StandIn.start();
        AppRun.restartProcess();
    }

    /**
     * The network extra is left out when null; one test passes "none".
     */
    private static Map<String, String> extras(String operator, String network) {
        Map<String, String> extras = new HashMap<>();
        extras.put("vm-operator", operator);
        if (network != null) {
            extras.put("vm-network-connected", network);
        }
        return extras;
    }

    @Test
    public void notOrangeSeesUserNotOrangeAndClosesAfterFiveSeconds() throws Exception {
        // Operator 20810 leads the workflow to the UserNotOrange.html screen.
        AppRun run = new AppRun(extras("20810", null));
        assertTrue(run.waitForScreen("UserNotOrange.html", 10000));
        // Timed once the screen has shown. Close must come at least 4500 ms later, allowing for
        // polling delay under five seconds.
        long shown = System.currentTimeMillis();
        assertTrue(run.screens.get(0).contains("Loading.html"));
        PreferenceStore prefs = run.activity().preferences;
        // The anonymous path has set the status, a launch count of 1 and zeroed counters.
        assertEquals("anonymous", prefs.getString("user_status", null));
        assertEquals(1, prefs.getInt("WrapperNbLaunch", 0));
        assertEquals("0", prefs.getString("nb_tries_opt_update_anon", null));
        assertEquals("0", prefs.getString("new_subscription", null));
        SharedPreferences proc = run.activity().getSharedPreferences(Process.PREFS, 0);
        // Close records its flag and time in the process preferences.
        assertTrue(run.runUntil(() -> proc.getBoolean("WRPPROC.Close", false), 8000));
        assertTrue(proc.getLong("WRPPROC.CloseTime", 0) - shown >= 4500);
        assertTrue(run.runUntil(run::exited, 8000));

        AppRun.restartProcess();
        AppRun second = new AppRun(extras("20810", null));
        assertTrue(second.waitForScreen("UserNotOrange.html", 10000));
        // The launch count survives the restart, so the second launch reads 2 from the same store.
        assertEquals(2, prefs.getInt("WrapperNbLaunch", 0));
        second.close();
    }

    @Test
    public void orangeWithoutNetworkIsAskedToEnableIt() throws Exception {
        AppRun run = new AppRun(extras("20801", "none"));
        assertTrue(run.waitForScreen("ForceEnableNetwork.html", 10000));
        // The other screen never appeared, so no matching screen is found.
        assertNull(run.lastScreenContaining("UserNotOrange"));
        assertTrue(run.activity().preferences.getString("msisdn", "").isEmpty());
        // without a network the status is not asked
        assertNull(run.activity().preferences.getString("GetUserStatusHttpResultCode", null));
        run.close();
    }

    /** KillApk ends the app during SleepNClose's sleep; the restart it schedules goes on with Close. */
    @Test
    public void restartAfterKillResumesWhereTheRunStopped() throws Exception {
        AppRun run = new AppRun(extras("20810", null));
        SharedPreferences proc = run.activity().getSharedPreferences(Process.PREFS, 0);
        // Waits until the run sits at SleepNClose's second step, index 1, during its sleep.
        assertTrue(run.runUntil(() -> "SleepNClose".equals(proc.getString(Process.PREF_NAME, null))
                && proc.getInt(Process.PREF_INDEX, -1) == 1, 10000));
        // KillApk ends the app and schedules a restart through the AlarmManager.
        new KillApk().execute2(run.activity());
        run.close();
        assertTrue(run.exited());
        // The recorded position survives the kill, so a restart can resume from it.
        assertEquals("SleepNClose", proc.getString(Process.PREF_NAME, null));
        assertEquals(1, proc.getInt(Process.PREF_INDEX, -1));
        AlarmManager alarms = (AlarmManager) run.activity().getSystemService(Context.ALARM_SERVICE);
        // The alarm's saved intent carries KILL.RESTART, and it is used below as the relaunch
        // intent.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(restart.getBooleanExtra("KILL.RESTART", false));

        long begin = System.currentTimeMillis();
        ActivityController<MainActivity_> again = Robolectric.buildActivity(MainActivity_.class, restart).setup();
        // Each turn sleeps real time and advances the main looper by 100 ms, for at most 5 s.
        while (!proc.getBoolean("WRPPROC.Close", false) && System.currentTimeMillis() - begin < 5000) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The Long.MAX_VALUE default fails this when Close never ran. Under 4500 ms from the
        // restart shows the run went on to Close instead of starting over.
        assertTrue(proc.getLong("WRPPROC.CloseTime", Long.MAX_VALUE) - begin < 4500);
        try {
            again.pause().stop().destroy();
        } catch (SecurityException exit) {
            // the app ends its process on the way out
        }
        // Close sleeps before it ends the process; stop it so that it does not end the next test
        com.mileren.wrapper.Process.killAll();
    }
}
