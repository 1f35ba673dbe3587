/*
 * Tests the debug actions that override the operator, network and user status, debug mode as
 * switched on through DebugModeManager's shared preferences, and the actions that collect and send
 * the app log. Before each test StandIn is started, the event collector emptied and a fresh
 * process prepared through EventsTest. runActions and runProcess from EventsTest run JSON action
 * and condition lists directly. tearDown kills running Process instances, clears
 * MainApplication.OVERRIDE_USER_STATUS and closes any AppRun, because these outlive a single test.
 */
package com.mileren.wrapper;

import static com.mileren.wrapper.EventsTest.runActions;
import static com.mileren.wrapper.EventsTest.runProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mileren.sharedatalib.debug.DebugModeManager;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Debug overrides, debug mode as the maker's debug tool sets it, and the debug log actions. */
@RunWith(WrapperTestRunner.class)
public class DebugTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that launch the activity; tearDown closes it when present.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Emptying the collector means collected() later sees only this test's events.
        StandIn.call("DELETE", EventsTest.COLLECTOR, null);
        EventsTest.freshProcess();
    }

    @After
    public void tearDown() {
        com.mileren.wrapper.Process.killAll();
        // This static keeps any value set by a test into the next one unless cleared here.
        MainApplication.OVERRIDE_USER_STATUS = null;
        if (run != null) {
            run.close();
        }
    }

    @Test
    public void overridesFromActionsReachConditionsAndUserStatus() throws Exception {
        PreferenceStore preferences = Preferences_.getInstance_(app);
        // A known msisdn and user message are planted so that the status call can be seen
        // replacing and removing them.
        preferences.put("buongiorno_wrap_proto_msisdn", "33600000000");
        preferences.put("user-msg", "old");
        runActions("[{\"name\":\"Op\",\"method\":\"DebugOperator\",\"parameters\":{\"value\":\"20899\"}},"
                + "{\"name\":\"Net\",\"method\":\"DebugNetwork\",\"parameters\":{\"value\":\"VPN\"}},"
                + "{\"name\":\"Status\",\"method\":\"DebugUserStatus\",\"parameters\":{\"value\":\"true\"}}]");
        // GetUserStatus runs only if IsOp and IsVpn both hold. They can hold only through the
        // values the debug actions just set, 20899 and VPN.
        runProcess("[{\"name\":\"IsOp\",\"method\":\"Operator\",\"parameters\":{\"wrapper-operator\":[\"20899\"]}},"
                        + "{\"name\":\"IsVpn\",\"method\":\"Network\",\"parameters\":{\"wrapper-network\":[\"VPN\"]}}]",
                "[{\"name\":\"Status\",\"method\":\"GetUserStatus\",\"parameters\":{}}]");
        // Code 200 shows the conditions passed and the status call completed.
        assertEquals(200, preferences.getInt("GetUserStatusHttpResultCode", 0));
        String msisdn = preferences.getString("buongiorno_wrap_proto_msisdn", null);
        assertNotEquals("33600000000", msisdn);
        // The planted msisdn is replaced by a 36-character value.
        assertEquals(36, msisdn.length());
        assertFalse(preferences.containsKey("user-msg"));
    }

    @Test
    public void debugModeSkipsTheWorkflowAndTheToolDrivesTheApp() throws Exception {
        // commit writes synchronously, so the flags are in place before AppRun starts the
        // activity.
        app.getSharedPreferences(DebugModeManager.STORE, 0).edit()
                .putBoolean(DebugModeManager.KEY_DEBUG_ENABLED, true)
                .putBoolean(DebugModeManager.KEY_AVOID_MAIN_PROCESS, true)
                .putBoolean(DebugModeManager.KEY_SNOWPLOW_QA, true).commit();
        run = new AppRun(Map.of("vm-operator", "20801", "vm-pref-snowplowAppId", "prod_wrapper"));
        assertTrue(run.waitForScreen("Loading.html", 2000));
        // The condition is never true, so this just lets 1500 ms pass. The missing status code
        // then shows that the main workflow did not start.
        run.runUntil(() -> false, 1500);
        PreferenceStore preferences = Preferences_.getInstance_(app);
        assertFalse("workflow skipped", preferences.containsKey("GetUserStatusHttpResultCode"));

        // In debug mode the activity itself is the tool's callback.
        assertSame(run.activity(), DebugModeManager.getCallback());
        DebugModeManager.getCallback().onDebugActionOpenUrl("file:///android_asset/dvws_hca/c_/l_/OP/Download.html", true);
        assertTrue(run.waitForScreen("Download.html", 2000));
        DebugModeManager.getCallback().onDebugStartMainProcess();
        // Starting the main process from the tool makes the status call happen within 10 s.
        assertTrue(run.runUntil(() -> preferences.containsKey("GetUserStatusHttpResultCode"), 10000));

        SnowPlowManager.flush();
        // collected may throw before anything has arrived; that counts as not yet.
        assertTrue(run.runUntil(() -> {
            try {
                return !EventsTest.collected("qa_wrapper").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        // Although the app id preference is prod_wrapper, with the QA flag set the events arrive
        // under qa_wrapper.
        assertTrue(EventsTest.collected("qa_wrapper").get(0).getString("ue_pr").contains("open_app"));
    }

    @Test
    public void debugLogcatCollectsTheAppLogAndDebugApkLogsSendsIt() throws Exception {
        run = new AppRun(Map.of("vm-operator", "20801"));
        // Stops the workflow that the launch started, so that only the two log actions run.
        com.mileren.wrapper.Process.killAll();
        runActions("[{\"name\":\"Logcat\",\"method\":\"DebugLogcat\"},{\"name\":\"Send\",\"method\":\"DebugApkLogs\"}]");
        Intent chooser;
        // Skips any other started activities until the chooser. assertNotNull ends the loop with a
        // failure if the queue runs out.
        do {
            chooser = shadowOf(app).getNextStartedActivity();
            assertNotNull(chooser);
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the collected log, which contains an entry from app start-up.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("initialize_app"));
    }
}
