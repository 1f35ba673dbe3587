/*
 * Each test starts the StandIn server and the app, parses CONFIG into ConfigParsor and waits until
 * Newton is set up. It then runs processes or single actions on worker threads while the test
 * thread steps the app, because page loads and web view callbacks only move forward when the app
 * is stepped. Results are read back from the app's preferences and from Newton's sent events.
 * Pages are answered through AppRun's taps and fields, or through navigate, which asks a view's
 * client directly.
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.mileren.newton.Newton;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Authentication, login pages and Kliento subscriptions: the actions of a JSON config (as the
 * config server sends it) run in the app against the stand-in server; the user's taps on the
 * pages and the server's redirects go through the app's WrapperWebViewClient.
 */
@RunWith(WrapperTestRunner.class)
public class AuthTest {

    /**
     * The host that every web service URL in CONFIG points at. StandIn answers these requests.
     */
    private static final String PORTAL = "https://operator-portal.example";
    /**
     * The processes chain the actions by name: authenticate runs getAvailablesAuth and then auth,
     * login runs loginRequest, and klientoDone runs klientoOperation and then subscribeKliento.
     * waitKliento names klientoDone as the process to run later.
     */
    private static final String CONFIG = "{\"conditionList\":[],\"actionList\":["
            + action("getAvailablesAuth", "GetAvailablesAuth", "\"WSURL\":\"" + PORTAL + "/s/wrapper/api/auth/available\"")
            + "," + action("auth", "Auth", "\"WSURL\":\"" + PORTAL + "/s/wrapper/api/auth\"")
            + "," + action("loginRequest", "LoginRequest", "\"WSURL\":\"" + PORTAL + "/s/wrapper/login\"")
            + "," + action("SubscribeCheck", "SubscribeCheck", "\"is_subs\":\"is_subs\",\"next_recon\":\"next_recon\",\"dateFormat\":\"yyyy-MM-dd\"")
            + "," + action("isSubscriber", "IsSubscriber", "\"WSURL\":\"" + PORTAL + "/s/wrapper/api/subscriber\"")
            + "," + action("klientoIsAuth", "GetKlientoIsAuth", "\"WSURL\":\"" + PORTAL + "/kliento/api/is-auth\"")
            + "," + action("klientoOperation", "GetKlientoOperation", "\"WSURL\":\"" + PORTAL + "/kliento/api/operation\"")
            + "," + action("waitKliento", "WaitKlientoOperation", "\"process\":\"klientoDone\"")
            + "," + action("klientoLanding", "WebView", "\"conf\":\"" + PreferenceStore.KLIENTO_LANDING_PAGE + "\",\"id\":\"kliento\"")
            + "," + action("subscribeKliento", "GetSubscribeKliento", "\"URL\":\"" + PORTAL
            + "/kliento/api/subscriptions/$product_id$/$user_id$\",\"user\":\"kliento\",\"pass\":\"kliento-standin-pass\"")
            + "," + action("skuDetails", "GetSkuDetails", "\"WSURL\":\"" + PORTAL + "/s/wrapper/api/billing/skuDetails\",\"type\":\"inapp\",\"skuList\":[\"coins\"]")
            + "," + action("skuDetailsGone", "GetSkuDetails", "\"WSURL\":\"" + PORTAL + "/s/wrapper/api/gone\",\"type\":\"inapp\",\"skuList\":[\"coins\"]")
            + "],\"processList\":["
            + "{\"name\":\"authenticate\",\"successActionList\":[\"getAvailablesAuth\",\"auth\"]},"
            + "{\"name\":\"login\",\"successActionList\":[\"loginRequest\"]},"
            + "{\"name\":\"klientoDone\",\"successActionList\":[\"klientoOperation\",\"subscribeKliento\"]}"
            + "],\"initialManualProcessName\":\"authenticate\",\"initialBackgroundProcessName\":\"authenticate\"}";

    private AppRun app;
    private Context context;
    private PreferenceStore preferences;

    /**
     * parameters is inserted as it is, so it must already be valid JSON object members. For
     * example, action("a", "M", "\"x\":1") gives {"name":"a","method":"M","parameters":{"x":1}}.
     */
    private static String action(String name, String method, String parameters) {
        return "{\"name\":\"" + name + "\",\"method\":\"" + method + "\",\"parameters\":{" + parameters + "}}";
    }

    @Before
    public void startApp() throws Exception {
        // The server is started before the app, because the app may call it while it starts up.
        StandIn.start();
        app = new AppRun(new HashMap<>());
        context = RuntimeEnvironment.getApplication();
        preferences = Preferences_.getInstance_(context);
        // Parsing here lets the tests look up processes and actions by name through
        // ConfigParsor.getProcess and getAction.
        ConfigParsor.parseProcessList(context, CONFIG, "authenticate", new ConfigParsor.ParseInfo("test"));
        // The user acts once the app has set up Newton.
        assertTrue(app.runUntil(AuthTest::newtonReady, 15000));
    }

