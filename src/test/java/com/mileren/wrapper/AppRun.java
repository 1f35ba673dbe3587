package com.mileren.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * One start of the app in its host, as the launcher and the tests drive it: MainActivity_ with
 * intent extras, run in steps of 100 ms of real and host time. It records each screen the app
 * shows (URL, then the page's text), finishing its load as a real WebView would, and each
 * activity it starts; a started stand-in game is played
 * for gameSeconds and left, so the player comes back to the wrapper.
 */
public class AppRun {

    public final ActivityController<MainActivity_> controller;
    public final List<String> screens = new ArrayList<>();
    public final List<Intent> started = new ArrayList<>();
    public long gameSeconds = 2;
    public boolean echo = false;
    private final Map<WebView, String> shown = new HashMap<>();

    /** Creates and shows MainActivity_; extras are the intent's string extras. */
    public AppRun(Map<String, String> extras) {
        System.clearProperty(WrapperTestRunner.APP_EXIT);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainActivity_.class);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        controller = Robolectric.buildActivity(MainActivity_.class, intent);
        try {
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
        Thread.sleep(100);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } catch (SecurityException exit) {
            checkExit(exit);
            return;
        }
        for (WebView view : activity().webViews.values()) {
            ShadowWebView shadow = shadowOf(view);
            String page = shadow.getLastLoadDataWithBaseURL() != null
                    ? shadow.getLastLoadDataWithBaseURL().baseUrl + "\n" + text(shadow.getLastLoadDataWithBaseURL().data)
                    : shadow.getLastLoadedUrl();
            if (page != null && !page.equals(shown.get(view))) {
                shown.put(view, page);
                screens.add(page);
                print("[screen] " + page);
                // Robolectric's WebView loads nothing; a real one then tells its client the page
                // is loaded, which makes it the shown page.
                if (shadow.getWebViewClient() != null) {
                    shadow.getWebViewClient().onPageFinished(view, page.split("\n")[0]);
                }
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(intent);
            print("[activity] " + intent);
            if (intent.getComponent() != null && "standin.game.GameActivity".equals(intent.getComponent().getClassName())) {
                playGame(intent);
            }
        }
    }

    /** The player leaves the wrapper for the game, plays, and comes back. */
    @SuppressWarnings("unchecked")
    private void playGame(Intent intent) throws Exception {
        controller.pause().stop();
        Class<? extends Activity> game = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> played = Robolectric.buildActivity(game, intent).setup();
        long end = System.currentTimeMillis() + gameSeconds * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        played.pause().stop().destroy();
        print("[game] player is back in the wrapper");
        controller.restart().start().resume();
    }

    /**
     * A new start comes after the app's process has ended: the user opens the app again a few
     * seconds later, and the statics of the ended process start from their first values.
     */
    public static void restartProcess() throws Exception {
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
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
        if (!String.valueOf(exit.getMessage()).startsWith(WrapperTestRunner.APP_EXIT)) {
            throw exit;
        }
    }

    private static String text(String html) {
        return html == null ? "" : html.replaceAll("(?s)<script.*?</script>", " ")
                .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }
}
