/*
 * Exercises the BillingService from BillingFactory.create and the billing actions of a parsed
 * configuration, against the StandIn portal. setUp starts the server and gives Robolectric a
 * network operator and an ANDROID_ID. It then empties the PurchaseCache singleton and parses a
 * configuration holding every auth and billing action. Some tests call the service directly;
 * others run actions, drive BillingActivity, or start a full AppRun. waitFor advances the main
 * looper and lets threads progress throughout. Results are read from returned Bundles, activity
 * result intents, preference keys and the server's collector.
 */
package com.mileren.wrapper.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.mileren.wrapper.AppRun;
import com.mileren.wrapper.StandIn;
import com.mileren.wrapper.WrapperTestRunner;
import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.ws.BillingRequest;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-app billing the hosted game calls (BillingFactory.create) and the billing actions of a
 * process configuration, against the stand-in portal, for a user who has paid nothing.
 */
@RunWith(WrapperTestRunner.class)
public class BillingTest {

    private static final String PORTAL = "https://operator-portal.example";
    private static final String API = PORTAL + "/s/wrapper/api/";

    private Application app;
    private PreferenceStore preferences;
    private BillingService billing;

    /**
     * WSURL is always API plus url, so an empty url gives the API root. extra must begin with a
     * comma. For example, action("auth", "Auth", "auth", "") yields name auth, method Auth and a
     * WSURL ending in /api/auth.
     */
    private static String action(String name, String method, String url, String extra) {
        return "{\"name\":\"" + name + "\",\"method\":\"" + method + "\",\"parameters\":{\"WSURL\":\"" + API + url + "\"" + extra + "}}";
    }

    /** The configuration the config server would send: the billing actions (unless none) and the auth actions. */
    private void configure(String billingMethod, boolean billingActions) throws Exception {
        // billingMethod is only added to the getPurchases and getBuyIntent parameters. The tests
        // pass "operator" or "bridge_external_payment".
        String method = ",\"billingMethod\":\"" + billingMethod + "\"";
        String actions = action("getAvailablesAuth", "GetAvailablesAuth", "auth/available", "") + ","
                + action("auth", "Auth", "auth", "") + ","
                + action("inappGetProductDetails", "InappGetProductDetails", "", ",\"sku\":\"gold5\",\"type\":\"inapp\"") + ","
                + action("inappGetPurchases", "InappGetPurchases", "", ",\"type\":\"inapp\"") + ","
                + action("purchasesCache", "DebugInappGetPurchasesCache", "", ",\"type\":\"inapp\"") + ","
                + action("clearPurchasesCache", "DebugInappClearPurchasesCache", "", "") + ","
                + action("productCache", "DebugInappGetProductCache", "", "") + ","
                + action("billingPopup", "OpenBillingPopup", "billing/popup", ",\"type\":\"inapp\"") + ","
                + "{\"name\":\"play\",\"method\":\"RunApk\"}";
        // When false, the six billing actions are absent. responseCodes relies on this to get code
        // 1 and a null purchase Bundle.
        if (billingActions) {
            actions += "," + action("isBillingSupported", "IsBillingSupported", "billing/isBillingSupported", ",\"type\":\"subs\"") + ","
                    + action("getSkuDetails", "GetSkuDetails", "billing/skuDetails", "") + ","
                    + action("getProductDetails", "GetProductDetails", "billing/productDetails", "") + ","
                    + action("getPurchases", "GetPurchases", "billing/purchases", method) + ","
                    + action("consumePurchase", "ConsumePurchase", "billing/consume", "") + ","
                    + action("getBuyIntent", "BillingRequest", "billing/buyIntent", method);
        }
        // main has no actions and is both initial processes. game's single success action, play,
        // is the RunApk action that buy-round tests start.
        String config = "{\"actionList\":[" + actions + "],\"conditionList\":[],\"processList\":[{\"name\":\"main\"},{\"name\":\"game\",\"successActionList\":[\"play\"]}],"
                + "\"initialManualProcessName\":\"main\",\"initialBackgroundProcessName\":\"main\"}";
        preferences.put("jsonConfig", config);
        // Unlike WebServicesTest, this overload is given the initial process name "main" and a
        // ParseInfo.
        ConfigParsor.parseProcessList(app, config, "main", new ConfigParsor.ParseInfo("test"));
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        preferences = Preferences_.getInstance_(app);
        // A phone on the operator's mobile network, so the portal can authenticate the line; Robolectric
        // has no ANDROID_ID (the device id the portal needs), so one is set, as a real device has.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("20801");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The cache is a singleton shared by all tests. Emptying it stops purchases cached by one
        // test from answering getPurchasesPreferCache in the next.
        PurchaseCache.getInstance().clearPurchases(null);
        configure("operator", true);
        billing = BillingFactory.create(app);
    }