    private static boolean newtonReady() {
        // Until Newton is set up, getSharedInstance throws IllegalStateException, which counts as
        // not ready.
        try {
            return Newton.getSharedInstance() != null;
        } catch (IllegalStateException notYet) {
            return false;
        }
    }

    /** Starts the configured process on a workflow thread of its own, as the app does. */
    private Thread start(String process) {
        Thread worker = new Thread(() -> {
            try {
                ConfigParsor.getProcess(process).run(context);
            } catch (Exception e) {
                // The exception is thrown again unchecked on the worker thread. It ends that
                // thread without failing the test; the test only sees that the thread has stopped.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        return worker;
    }

    private void run(String process) throws Exception {
        Thread worker = start(process);
        // The app is stepped while the worker runs, so whatever the process needs from the main
        // thread can happen.
        assertTrue(app.runUntil(() -> !worker.isAlive(), 15000));
    }

    /** Runs a configured action as a workflow thread would; answers its result. */
    private boolean execute(String action) throws Exception {
        // The lambda writes the result into a one-element array. It is read only after isAlive has
        // reported the thread ended, so the read sees that write.
        boolean[] result = new boolean[1];
        Thread worker = new Thread(() -> {
            try {
                result[0] = ConfigParsor.getAction(action).execute2(context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        assertTrue(app.runUntil(() -> !worker.isAlive(), 15000));
        return result[0];
    }

    /** The web view showing the url navigates to target: its WrapperWebViewClient decides. */
    private boolean navigate(String shown, String target) {
        // The first view whose key contains shown is used, so an empty string matches any view.
        for (Map.Entry<String, WebView> entry : app.activity().webViews.entrySet()) {
            if (entry.getKey().contains(shown)) {
                WebView view = entry.getValue();
                // The String form of shouldOverrideUrlLoading is called directly, with no fetch
                // and no redirects, unlike AppRun.open.
                return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, target);
            }
        }
        throw new AssertionError("no web view shows " + shown);
    }

    private void authenticate(String msisdn) throws Exception {
        // Stores the MSISDN as if the user status had saved it, so that auth has a number to try.
        preferences.put("buongiorno_wrap_proto_msisdn", msisdn);
        run("authenticate");
    }

    @Test
    public void authOnMobileNetworkStoresTheHeaderEnrichmentToken() throws Exception {
        // With a network operator set, the app sees a mobile network. Header enrichment is then
        // offered before the MSISDN.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperator("20801");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        run("authenticate");
        assertEquals("[HeaderEnrichment, Msisdn]", String.valueOf(preferences.getStringList("availableAuth_implicit")));
        assertTrue(preferences.getString("authenticationToken", "").startsWith("tok-"));
        assertEquals(200, preferences.getInt("auth_responseCode", 0));
        boolean reported = false;
        // The test passes if any AuthenticationCheck event sent to Newton has properties that
        // mention "auth".
        for (Newton.SentEvent event : Newton.getSentEvents()) {
            reported |= event.name.equals("AuthenticationCheck") && event.properties.toString().contains("\"auth\"");
        }
        assertTrue(reported);
    }

    /** Off the mobile network (no operator) only the MSISDN the user status stored is tried; a bad one is refused (403). */
    @Test
    public void authOffMobileNetworkUsesTheStoredMsisdn() throws Exception {
        authenticate("12-34");
        // Only the MSISDN method is offered off the mobile network, and the malformed number
        // "12-34" is refused.
        assertEquals("[Msisdn]", String.valueOf(preferences.getStringList("availableAuth_implicit")));
        assertFalse(preferences.containsKey("authenticationToken"));
        assertEquals(403, preferences.getInt("auth_responseCode", 0));

        // A valid number then gets a token, so an earlier refusal does not stop a later attempt.
        authenticate("33612345678");
        assertTrue(preferences.getString("authenticationToken", "").startsWith("tok-"));
    }

    @Test
    public void loginPageRedirectWithNewtonTokenLogsInAndChecksSubscription() throws Exception {
        preferences.put("newtonLoginType", "newtonToken");
        app.fields.put("msisdn", "33600000001");
        // When the login form appears, the Log in button is tapped and the form's msisdn input is
        // sent as 33600000001.
        app.taps.add("Log in");
        Thread login = start("login");
        assertTrue(app.runUntil(() -> !login.isAlive(), 15000));
        // The Newton id the server hands back is "nw-" followed by the number typed into the form.
        assertEquals("nw-33600000001", preferences.getString("newtonId", ""));
        assertTrue(Newton.getSharedInstance().getUserToken().startsWith("N_"));
        // The subscription check runs after the login and stores 0 as is_subs and some next_recon
        // date, as the SubscribeCheck parameters name them.
        assertEquals(0, preferences.getInt("is_subs", -1));
        assertNotNull(preferences.getString("next_recon", null));
    }

    /** A /loginPage redirect is fetched with the token and its answer stored; the back key cancels the login page. */
    @Test
    public void loginPageAnswerIsStoredAndBackKeyCancels() throws Exception {
        authenticate("33600000002");
        app.fields.put("msisdn", "x");
        app.taps.add("Log in");
        Thread login = start("login");
        assertTrue(app.runUntil(() -> !login.isAlive(), 15000));
        // A typed msisdn of "x" gets invalid_msisdn. The MSISDN stored with the answer is the
        // authenticated 33600000002, not the typed value.
        assertEquals("invalid_msisdn", preferences.getString("loginRequest_error", ""));
        assertEquals("33600000002", preferences.getString("loginRequest_msisdn", ""));

        Thread again = start("login");
        // A condition that never holds just steps the app for one second, so the second login page
        // has time to show up.
        app.runUntil(() -> false, 1000);
        app.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.runUntil(() -> !again.isAlive(), 5000));
        // After a cancel, the stored response code is 1.
        assertEquals(1, preferences.getInt("loginRequest_responseCode", 0));
    }

    /** A link to a landing page on another host is fetched without the token. */
    @Test
    public void landingPageOnAnotherHostGetsNoToken() throws Exception {
        authenticate("33600000004");
        Thread login = start("login");
        // Waits for the login page, so that navigate finds a web view showing /s/wrapper/login.
        assertTrue(app.runUntil(() -> app.lastScreenContaining("Log in") != null, 5000));
        navigate("/s/wrapper/login", "https://process-config.example/s/wrapper/landingPage");
        assertTrue(app.runUntil(() -> !login.isAlive(), 5000));
        // No answer is stored for the landing page, because it is fetched without a token.
        assertFalse(preferences.containsKey("loginRequest_msisdn"));
    }

    @Test
    public void isSubscriberAndSubscribeCheckStoreTheSubscriptionState() throws Exception {
        authenticate("33600000003");
        assertTrue(execute("isSubscriber"));
        // The authenticated number is not a subscriber, yet the action still succeeds.
        assertFalse(preferences.getBoolean("isSubscriber_isSubscribed"));
        // Not logged in to Newton: nothing to check, nothing stored.
        assertTrue(execute("SubscribeCheck"));
        assertFalse(preferences.containsKey("is_subs"));
    }

    @Test
    public void klientoSubscriptionWakesTheWaitingProcessOnce() throws Exception {
        // the line the network adds pays for the subscription
        StandIn.call("POST", PORTAL + "/_standin/subscriber", WebServicesTest.SUBSCRIBER);
        // klientoIsAuth succeeds while the user is not yet authorised, and it stores the landing
        // page URL that klientoLanding opens.
        assertTrue(execute("klientoIsAuth"));
        assertFalse(preferences.getBoolean(PreferenceStore.KLIENTO_IS_AUTH));
        assertTrue(preferences.getString(PreferenceStore.KLIENTO_LANDING_PAGE, "").contains("/kliento/landing"));
        // waitKliento runs before the landing page, so the later done link has a process waiting
        // to be started.
        assertTrue(execute("waitKliento"));

        // The Subscribe tap is queued before the landing page opens, and AppRun taps it as soon as
        // the page is shown.
        app.taps.add("Subscribe");
        assertTrue(execute("klientoLanding"));
        // The renewal date is stored last, so its arrival shows that subscribeKliento has
        // finished.
        assertTrue(app.runUntil(() -> preferences.containsKey("kliento_renewal_date"), 10000));
        assertTrue(preferences.getBoolean(PreferenceStore.KLIENTO_IS_AUTH));
        String user = preferences.getString(PreferenceStore.KLIENTO_USER_ID, "");
        assertTrue(user.startsWith("kl-"));

        // With the flag removed, a second done link for the same operation must not set it again:
        // the waiting process is started only once.
        preferences.removeValue(PreferenceStore.KLIENTO_IS_AUTH);
        navigate("", PORTAL + "/kliento/done?subscriptionId=" + preferences.getString(PreferenceStore.KLIENTO_OPERATION_ID, ""));
        app.runUntil(() -> false, 1000);
        assertFalse(preferences.containsKey(PreferenceStore.KLIENTO_IS_AUTH));
    }

    /** 401 removes the token and fails the action; other codes (404) store 2. A 403 is in authOffMobileNetworkUsesTheStoredMsisdn. */
    @Test
    public void errorAnswersFailTheAction() throws Exception {
        // A stale token gets a 401 from the SKU details service.
        preferences.put("authenticationToken", "tok-stale");
        assertFalse(execute("skuDetails"));
        assertFalse(preferences.containsKey("authenticationToken"));
        assertEquals(401, preferences.getInt("getSkuDetails_responseCode", 0));
        assertFalse(execute("skuDetailsGone"));
        // The missing service answers 404, and the action stores 2 instead of the HTTP code.
        assertEquals(2, preferences.getInt("getSkuDetails_responseCode", 0));
    }
}
