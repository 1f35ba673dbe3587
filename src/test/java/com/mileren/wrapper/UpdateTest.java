/*
 * Tests the app's update flow end to end against the StandIn server, which setUp seeds with a
 * subscriber and resetServer resets after each test. Some tests launch the whole app through
 * AppRun after AppRun.restartProcess, passing preferences as "vm-pref-" launch extras built by
 * extras. Others run a small JSON config in a background thread through runConfigured. The configs
 * end a successful process by setting done to ok, and route a failure through process F, which
 * sets done to failed. Results are read from PreferenceStore keys, the intents the app started and
 * the APK file in external storage.
 */
package com.mileren.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.mileren.wrapper.action.ws.DownloadGame;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The update offered, downloaded and installed, the update's success, and the game's launch. */
@RunWith(WrapperTestRunner.class)
public class UpdateTest {

    private static final String PORTAL = "https://operator-portal.example";
    private static final String RELEASE_URL = PORTAL + "/s/wrapper/release/6.5.7.apk";
    private static final String PAGES = "file:///android_asset/dvws_hca/c_/l_/OP/";

    private Application app;
    /**
     * The app's preference store, read and written directly; its values persist across the
     * launches within one test, which the once-a-day and one-pass checks rely on.
     */
    private PreferenceStore store;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class, before any control request is sent.
        StandIn.start();
    }

    /** The line the network adds is a subscriber's. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = Preferences_.getInstance_(app);
        // Posted before every test because resetServer clears the server after each one.
        StandIn.call("POST", PORTAL + "/_standin/subscriber", WebServicesTest.SUBSCRIBER);
    }

    @After
    public void resetServer() throws Exception {
        StandIn.call("POST", PORTAL + "/_standin/reset", "");
    }

    private static Map<String, String> extras(String... pairs) {
        // The operator extra is always present; pairs are read two at a time, e.g. ("wrapper-maj",
        // "1") gives vm-pref-wrapper-maj=1, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        Map<String, String> extras = new HashMap<>();
        extras.put("vm-operator", "20801");
        for (int i = 0; i < pairs.length; i += 2) {
            extras.put("vm-pref-" + pairs[i], pairs[i + 1]);
        }
        return extras;
    }

    /** A configured process P1: the download page, DownloadGame with the given parameters, then done=ok (else done=failed). */
    private static Map<String, String> downloadApp(String parameters, String... pairs) {
        // P1 runs Page, Get and Ok in order, and a failure switches to F; the parameters string is
        // inserted unchanged as DownloadGame's parameters object.
        String json = ("{'actionList':[{'name':'Page','method':'WebView','parameters':{'url':'" + PAGES + "Download.html'}},"
                + "{'name':'Get','method':'DownloadGame','parameters':" + parameters + "},"
                + "{'name':'Ok','method':'SetPreference','parameters':{'pref':'done','value':'ok'}},"
                + "{'name':'Ko','method':'SetPreference','parameters':{'pref':'done','value':'failed'}}],"
                + "'conditionList':[],'processList':[{'name':'P1','successActionList':['Page','Get','Ok'],'failedProcessList':['F']},"
                + "{'name':'F','successActionList':['Ko']}],'initialManualProcessName':'P1','initialBackgroundProcessName':'P1'}").replace('\'', '"');
        Map<String, String> extras = extras(pairs);
        // The config travels to the app as a launch preference like the other pairs.
        extras.put("vm-pref-jsonConfig", json);
        extras.put("vm-pref-useHardcodedProcess", "0");
        return extras;
    }

    private boolean isGame(Intent intent) {
        // The game is recognised only by the class name of the started component.
        return intent.getComponent() != null && "standin.game.GameActivity".equals(intent.getComponent().getClassName());
    }

    private Intent installer(AppRun run) {
        // The first ACTION_VIEW among started intents is taken as the installer; null if none was
        // started.
        for (Intent intent : run.started) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private File apk() {
        // The name is taken from DownloadGame, so these checks follow whatever file name it uses.
        return new File(app.getExternalFilesDir(null), DownloadGame.getApkFileName());
    }

    private static byte[] release() throws Exception {
        // The seed bytes are repeated cyclically to fill 65536 bytes, the body the tests expect
        // for the release file.
        byte[] seed = "standin-release-6.5.7\n".getBytes("UTF-8");
        byte[] bytes = new byte[65536];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = seed[i % seed.length];
        }
        return bytes;
    }

    /** Runs a configured process in a background thread of its own, as the app does. */
    private void runConfigured(String json) throws Exception {
        // Set before each run so the web-service actions of the config build their URLs on the
        // portal.
        store.put("prefixUrl", PORTAL + "/s/wrapper/");
        // Exceptions from the background thread are kept here and rethrown on the test thread.
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                ConfigParsor.parseProcessList(app, json, "P1", new ConfigParsor.ParseInfo("test")).run(app);
            } catch (Exception exp) {
                failure[0] = exp;
            }
        });
        thread.start();
        // Waits up to 20 s; a thread still running is neither interrupted nor reported, and the
        // test reads preferences anyway.
        thread.join(20000);
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private void runDownload(String parameters) throws Exception {
        // The same success and failure routing as downloadApp, without the download page.
        runConfigured(("{'actionList':[{'name':'Get','method':'DownloadGame','parameters':" + parameters + "},"
                + "{'name':'Ok','method':'SetPreference','parameters':{'pref':'done','value':'ok'}},"
                + "{'name':'Ko','method':'SetPreference','parameters':{'pref':'done','value':'failed'}}],"
                + "'conditionList':[],'processList':[{'name':'P1','successActionList':['Get','Ok'],'failedProcessList':['F']},"
                + "{'name':'F','successActionList':['Ko']}],'initialManualProcessName':'P1','initialBackgroundProcessName':'P1'}").replace('\'', '"'));
    }

    // The update offered, with the once-a-day rule: the optional page, then the game the same day, and the
    // required page whenever the update is not optional.
    @Test
    public void updateIsOfferedOptionallyOnceADayOrAsRequired() throws Exception {
        AppRun.restartProcess();
        AppRun run = new AppRun(extras("wrapper-maj", "1"));
        // The screens seen so far are the failure message.
        assertTrue(run.screens.toString(), run.waitForScreen("OptionalSubscribed.html", 10000));
        assertTrue(run.started.isEmpty());
        // The first offer stores this tag; the same-day launch below finds it and goes straight to
        // the game.
        assertTrue(store.containsKey("optional_update_tag"));
        run.close();

        AppRun.restartProcess();
        AppRun sameDay = new AppRun(extras("wrapper-maj", "1"));
        assertTrue(sameDay.runUntil(() -> !sameDay.started.isEmpty(), 10000));
        assertTrue(isGame(sameDay.started.get(0)));
        assertNull(sameDay.lastScreenContaining("Optional"));
        sameDay.close();

        AppRun.restartProcess();
        // wrapper-maj-optional set to 0 makes the update required, so its page is shown despite
        // the tag stored earlier.
        AppRun required = new AppRun(extras("wrapper-maj", "1", "wrapper-maj-optional", "0"));
        assertTrue(required.waitForScreen("RequiredSubscribed.html", 10000));
        assertTrue(required.started.isEmpty());
        required.close();
    }

    // The update for an anonymous user: the anonymous page, and one pass a run through the update.
    @Test
    public void anonymousUserGetsOnePassThroughTheUpdateARun() throws Exception {
        AppRun.restartProcess();
        // The network reports an empty msisdn, so the user is anonymous.
        StandIn.call("POST", PORTAL + "/_standin/network", "{\"msisdn\":\"\"}");
        AppRun run = new AppRun(extras("wrapper-maj", "1"));
        assertTrue(run.waitForScreen("OptionalAnonymous.html", 10000));
        // The anonymous pass counter is 1 after the first launch.
        assertEquals("1", store.getString("nb_tries_opt_update_anon"));
        run.close();

        AppRun.restartProcess();
        AppRun again = new AppRun(extras("wrapper-maj", "1"));
        // On the next launch the counter stays 1 and the flow goes to ServiceUnavailable instead
        // of the offer.
        assertTrue(again.waitForScreen("ServiceUnavailable.html", 10000));
        assertEquals("1", store.getString("nb_tries_opt_update_anon"));
        assertNull(again.lastScreenContaining("Optional"));
        again.close();
    }

    // Download from wrapper-download-url with progress on the page, install, wait for the return.
    @Test
    public void downloadShowsProgressInstallsAndWaitsForTheReturn() throws Exception {
        AppRun.restartProcess();
        // Slows the release download so progress updates reach the page before it ends.
        StandIn.call("POST", PORTAL + "/_standin/release?delay=300", "");
        AppRun run = new AppRun(downloadApp("{'webview':true}", "wrapper-download-url", RELEASE_URL));
        assertTrue(run.waitForScreen("Download.html", 10000));
        // The host loads no page, so the test finishes loading the page the app shows.
        WebView page = run.activity().webViews.get(PAGES + "Download.html");
        shadowOf(page).getWebViewClient().onPageFinished(page, PAGES + "Download.html");
        // Polled for up to 10 s while the download runs.
        assertTrue(run.runUntil(() -> installer(run) != null, 10000));
        Intent install = installer(run);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's data points at the downloaded APK.
        assertEquals(apk().getAbsolutePath(), install.getData().getPath());
        assertArrayEquals(release(), Files.readAllBytes(apk().toPath()));
        assertEquals(100L, store.getLong("binaryUpdateDownloadedPercentage"));
        // 65536 is the length of release().
        assertEquals(65536L, store.getLong("binaryUpdateTotalSize"));
        assertEquals(apk().getAbsolutePath(), store.getString("wrapper-download-file"));
        // The failure message shows the last URL loaded; the page must receive a final
        // showProgress call starting at 100.
        assertTrue(String.valueOf(shadowOf(page).getLastLoadedUrl()), run.runUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:showProgress('100'"), 3000));
        // A further second of running without done set shows the action waits for the return from
        // the installer, not just for the install intent.
        run.runUntil(() -> false, 1000);
        assertFalse(store.containsKey("done"));

        // Stopping and restarting the activity stands for the user returning from the installer,
        // after which the action succeeds and done becomes ok.
        run.controller.pause().stop();
        run.controller.restart().start().resume();
        assertTrue(run.runUntil(() -> store.containsKey("done"), 5000));
        assertEquals("ok", store.getString("done"));
        run.close();
    }

    // The update's success and the version rule: an update is done only when wrapper-version differs from
    // old-wrapper-version; then the preferences are cleaned and the success page shown.
    @Test
    public void updateSuccessOnlyWhenTheVersionChanged() throws Exception {
        AppRun.restartProcess();
        // With old-wrapper-version 6.5.6 no update counts as done: updating stays 1 and the
        // optional offer is shown again.
        AppRun same = new AppRun(extras("updating", "1", "old-wrapper-version", "6.5.6", "wrapper-maj", "1"));
        assertTrue(same.waitForScreen("OptionalSubscribed.html", 10000));
        assertEquals("1", store.getString("updating"));
        same.close();

        AppRun.restartProcess();
        AppRun updated = new AppRun(extras("updating", "1", "old-wrapper-version", "6.5.5", "wrapper-maj", "1"));
        // With 6.5.5 the version changed, so the success page is shown, updating becomes 0 and the
        // update keys are removed.
        assertTrue(updated.waitForScreen("UpdateSuccessSubscribed.html", 10000));
        assertEquals("0", store.getString("updating"));
        assertFalse(store.containsKey("wrapper-maj"));
        assertFalse(store.containsKey("wrapper-download-url"));
        updated.close();
    }

    // startApkFirst: the game is started as the wrapper starts, before any screen of the
    // workflow (the app is not stepped further: the host's exit does not end the relaunched workflow).
    @Test
    public void startApkFirstStartsTheGameBeforeTheWorkflow() throws Exception {
        AppRun.restartProcess();
        // The AppRun is not kept; the first intent started is read from the application's shadow.
        new AppRun(extras("startApkFirst", "true"));
        Intent first = shadowOf(app).getNextStartedActivity();
        assertNotNull(first);
        assertTrue(isGame(first));
        // Nothing closes the launched run, so its processes are killed here.
        Process.killAll();
    }

    // The download endpoint with the token when no URL is given; a refused token fails the action.
    @Test
    public void tokenDownloadAndFailedDownloadFailsTheAction() throws Exception {
        // An empty URL makes the download use the token endpoint.
        store.put("wrapper-download-url", "");
        store.put("wrapper-download-token", "tok-6.5.7");
        runDownload("{'install':false}");
        assertEquals("ok", store.getString("done"));
        File file = new File(store.getString("wrapper-download-file"));
        // The file is named from the package name and the token, e.g. package name +
        // ".tok-6.5.7.apk".
        assertEquals(app.getPackageName() + ".tok-6.5.7.apk", file.getName());
        assertArrayEquals(release(), Files.readAllBytes(file.toPath()));

        // A token the server refuses fails the action, and the stored file path is removed.
        store.put("wrapper-download-token", "tok-0.0.1");
        runDownload("{'install':false}");
        assertEquals("failed", store.getString("done"));
        assertFalse(store.containsKey("wrapper-download-file"));
    }

    // Resume: a partial file with the stored ETag is continued with a range; a changed ETag starts over.
    @Test
    public void partialFileIsResumedUnlessTheReleaseChanged() throws Exception {
        // The release's current ETag is read from the server's control path.
        String etag = new org.json.JSONObject(StandIn.call("GET", PORTAL + "/_standin/release", null)).getString("etag");
        // 20000 bytes of 'x' as the partial file, so a resumed download can be told apart from a
        // fresh one.
        byte[] partial = new byte[20000];
        Arrays.fill(partial, (byte) 'x');
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), partial);
        store.put("wrapper-download-url", RELEASE_URL);
        store.put("lastBinaryUpdateEtag", etag);
        // The stored size is the full release length.
        store.put("lastBinaryUpdateSize", 65536L);
        runDownload("{'install':false}");
        assertEquals("ok", store.getString("done"));
        byte[] resumed = Files.readAllBytes(apk().toPath());
        byte[] expected = release();
        // Expected: the first 20000 bytes stay 'x' and the rest is the release from offset 20000,
        // proving only the remaining range was fetched.
        System.arraycopy(partial, 0, expected, 0, partial.length);
        assertArrayEquals(expected, resumed);

        Files.write(apk().toPath(), partial);
        // A stale ETag makes the download start over: the whole file matches the release and the
        // current ETag is stored.
        store.put("lastBinaryUpdateEtag", "\"older\"");
        runDownload("{'install':false}");
        assertArrayEquals(release(), Files.readAllBytes(apk().toPath()));
        assertEquals(etag, store.getString("lastBinaryUpdateEtag"));
    }

    // Cancel: the page's cancel link stops a download under way, which fails the action.
    @Test
    public void cancelLinkStopsTheDownload() throws Exception {
        AppRun.restartProcess();
        StandIn.call("POST", PORTAL + "/_standin/release?delay=200", "");
        AppRun run = new AppRun(downloadApp("{'webview':true}", "wrapper-download-url", RELEASE_URL));
        // Waits until some progress is stored so the cancel hits a download under way.
        assertTrue(run.runUntil(() -> store.getInt("binaryUpdateDownloadedPercentage", 0) > 0, 10000));
        // Takes the first web view the activity holds.
        WebView page = run.activity().webViews.values().iterator().next();
        // The cancel link is intercepted by the client rather than loaded.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/cancel"));
        assertTrue(run.started + " " + store.getInt("binaryUpdateDownloadedPercentage", 0), run.runUntil(() -> store.containsKey("done"), 5000));
        assertEquals("failed", store.getString("done"));
        // The file stays shorter than the full release, and no installer was started.
        assertTrue(apk().length() < 65536);
        assertNull(installer(run));
    }

    // GetBinaryUpdate stores the server's update keys for the app's version and deletes an APK
    // kept longer than binaryUpdateApkKeepTime.
    @Test
    public void binaryUpdateStoresTheOfferAndDeletesExpiredApks() throws Exception {
        apk().getParentFile().mkdirs();
        // A 10-byte file stands in the APK's place; with a keep time of 3600 the first run keeps
        // it because it is new.
        Files.write(apk().toPath(), new byte[10]);
        store.put("binaryUpdateApkKeepTime", 3600);
        String config = ("{'actionList':[{'name':'Get','method':'GetBinaryUpdate'}],'conditionList':[],"
                + "'processList':[{'name':'P1','successActionList':['Get']}],'initialManualProcessName':'P1','initialBackgroundProcessName':'P1'}").replace('\'', '"');
        runConfigured(config);
        assertTrue(apk().exists());
        // GetBinaryUpdate stored the server's offer keys.
        assertEquals("1", store.getString("wrapper-maj"));
        assertEquals("1", store.getString("wrapper-maj-optional"));
        assertEquals("tok-6.5.7", store.getString("wrapper-download-token"));
        assertNotNull(store.getString("wrapper-download-url"));

        // Moving the modification time 7200 s back, twice the configured 3600, makes the next run
        // delete the file.
        apk().setLastModified(System.currentTimeMillis() - 7200 * 1000L);
        runConfigured(config);
        assertFalse(apk().exists());
    }
}
