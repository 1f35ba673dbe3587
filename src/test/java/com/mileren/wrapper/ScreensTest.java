/*
 * Tests the app's screen layer under Robolectric. Each test starts the app through AppRun, waits
 * for the first screen and kills the built-in workflow. It then executes either the workflow's own
 * actions, looked up by name, or actions parsed from a small JSON config through ConfigParsor.
 * open runs an action and hands it to loaded, which runs the app briefly and then finishes loading
 * the view stored in app.webViews under app.currentUrl, so page text, history, links and injected
 * JavaScript can be checked. Sent events are found by polling Newton's list, and the teardown
 * kills every process again so one test's actions cannot run into the next.
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mileren.newton.Newton;
import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.Popup;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The workflow's WebView actions and configured ones open their pages in the running app
 * (MainActivity_), with history and back, the links the web view client handles, the page
 * observer, popups and progress. Robolectric's WebView does not call onPageFinished; the tests
 * call it as the real WebView would once a page is loaded.
 */
@RunWith(WrapperTestRunner.class)
public class ScreensTest {

    /**
     * Asset directory prefix shared by every configured page URL; app.currentUrl is compared
     * against it with the page file appended.
     */
    private static final String PAGES = "file:///android_asset/dvws_hca/c_/l_/";

    private AppRun run;
    private MainActivity_ app;

    @Before
    public void start() throws Exception {
        // The app is launched with one extra, the same pair UpdateTest.extras always adds.
        run = new AppRun(Collections.singletonMap("vm-operator", "20801"));
        app = run.activity();
        // The 10 s wait fails the test at once if the first screen never appears, before any
        // action is tried.
        assertTrue(run.waitForScreen("Loading.html", 10000));
        // The built-in workflow stops here; the tests run the actions themselves.
        Process.killAll();
        // The condition is never true, so this simply runs the app for the whole 300 ms, letting
        // work left by the killed workflow drain before the test acts.
        run.runUntil(() -> false, 300);
    }

    @After
    public void stop() {
        // Also kills processes started by the test's own actions, which would otherwise keep
        // running into the next test.
        Process.killAll();
    }

    /** The workflow's own action of that name. */
    private Action builtin(String name) {
        // Scans the action list at index 0 in order; the first action with a matching name is
        // returned.
        for (Action action : app.getActions(0)) {
            if (name.equals(action.getName())) {
                return action;
            }
        }
        // An unknown name fails the test with the name as its message instead of returning null.
        throw new AssertionError(name);
    }

