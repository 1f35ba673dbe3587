package com.mileren.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;



import com.mileren.wrapper.preference.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the app in its host as a user would: MainActivity_ under Robolectric, with the intent
 * extras given as system properties (-Dvm-operator=20801, -Dvm-network-connected=WIFI,
 * -Dvm-pref-KEY=VALUE). It lets the app run for -Dlaunch.seconds (default 10), as many times as
 * -Dlaunch.starts (default 1), and prints each screen it opens, each activity it starts and the
 * preferences at the end. A started game (the stand-in) is played for -Dlaunch.game-seconds.
 * Run with: mvn test -Dtest=Launch -Dvm-operator=20810
 */
@RunWith(WrapperTestRunner.class)
public class Launch {

    private final Map<WebView, String> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        int starts = Integer.getInteger("launch.starts", 1);
        for (int start = 1; start <= starts; start++) {
            if (start > 1) {
                restartProcess();
            }
            System.out.println("=== start " + start);
            runOnce(Long.getLong("launch.seconds", 10));
        }
        printPreferences();
    }

    private void runOnce(long seconds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainActivity_.class);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("vm-")) {
                intent.putExtra(name, System.getProperty(name));
            }
        }
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, intent);
        try {
            controller.setup();
            long end = System.currentTimeMillis() + seconds * 1000;
            System.clearProperty(WrapperTestRunner.APP_EXIT);
            while (System.currentTimeMillis() < end && System.getProperty(WrapperTestRunner.APP_EXIT) == null) {
                step(controller);
            }
            if (System.getProperty(WrapperTestRunner.APP_EXIT) != null) {
                System.out.println("[app] exited");
                return;
            }
            System.out.println("[app] " + (controller.get().isFinishing() ? "finished" : "still running"));
            controller.pause().stop().destroy();
        } catch (SecurityException exit) {
            // The app ended its process while it was being closed.
            if (!String.valueOf(exit.getMessage()).startsWith(WrapperTestRunner.APP_EXIT)) {
                throw exit;
            }
            System.out.println("[app] " + exit.getMessage());
        }
        shown.clear();
    }

    /** Lets the app run for 100 ms of real and host time, then reports what it showed. */
    private void step(ActivityController<MainActivity_> controller) throws Exception {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MainActivity_ activity = controller.get();
        for (WebView view : activity.webViews.values()) {
            ShadowWebView shadow = shadowOf(view);
            String page = shadow.getLastLoadDataWithBaseURL() != null
                    ? shadow.getLastLoadDataWithBaseURL().baseUrl + "\n" + text(shadow.getLastLoadDataWithBaseURL().data)
                    : shadow.getLastLoadedUrl();
            if (page != null && !page.equals(shown.get(view))) {
                shown.put(view, page);
                System.out.println("[screen] " + page);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("[activity] " + started);
            if (started.getComponent() != null && "standin.game.GameActivity".equals(started.getComponent().getClassName())) {
                playGame(controller, started);
            }
        }
    }

    /** The player leaves the wrapper for the game, plays, and comes back. */
    @SuppressWarnings("unchecked")
    private void playGame(ActivityController<MainActivity_> wrapper, Intent intent) throws Exception {
        wrapper.pause().stop();
        Class<? extends Activity> game = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(game, intent).setup();
        long end = System.currentTimeMillis() + Long.getLong("launch.game-seconds", 2) * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        controller.pause().stop().destroy();
        System.out.println("[game] player is back in the wrapper");
        wrapper.restart().start().resume();
    }

    /**
     * A new start comes after the app's process has ended: the user opens the app again a few
     * seconds later, and the statics of the ended process start from their first values.
     */
    private void restartProcess() throws Exception {
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        java.lang.reflect.Field resumed = WrapperActivity.class.getDeclaredField("resumed");
        resumed.setAccessible(true);
        resumed.set(null, true);
    }

    private void printPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[preferences]");
        for (String store : new String[]{PreferenceStore.NAME, "WRPPROC"}) {
            Map<String, ?> entries = new TreeMap<>(app.getSharedPreferences(store, 0).getAll());
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                if (!entry.getKey().endsWith("_lastModification")) {
                    System.out.println(store + ": " + entry.getKey() + " = " + entry.getValue());
                }
            }
        }
    }

    private static String text(String html) {
        return html == null ? "" : html.replaceAll("(?s)<script.*?</script>", " ")
                .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }
}