    private Bundle skus(String... ids) {
        Bundle bundle = new Bundle();
        // getSkuDetails and getProductDetails read the requested ids from ITEM_ID_LIST.
        bundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(ids)));
        return bundle;
    }

    /**
     * Runs on the test thread, unlike WebServicesTest's run, and returns getResult whatever
     * execute2 returned.
     */
    private Object run(String name) throws Exception {
        Action action = ConfigParsor.getAction(name);
        action.execute2(app);
        return action.getResult();
    }

    @Test
    public void billingIsSupportedForInappAndSubs() throws Exception {
        // Response code 0 for both types. The isBillingSupported action stores its code under
        // isBillingSupported_responseCode.
        assertEquals(0, billing.isBillingSupported(3, app.getPackageName(), "inapp"));
        assertEquals(0, billing.isBillingSupported(3, app.getPackageName(), "subs"));
        assertTrue(ConfigParsor.getAction("isBillingSupported").execute2(app));
        assertEquals(0, preferences.getInt("isBillingSupported_responseCode", -1));
    }

    @Test
    public void detailsGiveTheCatalogueAndAreCached() throws Exception {
        Bundle details = billing.getSkuDetails(3, app.getPackageName(), "inapp", skus("gold5", "gold20"));
        assertEquals(0, details.getInt("RESPONSE_CODE"));
        assertEquals(2, details.getStringArrayList("DETAILS_LIST").size());
        assertTrue(details.getStringArrayList("DETAILS_LIST").get(1).contains("\"price\":\"2,99 €\""));
        // A second identical request returns the very same Bundle object, showing it was answered
        // from the cache rather than a new call.
        assertSame(details, billing.getSkuDetails(3, app.getPackageName(), "inapp", skus("gold5", "gold20")));
        Bundle products = billing.getProductDetails(3, app.getPackageName(), "subs", skus("premium_week"));
        assertTrue(products.getStringArrayList("DETAILS_LIST").get(0).contains("\"billingPeriod\":\"P1W\""));
        assertSame(products, billing.getProductDetails(3, app.getPackageName(), "subs", skus("premium_week")));
        assertTrue(billing.isSkuCached("premium_week", "subs"));

        // For sku gold5 the action fills the $INAPP_PRICE$, $INAPP_TITLE$ and $INAPP_DESCRIPTION$
        // keys. billingPopup then stores per-sku keys such as inapp_gold20_price.
        assertTrue(ConfigParsor.getAction("inappGetProductDetails").execute2(app));
        assertEquals("0,99 €", preferences.getString("$INAPP_PRICE$", null));
        assertEquals("5 gold coins", preferences.getString("$INAPP_TITLE$", null));
        assertEquals("A bag of 5 gold coins", preferences.getString("$INAPP_DESCRIPTION$", null));
        assertTrue(ConfigParsor.getAction("billingPopup").execute2(app));
        assertEquals("2,99 €", preferences.getString("inapp_gold20_price", null));
        assertTrue(String.valueOf(run("productCache")).contains("\"productId\":\"gold5\""));
    }

    @Test
    public void anUnpaidUserHasNoPurchasesAndTheCacheCanBeShownAndCleared() throws Exception {
        Bundle purchases = billing.getPurchasesPreferCache(3, app.getPackageName(), "inapp", null);
        assertEquals(0, purchases.getInt("RESPONSE_CODE"));
        assertEquals(Collections.emptyList(), purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        // The auth actions ran first and the portal's token was used.
        assertTrue(preferences.getString("authenticationToken", "").startsWith("tok-"));
        // An empty purchase list still counts as cached for inapp, so a later call can be answered
        // without the portal.
        assertTrue(PurchaseCache.getInstance().hasCachedPurchases("inapp"));
        assertEquals(Collections.emptyList(), ((Bundle) run("inappGetPurchases")).getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
        assertEquals(0, ((Bundle) run("purchasesCache")).getStringArrayList("PURCHASE_TOKEN_LIST").size());
        // Clearing the cache through its debug action leaves nothing cached for inapp.
        run("clearPurchasesCache");
        assertFalse(PurchaseCache.getInstance().hasCachedPurchases("inapp"));
    }

    /** The game buys sku in BillingActivity; answers the activity once it has given its result. */
    private Activity buy(String sku, String wsUrl) throws Exception {
        // WSURL is only put when given. With null, the activity gets only the sku.
        Intent intent = new Intent(app, BillingActivity.class).putExtra("sku", sku);
        if (wsUrl != null) {
            intent.putExtra("WSURL", wsUrl);
        }
        // setup takes the activity through create, start and resume. The wait then ends when the
        // activity finishes with a result or shows a WebView, or after 10 s. Callers check which.
        ActivityController<BillingActivity> buy = Robolectric.buildActivity(BillingActivity.class, intent).setup();
        waitFor(() -> buy.get().isFinishing() || page(buy.get()) != null, 10000);
        return buy.get();
    }

    private static WebView page(Activity activity) {
        Object content = AppRun.content(activity);
        // Null when the activity's content is not a WebView, such as before its page is shown.
        return content instanceof WebView ? (WebView) content : null;
    }

    private static int code(Activity activity) {
        // Gives -1 when the result intent carries no RESPONSE_CODE.
        return shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1);
    }

    /** The wrapper runs (its workflow waits on the pre-paywall) while the game buys. */
    private AppRun startWrapper() throws Exception {
        AppRun run = new AppRun(Collections.singletonMap("vm-operator", "20801"));
        // A never-true condition: the app simply runs for 1500 ms so its workflow reaches its
        // waiting screen before the game buys.
        waitFor(() -> false, 1500);
        return run;
    }

    /** Lets the app run (its main looper and threads) until the condition holds or the time is up. */
    private static boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Each pass sleeps 50 ms of real time so background threads progress, then idles the main
        // looper 50 ms so posted tasks run. The condition is read once more at the end, so the
        // result reflects the state at the deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    private static String collected() {
        // Any failure reading the events yields "", so a waitFor polling on it keeps trying
        // instead of throwing.
        try {
            return StandIn.call("GET", "https://snp.collector.example/_standin/events", null);
        } catch (Exception e) {
            return "";
        }
    }

    /** The game buys in the wrapper's purchase screen, as a player in the started game does. */
    @Test
    public void theGamesBuyIsNotCompletedUnlessAPurchaseIsRecordedThenItIsReturnedAndConsumed() throws Exception {
        AppRun run = new AppRun(Collections.singletonMap("vm-operator", "20801"));
        run.buys.add("gold20");
        ConfigParsor.getProcess("game").start(run.activity());
        // First round: the portal has no purchase recorded, so the game's buy ends with code 1. A
        // direct buy in BillingActivity with an external WSURL gives the same code.
        assertTrue(run.runUntil(() -> run.gameResults.size() == 1, 20000));
        assertEquals("not bought, RESPONSE_CODE 1", run.gameResults.get(0));
        assertEquals(1, code(buy("gold20", API + "billing/external?sku=gold20&type=inapp")));

        // Recording the purchase on the portal makes the next game round end with code 0.
        StandIn.call("POST", PORTAL + "/_standin/billing/purchase", "{\"sku\":\"gold20\",\"type\":\"inapp\"}");
        ConfigParsor.getProcess("game").start(run.activity());
        assertTrue(run.runUntil(() -> run.gameResults.size() == 2, 20000));
        assertEquals("bought, RESPONSE_CODE 0", run.gameResults.get(1));
        assertTrue(GenericBillingService.isItemPurchased("inapp", "gold20"));
        String data = billing.getPurchasesPreferCache(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
        // The pattern matches the whole JSON string, so replaceAll leaves only the captured
        // purchaseToken value.
        String token = data.replaceAll(".*\"purchaseToken\":\"([^\"]+)\".*", "$1");
        // The purchase is reported to the collector as a PurchaseOrder.
        assertTrue(waitFor(() -> collected().contains(token), 5000));
        // The first consume gives 0 and the item stops counting as purchased. A second consume of
        // the same token gives 8.
        assertEquals(0, billing.consumePurchase(3, app.getPackageName(), token));
        assertFalse(GenericBillingService.isItemPurchased("inapp", "gold20"));
        assertEquals(8, billing.consumePurchase(3, app.getPackageName(), token));
        run.close();
    }

    @Test
    public void theOperatorsBillingPageShowsInThePurchaseScreenAndItsLinksGiveTheResult() throws Exception {
        // The bridge method makes the buy screen load the operator's page under
        // /s/wrapper/billing/page?order=. A back press cancels it with code 1 and isCanceld true.
        configure("bridge_external_payment", true);
        AppRun run = startWrapper();
        Activity cancelled = buy("gold5", null);
        assertTrue(shadowOf(page(cancelled)).getLastLoadedUrl().contains("/s/wrapper/billing/page?order="));
        cancelled.onBackPressed();
        assertTrue(waitFor(cancelled::isFinishing, 5000));
        assertEquals(1, code(cancelled));
        assertEquals(true, BillingRequest.callbackResults.get("isCanceld"));

        // the page's buy link asks the portal, whose answer (not completed, 1) ends the screen
        Activity paid = buy("gold5", null);
        WebView view = page(paid);
        // The loaded page is fetched from the server to find the buy link. The link is then handed
        // to the WebViewClient as a click would be; true means the client handled it itself.
        Matcher link = Pattern.compile("id=\"buy\" href=\"([^\"]+)\"").matcher(StandIn.call("GET", shadowOf(view).getLastLoadedUrl(), null));
        assertTrue(link.find());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
        assertTrue(waitFor(paid::isFinishing, 5000));
        assertEquals(1, code(paid));
        // Also code 1, but isCanceld false: this distinguishes a buy the portal did not complete
        // from a cancel.
        assertEquals(false, BillingRequest.callbackResults.get("isCanceld"));
        run.close();
    }

    @Test
    public void responseCodes() throws Exception {
        // A type the portal doesn't bill; a buy the portal refuses (no billing page); a token the
        // portal never gave (cleared).
        assertEquals(3, billing.isBillingSupported(3, app.getPackageName(), "points"));
        AppRun run = startWrapper();
        assertEquals(6, code(buy("diamonds", null)));
        run.close();

        // No billing actions configured: not supported, and no purchases to give.
        configure("operator", false);
        // billing was created in setUp, before this reconfiguration, yet it now answers 1 for
        // inapp. An earlier test showed the full configuration answering 0.
        assertEquals(1, billing.isBillingSupported(3, app.getPackageName(), "inapp"));
        assertNull(billing.getPurchasesPreferCache(3, app.getPackageName(), "subs", null));
    }
}
