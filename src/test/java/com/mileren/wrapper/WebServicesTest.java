/*
 * Drives the wrapper app from its start through AppRun against the StandIn server. Each test first
 * shapes the server's answers by POSTing to its control endpoints under PORTAL. Before each test
 * the server is reset, and the static configuration state is cleared: ConfigParsor's parsor field
 * and MainApplication's two process fields. After each test Process.killAll stops the workflow
 * threads. Tests assert on the screens AppRun records, the intents it saw started, and the values
 * written to the preference store. The last tests skip the app start: they parse a configuration
 * directly and run single actions through run.
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mileren.sharedatalib.DataContentProvider;
import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/** The operator web services, config updates and event flow, from the app's start against the stand-in server. */
@RunWith(WrapperTestRunner.class)
public class WebServicesTest {

    /**
     * Control root of the StandIn server. control appends an endpoint name such as "reset",
     * "subscriber" or "preferences" to it, and the tests read back "received" from it.
     */
    private static final String PORTAL = "https://operator-portal.example/_standin/";
    /** The line the network adds, made a paying subscriber: nobody is one unless a test says so. */
    static final String SUBSCRIBER = "{\"msisdn\":\"33612345678\",\"wrapper-is-authorized\":\"2\"}";
    /**
     * Manual process Promo succeeds into PromoPage, which shows UpdateIdUnique.html; background
     * process Idle has no actions. configure splices extra actions in front of PromoPage by string
     * replacement, so every spliced list must end with a comma to stay valid JSON.
     */
    private static final String CONFIG = "{\"initialManualProcessName\":\"Promo\",\"initialBackgroundProcessName\":\"Idle\","
            + "\"processList\":[{\"name\":\"Promo\",\"successActionList\":[\"PromoPage\"]},{\"name\":\"Idle\"}],\"conditionList\":[],\"actionList\":[{\"name\":\"PromoPage\","
            + "\"method\":\"WebView\",\"parameters\":{\"url\":\"file:///android_asset/dvws_hca/c_/l_/OP/UpdateIdUnique.html\",\"id\":\"promo\"}}]}";

    /** A fresh server, and a fresh app process: no configuration parsed by an earlier test. */
    @Before
    public void resetServerAndApp() throws Exception {
        // The server is reset before any app state is touched, so no subscriber, event flow or
        // config posted by an earlier test answers this one.
        StandIn.start();
        control("reset", "");
        // parsor is static (set on a null target). Nulling it makes the next start or configure
        // parse again, instead of reusing actions from an earlier test.
        Field parsor = ConfigParsor.class.getDeclaredField("parsor");
        parsor.setAccessible(true);
        parsor.set(null, null);
        MainApplication.mainProcess = null;
        MainApplication.builtinProcess = null;
    }

    /** The app's process ends with the test: none of its workflow threads runs on into the next. */
    @After
    public void endApp() {
        com.mileren.wrapper.Process.killAll();
    }

    /** Runs a configured action as its process does, off the main thread. */
    private static boolean run(String actionName) throws Exception {
        Action action = ConfigParsor.getAction(actionName);
        // get blocks until execute2 finishes on the worker thread and returns its boolean; an
        // exception thrown by the action reaches the test wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(() -> action.execute2(RuntimeEnvironment.getApplication())).get();
    }

    private static void configure(String actions) throws Exception {
        // prefixUrl is set after parsing and points the configured web-service calls at the
        // server. refusedCallFailsAndIsRecorded later swaps it for an unresolvable host to provoke
        // an UnknownHostException.
        ConfigParsor.parseProcessList(RuntimeEnvironment.getApplication(), CONFIG.replace("\"actionList\":[", "\"actionList\":[" + actions), 1, null);
        prefs().put("prefixUrl", "https://operator-portal.example/s/wrapper/");
    }

    private static void control(String what, String json) throws Exception {
        // The server's answer to a control call is dropped; only its side effect on later answers
        // matters.
        StandIn.call("POST", PORTAL + what, json);
    }

    private static PreferenceStore prefs() {
        return Preferences_.getInstance_(RuntimeEnvironment.getApplication());
    }

    /**
     * The same operator value is given to every run, with the network type taken from the caller;
     * all tests pass "WIFI".
     */
    private static AppRun start(String network) {
        Map<String, String> extras = new HashMap<>();
        extras.put("vm-operator", "20801");
        extras.put("vm-network-connected", network);
        return new AppRun(extras);
    }

    private static boolean gameStarted(AppRun run) {
        // Implicit intents have no component and are skipped, so getClassName is never called on a
        // null component.
        return run.started.stream().anyMatch(intent -> intent.getComponent() != null
                && "standin.game.GameActivity".equals(intent.getComponent().getClassName()));
    }

