/*
 * A test driver that runs MainActivity_ through Robolectric in 100 ms steps. runUntil repeats
 * step, and each step advances the main looper, records new pages through showPages and handles
 * every activity started in the meantime. showPages and open share per-view state: shown decides
 * whether a page is new, html holds the page in which the next tap is looked for, fetched hands
 * bodies from open to showPages, and openedOver hides page data once a URL has replaced it. Taps
 * are used up in order, at most one per view per new page. playGame runs its own loop while the
 * wrapper is stopped.
 */
package com.mileren.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.mileren.wrapper.billing.BillingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.game.GameActivity;

/**
 * One start of the app in its host, as the launcher and the tests drive it: MainActivity_ with
 * intent extras, run in steps of 100 ms of real and host time. It records each screen the app
 * shows (URL, then the page's text), finishing its load as a real WebView would, and each
 * activity it starts; a started stand-in game is played
 * for gameSeconds and left, so the player comes back to the wrapper; a started
 * StartBrowserActivity_ (a push link) is created and runs to its end.
 * Robolectric's WebView fetches nothing, so an http(s) page is fetched here; the player taps, in
 * order, the links or form buttons named in taps (their text or id contains the name), typing
 * fields into forms, and the navigation goes through the page's WebViewClient as in a real
 * WebView: the tapped URL and each server redirect are offered to shouldOverrideUrlLoading, and
 * the page that is not taken over is shown. In the game the player buys the SKUs in buys.
 */
public class AppRun {

    public final ActivityController<MainActivity_> controller;
    /**
     * Every page recorded, oldest first, as its URL alone or as its URL, a newline and the page's
     * visible text.
     */
    public final List<String> screens = new ArrayList<>();
    public final List<Intent> started = new ArrayList<>();
    /**
     * How long playGame keeps the game open, in real seconds.
     */
    public long gameSeconds = 2;
    /**
     * When true, the [screen], [tap], [activity] and [game] lines are printed to standard output.
     */
    public boolean echo = false;
    public final Deque<String> taps = new ArrayDeque<>();
    /**
     * Values typed into form inputs, by input name. They override an input's own value attribute.
     */
    public final Map<String, String> fields = new HashMap<>();
    public final List<String> buys = new ArrayList<>();
    /** What the game shows after each buy. */
    public final List<String> gameResults = new ArrayList<>();
    /**
     * The URL plus page data last recorded for each view. A view is recorded again only when this
     * pair changes, so an unchanged page is not added to screens on every step.
     */
    private final Map<WebView, String> shown = new HashMap<>();
    /**
     * The content of each view's current page. It is removed as soon as a tap leaves that page, so
     * no second tap is tried on a page that is already being replaced.
     */
    private final Map<WebView, String> html = new HashMap<>();
    /**
     * Bodies that open has already read at the end of a redirect chain, keyed by the final URL.
     * showPages takes each one once instead of fetching it again.
     */
    private final Map<String, String> fetched = new HashMap<>();
    /** The page data each view showed when the player last opened a URL in it. */
    private final Map<WebView, ShadowWebView.LoadDataWithBaseURL> openedOver = new HashMap<>();

    /** Creates and shows MainActivity_ as a debug build, whose intent's string extras (extras) may set preferences. */
    public AppRun(Map<String, String> extras) {
        // Clears the exit marker of an earlier run so that exited() starts out false.
        System.clearProperty(WrapperTestRunner.APP_EXIT);
        Application app = RuntimeEnvironment.getApplication();
        // Marks the application debuggable before the activity is built, so the app starts as a
        // debug build.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent intent = new Intent(app, MainActivity_.class);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        controller = Robolectric.buildActivity(MainActivity_.class, intent);
        try {
            // An exit of the app can already happen during setup. It arrives as a
            // SecurityException, and checkExit lets only that one through.
            controller.setup();
        } catch (SecurityException exit) {
            checkExit(exit);
        }
    }

    public MainActivity_ activity() {
        return controller.get();
    }

    /** Whether the app has ended its process (System.exit). */
    public boolean exited() {
        return System.getProperty(WrapperTestRunner.APP_EXIT) != null;
    }