    /** The configured WebView (or other) actions; names "A<n>" in order. */
    private Action configured(String name, String... actions) throws Exception {
        // Wraps each fragment with a generated name, e.g. two fragments give
        // {'name':'A1',...},{'name':'A2',...}; callers look actions up by these names afterwards.
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < actions.length; i++) {
            list.append(i > 0 ? "," : "").append("{'name':'A").append(i + 1).append("',").append(actions[i]).append('}');
        }
        // Written with single quotes and converted to double quotes at the end, so a fragment
        // cannot carry a literal single quote as data; the one process P has no action lists and
        // is both initial processes.
        String json = ("{'actionList':[" + list + "],'conditionList':[],'processList':[{'name':'P'}],"
                + "'initialManualProcessName':'P','initialBackgroundProcessName':'P'}").replace('\'', '"');
        // The returned value is ignored: the parsed actions are looked up afterwards by name,
        // which is why later getAction("A2") calls in a test find actions from this same config.
        ConfigParsor.parseProcessList(app, json, "P", new ConfigParsor.ParseInfo("test"));
        return ConfigParsor.getAction(name);
    }

    /** Runs the action as a process does and lets the page load; answers the shown view. */
    private WebView open(Action action) throws Exception {
        // execute2 must report success; an action expected to fail is executed directly instead,
        // as in confTakesTheUrlFromAPreferenceAndAMissingUrlFails.
        assertTrue(action.execute2(app));
        return loaded();
    }

    /** The current page once loaded: its client hears onPageFinished. */
    private WebView loaded() throws Exception {
        // 200 ms of running lets the UI thread create and register the view before it is looked
        // up.
        run.runUntil(() -> false, 200);
        // webViews is keyed by URL, so the entry for currentUrl is the view the action just
        // opened.
        WebView view = app.webViews.get(app.currentUrl);
        // The finished URL passed in is currentUrl itself, so client code keyed on that URL
        // matches the page map entry.
        shadowOf(view).getWebViewClient().onPageFinished(view, app.currentUrl);
        return view;
    }

    private String text(WebView view) {
        // Reads the data of the last loadDataWithBaseURL call, i.e. the page as the app filled it
        // in; it works only for pages the app loads as data rather than by URL.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private Newton.SentEvent event(String name) throws Exception {
        // A one-element array lets the lambda record the match.
        Newton.SentEvent[] found = new Newton.SentEvent[1];
        run.runUntil(() -> {
            // Locks the list while iterating because events are added from other threads.
            synchronized (Newton.getSentEvents()) {
                for (Newton.SentEvent sent : Newton.getSentEvents()) {
                    if (sent.name.equals(name)) {
                        // No break, so when several events share the name the last one sent is
                        // returned.
                        found[0] = sent;
                    }
                }
            }
            return found[0] != null;
        }, 5000);
        // After 5 s without a match the test fails with the event name as its message.
        assertNotNull(name, found[0]);
        return found[0];
    }

    @Test
    public void webViewActionOpensItsPageWithPlaceholdersReportAndScreenName() throws Exception {
        // Set before opening so the page's placeholder is filled with this value.
        app.preferences.put("wrapper-version", "6.5.6");
        WebView download = open(builtin("DisplayDownloadProgressAnon"));
        assertTrue(text(download), text(download).contains("Wrapper (current version 6.5.6)"));
        assertEquals("DisplayDownloadProgressAnon", app.getCurrentScreen());

        // forceReload: the open page is loaded again with the preference's new value
        app.preferences.put("wrapper-version", "7.0.1");
        // Opening the already-current action again reloads it, so the text now shows the new
        // preference value.
        assertTrue(text(open(builtin("DisplayDownloadProgressAnon"))).contains("current version 7.0.1"));

        // a missing preference becomes empty
        WebView paywall = open(builtin("ClassicPaywall_OP"));
        // An empty paragraph shows the placeholder with no preference was replaced by an empty
        // string.
        assertTrue(text(paywall).contains("<p></p>"));
        assertTrue(run.lastScreenContaining("Paywall.html").contains("Subscribe to play Wrapper."));
        Newton.SentEvent report = event("WebView_ClassicPaywall_OP");
        // The report event carries both the page's id and the action's name.
        assertEquals("2ClickFlow-classicPaywall", report.properties.getString("WebviewId"));
        assertEquals("ClassicPaywall_OP", report.properties.getString("WebviewName"));
    }

    /** An http(s) page with placeholders is fetched, then filled in and shown; the UI thread waits for the fetch only. */
    @Test(timeout = 30000)
    public void httpPageWithPlaceholdersIsFetchedAndShown() throws Exception {
        // The https page is fetched from the StandIn server; start returns at once if it is
        // already listening.
        StandIn.start();
        long start = System.currentTimeMillis();
        WebView login = open(configured("A1", "'method':'WebView','parameters':{'url':'https://operator-portal.example/s/wrapper/login','id':'6','variables':['msisdn']}"));
        assertTrue(text(login).contains("Subscribe and log in"));
        // Half the test's timeout: the fetch must finish well before the test would be cut off.
        assertTrue(System.currentTimeMillis() - start < 15000);
    }

    @Test
    public void confTakesTheUrlFromAPreferenceAndAMissingUrlFails() throws Exception {
        app.preferences.put("page_url", PAGES + "OP/UserNotOrange.html");
        Action conf = configured("A1", "'method':'WebView','parameters':{'conf':'page_url','id':'9'}",
                "'method':'WebView','parameters':{'conf':'no_such_pref','id':'10'}");
        open(conf);
        assertEquals(PAGES + "OP/UserNotOrange.html", app.currentUrl);
        // no preference and no url: the action fails and nothing opens
        assertFalse(ConfigParsor.getAction("A2").execute2(app));
        // The URL is unchanged, showing the failed action did not navigate.
        assertEquals(PAGES + "OP/UserNotOrange.html", app.currentUrl);
    }

    @Test
    public void backReturnsToThePreviousPageOnlyWhenTheActionCanGoBack() throws Exception {
        // Three pages in a row; only A2 is opened with canGoBack.
        configured("A1", "'method':'WebView','parameters':{'url':'" + PAGES + "OP/Loading.html','id':'1'}",
                "'method':'WebView','parameters':{'url':'" + PAGES + "OP/UserNotOrange.html','id':'2','canGoBack':true}",
                "'method':'WebView','parameters':{'url':'" + PAGES + "OP/UpdateIdUnique.html','id':'3'}");
        WebView first = open(ConfigParsor.getAction("A1"));
        open(ConfigParsor.getAction("A2"));
        pressBack();
        assertEquals(PAGES + "OP/Loading.html", app.currentUrl);
        assertEquals("A1", app.getCurrentScreen());
        // Reference equality: back re-shows A1's own WebView instance rather than a new one.
        assertTrue(app.webView == first && first.getVisibility() == android.view.View.VISIBLE);
        Newton.SentEvent back = event("HistoryBack");
        // The HistoryBack event records both the page returned to and the page left.
        assertEquals(PAGES + "OP/Loading.html", back.properties.getString("BackURL"));
        assertEquals(PAGES + "OP/UserNotOrange.html", back.properties.getString("OriginURL"));

        // a page opened without canGoBack: back leaves as onBackPressed does
        open(ConfigParsor.getAction("A3"));
        pressBack();
        // Finishing shows the key fell through to the activity's default back handling.
        assertTrue(app.isFinishing());
    }

    private void pressBack() {
        // A down and an up event are sent, as for a real key press; idling the main looper then
        // runs the work they post before the asserts.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theClientOpensLinksOutside() throws Exception {
        WebView page = open(builtin("StartWrapper_OP"));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // True means the client handled the link itself and started it outside as an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:36123?body=GO"));
        assertEquals("sms:36123?body=GO", startedView());
        // A link whose scheme carries a leading "e" is opened outside with that letter dropped, as
        // the next assertion checks.
        assertTrue(client.shouldOverrideUrlLoading(page, "ehttps://operator-portal.example/help"));
        assertEquals("https://operator-portal.example/help", startedView());
        // A plain https link returns false and loads inside the web view, so no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://operator-portal.example/help"));

        // runInBrowser: every link goes outside
        WebView outside = open(configured("A1", "'method':'WebView','parameters':{'url':'" + PAGES
                + "OP/Download.html','id':'4','runInBrowser':true}"));
        // With runInBrowser the same plain https link now returns true and is started outside.
        assertTrue(shadowOf(outside).getWebViewClient().shouldOverrideUrlLoading(outside, "https://operator-portal.example/help"));
        assertEquals("https://operator-portal.example/help", startedView());
    }

    private String startedView() {
        // Each call takes the next started intent off the shadow's queue, so consecutive checks
        // see consecutive links.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void observerActionsRunWhenThePageTextChanges() throws Exception {
        WebView page = open(configured("A1", "'method':'WebView','parameters':{'url':'" + PAGES
                        + "OP/UpdateIdUnique.html','id':'5','observerActions':['A2']}",
                "'method':'SetPreference','parameters':{'pref':'seen','value':'yes'}"));
        // Opening with observerActions injects a script that calls back into the page's Android
        // interface with the text size.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("Android.contentUpdated(textSize)"));
        // Nothing runs until that callback arrives.
        assertNull(app.preferences.getString("seen", null));
        ((MyJavascriptInterface) shadowOf(page).getJavascriptInterface("Android")).contentUpdated(42);
        // The observer action runs asynchronously, so the preference is polled for up to 5 s.
        assertTrue(run.runUntil(() -> "yes".equals(app.preferences.getString("seen", null)), 5000));
    }

    @Test
    public void progressPopupAndDownloadProgress() throws Exception {
        // Idling the main looper runs the posted show so the progress dialog is on screen before
        // it is inspected.
        Utils.refreshTracking();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        // The dialog's content view holds a ProgressBar as its first child.
        assertTrue(((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);

        configured("A1", "'method':'UpdateProgressPopup','parameters':{'value':40}",
                "'method':'UpdateProgressPopup','parameters':{'increment':5}",
                "'method':'CancelPopup'");
        ConfigParsor.getAction("A1").execute2(app);
        ConfigParsor.getAction("A2").execute2(app);
        // Value 40 then increment 5 gives 45: the increment adds to the value already set.
        assertEquals(45, Popup.getProgress().intValue());
        ConfigParsor.getAction("A3").execute2(app);
        // The dismiss is posted, so the looper is idled before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        WebView download = open(builtin("DisplayDownloadProgressAnon"));
        // Idling then delivers the posted update as a javascript: URL load on the download page.
        app.updateProgress(50, 512, 1024, 256);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected call carries the percent, the two byte counts formatted as decimals, and a
        // third string built with the fourth argument.
        assertEquals("javascript:showProgress('50','50% (512.0 o / 1024.0 o)','2 s (256.0 o)')",
                shadowOf(download).getLastLoadedUrl());
        // The page's own text defines showProgress, the function that javascript: URL calls.
        assertTrue(text(download).contains("function showProgress(progress, text, duration)"));
    }
}