    /** A known subscriber plays; the next start within the MSISDN's validity does not ask again. */
    @Test
    public void subscriberPlaysAndNextStartSkipsTheStatusCall() throws Exception {
        control("subscriber", SUBSCRIBER);
        AppRun run = start("WIFI");
        assertTrue(run.runUntil(() -> gameStarted(run), 30000));
        assertEquals("200", prefs().getString("GetUserStatusHttpResultCode", null));
        assertEquals("subscribed", prefs().getString("user_status", null));
        assertEquals("2", prefs().getString("wrapper-is-authorized", null));
        assertEquals("33612345678", DataContentProvider.getPreference(RuntimeEnvironment.getApplication(), "buongiorno_wrap_proto_msisdn"));

        // the server would now refuse him: only a new call could show it
        control("subscriber", "{\"msisdn\":\"33612345678\",\"code\":\"401\"}");
        // The first run must exit before restartProcess, so the second start reads the preferences
        // the first one stored.
        assertTrue(run.runUntil(run::exited, 10000));
        AppRun.restartProcess();
        AppRun again = start("WIFI");
        assertTrue(again.runUntil(() -> gameStarted(again), 30000));
        // With the server now answering 401, a new status call would end on
        // ForceEnableMobileNetwork, as in code401ShowsThe401Page. Its absence shows the second
        // start made no call.
        assertNull(again.lastScreenContaining("ForceEnableMobileNetwork"));
    }

    /** The answer's "wrapper-is-authorized" and error codes choose the next screen; nobody has paid yet. */
    @Test
    public void unsubscribedUserSeesThePrePaywall() throws Exception {
        // No subscriber was posted after the reset, so the status answer identifies nobody as
        // paying.
        AppRun run = start("WIFI");
        assertTrue(run.waitForScreen("2ClickFlow/PrePaywall.html", 30000));
    }

    @Test
    public void purchasedUserGoesToTheSubscriptionProposal() throws Exception {
        // Same line as SUBSCRIBER but with "1" instead of "2": this leads to PaywallPurchased.html
        // rather than to the game.
        control("subscriber", "{\"msisdn\":\"33612345678\",\"wrapper-is-authorized\":\"1\"}");
        AppRun run = start("WIFI");
        assertTrue(run.waitForScreen("PaywallPurchased.html", 30000));
    }

    @Test
    public void code401ShowsThe401Page() throws Exception {
        assertStatusShows("{\"msisdn\":\"33612345678\",\"code\":\"401\"}", "ForceEnableMobileNetwork.html");
    }

    @Test
    public void code512ShowsNetAuthExceptionWithTheUserMessage() throws Exception {
        AppRun run = assertStatusShows("{\"msisdn\":\"33612345678\",\"code\":\"512\",\"user-msg\":\"Réseau indisponible\"}",
                "NetAuthException.html");
        assertTrue(run.lastScreenContaining("NetAuthException.html").contains("Réseau indisponible"));
    }

    @Test
    public void otherCodeShowsServiceUnavailable() throws Exception {
        assertStatusShows("{\"msisdn\":\"33612345678\",\"code\":\"503\"}", "ServiceUnavailable.html");
    }

    /**
     * Sets the subscriber answer, starts on WIFI and waits up to 30 s for the screen. The run is
     * returned so a caller can inspect that screen's contents, as the 512 test does.
     */
    private AppRun assertStatusShows(String subscriber, String screen) throws Exception {
        control("subscriber", subscriber);
        AppRun run = start("WIFI");
        assertTrue(run.waitForScreen(screen, 30000));
        return run;
    }

    /** The event flow held by the server replaces the built-in flow. */
    @Test
    public void eventFlowRunsItsManualProcess() throws Exception {
        StandIn.call("POST", PORTAL + "event-flow", CONFIG);
        AppRun run = start("WIFI");
        assertTrue(run.waitForScreen("UpdateIdUnique.html", 30000));
        // The condition is never true, so this only lets the app run for 2000 ms. The game must
        // not have been started in that time.
        run.runUntil(() -> false, 2000);
        assertFalse(gameStarted(run));
    }