    /** Runs the app until the condition holds, it exits or the time is up; answers the condition. */
    public boolean runUntil(BooleanSupplier condition, long millis) throws Exception {
        // The condition is asked again after the loop, so the answer reflects the state after the
        // last step even when the loop stopped because of time or an exit.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && !exited() && System.currentTimeMillis() < end) {
            step();
        }
        return condition.getAsBoolean();
    }

    /** Runs until a shown screen's URL or text contains the given text. */
    public boolean waitForScreen(String text, long millis) throws Exception {
        return runUntil(() -> lastScreenContaining(text) != null, millis);
    }

    public String lastScreenContaining(String text) {
        // Searches from newest to oldest, so the most recent matching screen is returned.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).contains(text)) {
                return screens.get(i);
            }
        }
        return null;
    }

    /** Closes the activity as leaving the app does. */
    public void close() {
        try {
            controller.pause().stop().destroy();
        } catch (SecurityException exit) {
            checkExit(exit);
        }
    }

    private void step() throws Exception {
        // The sleep lets other threads run in real time while idleFor moves the main looper's
        // clock forward by the same 100 ms.
        Thread.sleep(100);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } catch (SecurityException exit) {
            checkExit(exit);
            // After an exit the rest of the step is skipped, because the app's activities are no
            // longer driven.
            return;
        }
        showPages(activity().webViews.values());
        Intent intent;
        // Takes every activity started since the last step, in the order they were started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(intent);
            // As Intent.toString, with the whole URL (a browser intent's link).
            print("[activity] Intent { " + intent.toShortString(false, true, true, false) + " }");
            // The game is recognised by its class name, and playGame is over before the next
            // started intent is looked at.
            if (intent.getComponent() != null && "standin.game.GameActivity".equals(intent.getComponent().getClassName())) {
                playGame(intent);
            }
            if (intent.getComponent() != null && StartBrowserActivity_.class.getName().equals(intent.getComponent().getClassName())) {
                // The push activity goes through setup and is torn down at once. The log records
                // only whether it finished itself during creation.
                ActivityController<StartBrowserActivity_> link = Robolectric.buildActivity(StartBrowserActivity_.class, intent).setup();
                print("[push] StartBrowserActivity_ " + (link.get().isFinishing() ? "finished" : "still running"));
                link.pause().stop().destroy();
            }
        }
    }

    /** Records the pages the views newly show, finishes their load, and taps the next link. */
    private void showPages(Collection<WebView> views) throws Exception {
        for (WebView view : views) {
            ShadowWebView shadow = shadowOf(view);
            String url = url(view);
            String content = data(view) != null ? data(view).data : null;
            // A view with no URL yet is skipped, and so is one whose URL and data match the last
            // record. For example, the same base URL with new data counts as a new page.
            if (url == null || (url + content).equals(shown.get(view))) {
                continue;
            }
            shown.put(view, url + content);
            // Only pages loaded by an http(s) URL without data are fetched. A body that open left
            // in fetched is used once and removed; otherwise StandIn makes a GET.
            if (content == null && url.startsWith("http")) {
                content = fetched.containsKey(url) ? fetched.remove(url) : StandIn.call("GET", url, null);
            }
            html.put(view, content);
            String page = content == null ? url : url + "\n" + text(content);
            screens.add(page);
            print("[screen] " + page);
            // A real WebView then tells its client the page is loaded, which makes it the shown page.
            if (shadow.getWebViewClient() != null) {
                // onPageFinished runs only after the page is recorded, so code that reacts to it
                // sees the screen already in screens.
                shadow.getWebViewClient().onPageFinished(view, url);
            }
        }
        for (WebView view : views) {
            // Only the head of taps is tried, and peek keeps it queued until some page contains
            // it. A second view in the same loop can then take the next tap.
            String target = taps.isEmpty() || html.get(view) == null ? null : target(url(view), html.get(view), taps.peek());
            if (target != null) {
                print("[tap] " + taps.poll());
                // The player waits for the next page before tapping again.
                html.remove(view);
                open(view, target);
            }
        }
    }

    private String url(WebView view) {
        // A page loaded from data reports its base URL; otherwise the view reports the last URL
        // passed to loadUrl.
        return data(view) != null ? data(view).baseUrl : shadowOf(view).getLastLoadedUrl();
    }

    /** The page data the view shows, or null once the player opened a URL in it after that data. */
    private ShadowWebView.LoadDataWithBaseURL data(WebView view) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        // The check is by identity: once open has stored the current data object in openedOver,
        // that object no longer counts, so url() falls back to the URL loaded after it.
        return data != null && data != openedOver.get(view) ? data : null;
    }

    /** Where tapping the page's link or GET form button named by tap leads, or null. */
    private String target(String base, String page, String tap) throws Exception {
        // Links are searched before forms, and the first link whose id or text names the tap wins,
        // as long as it has an href.
        Matcher link = Pattern.compile("(?s)<a\\b([^>]*)>(.*?)</a>").matcher(page);
        while (link.find()) {
            if (names(link.group(1), link.group(2), tap) && attribute(link.group(1), "href") != null) {
                return resolve(base, attribute(link.group(1), "href"));
            }
        }
        Matcher form = Pattern.compile("(?s)<form\\b([^>]*)>(.*?)</form>").matcher(page);
        while (form.find()) {
            Matcher button = Pattern.compile("(?s)<button\\b([^>]*)>(.*?)</button>").matcher(form.group(2));
            while (button.find()) {
                if (names(button.group(1), button.group(2), tap)) {
                    StringBuilder query = new StringBuilder();
                    Matcher input = Pattern.compile("<input\\b([^>]*)>").matcher(form.group(2));
                    while (input.find()) {
                        String name = attribute(input.group(1), "name");
                        if (name != null) {
                            String value = attribute(input.group(1), "value");
                            // Every input that has a name is sent. The player's fields value comes
                            // first, then the input's value attribute, then an empty string. For
                            // example, fields msisdn=33600000001 sends msisdn=33600000001.
                            append(query, name, fields.getOrDefault(name, value == null ? "" : value));
                        }
                    }
                    if (attribute(button.group(1), "name") != null) {
                        append(query, attribute(button.group(1), "name"), String.valueOf(attribute(button.group(1), "value")));
                    }
                    // The form is always turned into a query on its resolved action URL. For
                    // example, action "/s/wrapper/login" on a page under PORTAL gives
                    // PORTAL/s/wrapper/login?msisdn=....
                    return resolve(base, attribute(form.group(1), "action")) + "?" + query;
                }
            }
        }
        return null;
    }

    private static boolean names(String attributes, String content, String tap) {
        // A tap names an element when it equals the element's id exactly, or when it appears
        // anywhere in the element's visible text.
        return tap.equals(attribute(attributes, "id")) || text(content).contains(tap);
    }

    private static String attribute(String attributes, String name) {
        Matcher value = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
        // Only double-quoted attributes are found. &amp; is decoded so that query strings written
        // in an href keep their separators.
        return value.find() ? value.group(1).replace("&amp;", "&") : null;
    }

    private static void append(StringBuilder query, String name, String value) throws Exception {
        // Pairs are joined with & and both name and value are URL-encoded as UTF-8. For example,
        // name "a b" becomes "a+b".
        query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String resolve(String base, String href) {
        // Any href that contains a colon is treated as absolute and returned as it is, which also
        // covers non-http schemes. A null href or base is passed through unchanged.
        return href == null || href.contains(":") || base == null ? href : URI.create(base).resolve(href).toString();
    }

    /**
     * The web view goes to url as a real one does: the client may take over the URL and each
     * redirect the server answers; else the page is shown.
     */
    private void open(WebView view, String url) throws Exception {
        // The first pass handles the tapped URL (isRedirect false, hasGesture true). Each later
        // pass handles a server redirect.
        for (boolean redirect = false; ; redirect = true) {
            if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, redirect))) {
                return;
            }
            if (!url.startsWith("http")) {
                // Storing the current data before loadUrl makes data() ignore it from now on, so
                // url() reports the newly loaded URL.
                openedOver.put(view, shadowOf(view).getLastLoadDataWithBaseURL());
                view.loadUrl(url);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand so that every hop can be offered to the client's
            // shouldOverrideUrlLoading.
            connection.setInstanceFollowRedirects(false);
            // Any answer that is not 3xx ends the chain. Its body is kept in fetched so that
            // showPages does not request it a second time.
            if (connection.getResponseCode() / 100 != 3) {
                fetched.put(url, StandIn.read(connection));
                openedOver.put(view, shadowOf(view).getLastLoadDataWithBaseURL());
                view.loadUrl(url);
                return;
            }
            // A relative Location header is resolved against the URL that answered with it.
            url = resolve(url, connection.getHeaderField("Location"));
        }
    }

    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return redirect;
            }

            public boolean hasGesture() {
                // Only the tapped URL counts as a user gesture; redirects do not.
                return !redirect;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * The player leaves the wrapper for the game, buys what buys names (the game starts the
     * wrapper's purchase screen, whose result goes back to the game), plays, and comes back.
     */
    @SuppressWarnings("unchecked")
    private void playGame(Intent intent) throws Exception {
        // The wrapper activity is paused and stopped while the game is in front, as when the user
        // switches apps.
        controller.pause().stop();
        // The game class is loaded by the name in the intent's component.
        Class<? extends Activity> game = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> played = Robolectric.buildActivity(game, intent).setup();
        // All buys are made right after the game is set up, before the game loop runs.
        for (String sku : buys) {
            ((GameActivity) played.get()).buy(sku);
        }
        ActivityController<BillingActivity> billing = null;
        Intent buy = null;
        long end = System.currentTimeMillis() + gameSeconds * 1000;
        boolean back = false;
        // Once the game time is up, the player leaves an open purchase screen with the back key.
        while (System.currentTimeMillis() < end || (billing != null && System.currentTimeMillis() < end + 10000)) {
            if (billing != null && !back && System.currentTimeMillis() >= end) {
                back = true;
                print("[back]");
                billing.get().onBackPressed();
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                started.add(next);
                print("[activity] " + next);
            }
            // A started BillingActivity is built here. On a later step, once it is finishing, its
            // result goes back to the game for the buy intent. Until then, its web view is driven
            // like the wrapper's views.
            if (next != null && next.getComponent() != null && BillingActivity.class.getName().equals(next.getComponent().getClassName())) {
                buy = next;
                billing = Robolectric.buildActivity(BillingActivity.class, next).setup();
            } else if (billing != null && billing.get().isFinishing()) {
                shadowOf(played.get()).receiveResult(buy, shadowOf(billing.get()).getResultCode(), shadowOf(billing.get()).getResultIntent());
                billing.pause().stop().destroy();
                billing = null;
                // The game's content view is read as a TextView. Its text after each result is
                // what gameResults collects.
                gameResults.add(String.valueOf(((TextView) content(played.get())).getText()));
                print("[game] " + gameResults.get(gameResults.size() - 1));
            } else if (billing != null && content(billing.get()) instanceof WebView) {
                showPages(Collections.singletonList((WebView) content(billing.get())));
            }
        }
        played.pause().stop().destroy();
        print("[game] player is back in the wrapper");
        // The wrapper comes back through restart, start and resume, as when the user returns from
        // another app.
        controller.restart().start().resume();
    }

    /** The view an activity shows (its content view), or null. */
    public static Object content(Activity activity) {
        // The first child of the android.R.id.content frame, which is the view passed to
        // setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A new start comes after the app's process has ended: the user opens the app again a few
     * seconds later, and the statics of the ended process start from their first values.
     */
    public static void restartProcess() throws Exception {
        // Waits in both real time and looper time, so delayed work of the ended process can still
        // run out.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Only WrapperActivity's static resumed is reset, through reflection, to true.
        Field resumed = WrapperActivity.class.getDeclaredField("resumed");
        resumed.setAccessible(true);
        resumed.set(null, true);
    }

    private void print(String line) {
        if (echo) {
            System.out.println(line);
        }
    }

    private static void checkExit(SecurityException exit) {
        // Any other SecurityException is thrown again. So is one without a message, because
        // String.valueOf turns it into "null".
        if (!String.valueOf(exit.getMessage()).startsWith(WrapperTestRunner.APP_EXIT)) {
            throw exit;
        }
    }

    private static String text(String html) {
        // Scripts are removed first, then every tag becomes a space and runs of whitespace shrink
        // to one. For example, "<p>Log <b>in</b></p>" gives "Log in".
        return html == null ? "" : html.replaceAll("(?s)<script.*?</script>", " ")
                .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }
}