    /** A forced update with a new configuration stores it and restarts the app. */
    @Test
    public void forcedUpdateStoresTheNewConfigurationAndRestarts() throws Exception {
        StandIn.call("POST", PORTAL + "config", CONFIG);
        // The stale md5 is stored with a Date eight days back: 8 × 24 × 3600 × 1000 = 691,200,000
        // ms before now.
        prefs().put("md5", "old", new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        AppRun run = start("WIFI");
        // The restart shows as any started intent carrying the boolean extra KILL.RESTART set to
        // true.
        assertTrue(run.runUntil(() -> run.started.stream().anyMatch(i -> i.getBooleanExtra("KILL.RESTART", false)), 30000));
        assertEquals("200", prefs().getString("UpdateWebviewsHttpResultCode", null));
        assertTrue(prefs().getString("jsonConfig", "").contains("PromoPage"));
    }

    /** An unchanged md5 gets nothing new: the stored configuration stays, the app goes on. */
    @Test
    public void unchangedConfigurationChangesNothing() throws Exception {
        StandIn.call("POST", PORTAL + "config", CONFIG);
        control("subscriber", SUBSCRIBER);
        AppRun run = start("WIFI");
        assertTrue(run.runUntil(() -> gameStarted(run), 30000));
        String md5 = prefs().getString("md5", null);
        assertNotNull(md5);
        assertEquals("200", prefs().getString("UpdateWebviewsHttpResultCode", null));
        assertTrue(run.runUntil(run::exited, 10000));
        AppRun.restartProcess();
        AppRun again = start("WIFI");
        assertTrue(again.runUntil(() -> gameStarted(again), 30000));
        // The second start sends back the md5 stored by the first and gets 304. The stored
        // configuration and md5 stay as they were.
        assertEquals("304", prefs().getString("UpdateWebviewsHttpResultCode", null));
        assertEquals(md5, prefs().getString("md5", null));
    }

    /** Configured calls reach their endpoints; their answers land in the preferences. */
    @Test
    public void configuredCallsReachTheirEndpoints() throws Exception {
        // Each action ends with a comma so CONFIG's own PromoPage still follows as valid JSON.
        // Credit carries wrapper-pid P5678, which the server must later report as received.
        configure("{\"name\":\"Prefs\",\"method\":\"GetWSPreferences\",\"parameters\":{}},"
                + "{\"name\":\"Credit\",\"method\":\"CreditUsage\",\"parameters\":{\"wrapper-pid\":\"P5678\"}},"
                + "{\"name\":\"Buy\",\"method\":\"Purchase\",\"parameters\":{}},");
        // No app start runs here, so the MSISDN a start would have stored is put in directly.
        prefs().put("buongiorno_wrap_proto_msisdn", "33612345678");
        control("subscriber", SUBSCRIBER);
        control("preferences", "{\"promo-banner\":\"on\"}");

        assertTrue(run("Prefs"));
        assertEquals("on", prefs().getString("promo-banner", null));
        assertTrue(run("Credit"));
        // "9" and "O1" come from the server's answers to CreditUsage and Purchase.
        assertEquals("9", prefs().getString("wrapper-credits-left", null));
        assertTrue(run("Buy"));
        assertEquals("O1", prefs().getString("wrapper-purchase-id", null));
        // The server's record of the request bodies it got; it is passed as the assertion message
        // so a failure shows it.
        String received = StandIn.call("GET", PORTAL + "received", null);
        assertTrue(received, received.contains("P5678") && received.contains("\"purchases\":[{"));
    }

    /** A refused call stores what failed and fails the action. */
    @Test
    public void refusedCallFailsAndIsRecorded() throws Exception {
        configure("{\"name\":\"Credit\",\"method\":\"CreditUsage\",\"parameters\":{\"wrapper-pid\":\"P1\"}},"
                + "{\"name\":\"Buy\",\"method\":\"Purchase\",\"parameters\":{}},");
        // After the reset the server knows no subscriber, so this MSISDN is refused with 401. The
        // failure is stored three ways: wsLastName, wsLastError starting with the status, and the
        // per-method key "<method>HttpResultCode".
        prefs().put("buongiorno_wrap_proto_msisdn", "33600000000");
        assertFalse(run("Credit"));
        assertEquals("CreditUsage", prefs().getString("wsLastName", null));
        assertTrue(prefs().getString("wsLastError", "").startsWith("401"));
        assertEquals("401", prefs().getString("CreditUsageHttpResultCode", null));

        control("network", "{\"msisdn\":\"\"}"); // nobody identified: no purchase
        // With the stored MSISDN also removed, neither the preferences nor the network answer
        // identify a line.
        prefs().removeValue("buongiorno_wrap_proto_msisdn");
        assertFalse(run("Buy"));
        assertEquals("401", prefs().getString("PurchaseHttpResultCode", null));

        // An unresolvable host gives no HTTP status at all, so the result code is stored as "0".
        // wsLastError then begins with the exception's simple name.
        prefs().put("prefixUrl", "https://nowhere.invalid/s/wrapper/");
        assertFalse(run("Credit"));
        assertTrue(prefs().getString("wsLastError", ""), prefs().getString("wsLastError", "").startsWith("UnknownHostException"));
        assertEquals("0", prefs().getString("CreditUsageHttpResultCode", null));
    }

    /** An HTTP error (not a JSON code) from the status service ends on the generic error page, as a real call. */
    @Test
    public void statusHttpErrorShowsServiceUnavailable() throws Exception {
        // Three offline sessions are counted before the start; the HTTP error path must reset the
        // count to 0.
        prefs().put("nbPlayedOfflineSessions", 3);
        assertStatusShows("{\"msisdn\":\"33612345678\",\"code\":\"403\",\"http\":403}", "ServiceUnavailable.html");
        assertEquals("403", prefs().getString("GetUserStatusHttpResultCode", null));
        assertEquals(0, prefs().getInt("nbPlayedOfflineSessions", -1));
    }
}
