/*
 * Drives the app by hand from system properties and prints what it does instead of asserting. The
 * single test copies every vm- property into the start extras and writes the chosen debug flags
 * before the first start. It then starts the app the requested number of times, restarting the
 * process state between starts. Taps, form fields, purchases and pushes are handed to each AppRun.
 * Each run lasts the given time, and the preference stores are printed once at the end.
 */
package com.mileren.wrapper;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mileren.newton.Newton;
import com.mileren.sharedatalib.debug.DebugModeManager;
import com.mileren.wrapper.preference.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the app in its host as a user would: MainActivity_ under Robolectric, with the intent
 * extras given as system properties (-Dvm-operator=20801, -Dvm-network-connected=WIFI,
 * -Dvm-pref-KEY=VALUE) and the debug tool's flags (-Ddebug.debugEnabled=true,
 * -Ddebug.debugAvoidMainProcess=true, -Ddebug.snowplowQa=true). It lets the app run for -Dlaunch.seconds (default 10), as many times as
 * -Dlaunch.starts (default 1), and prints each screen it opens, each activity it starts and the
 * preferences at the end. A started game (the stand-in) is played for -Dlaunch.game-seconds.
 * The player taps the links or buttons named in -Dlaunch.taps (comma-separated, in order: a text
 * or id on the shown page), typing -Dlaunch.field.NAME=VALUE into a form, and buys the SKUs named
 * in -Dlaunch.buy in the game, leaving a purchase screen with the back key once the game time is up.
 * Once the app has started, the push SDK starts StartBrowserActivity_ for a link push given as
 * -Dlaunch.push-url (with -Dlaunch.push-campaign, -Dlaunch.push-notification), and -Dlaunch.push=1
 * has the Newton stand-in deliver a plain push to the app's callback.
 * Run with: mvn test -Dtest=Launch -Dvm-operator=20810
 */
@RunWith(WrapperTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Map<String, String> extras = new HashMap<>();
        // Names are copied with their prefix, so -Dvm-network-connected=WIFI becomes the extra
        // "vm-network-connected" with the value "WIFI".
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("vm-")) {
                extras.put(name, System.getProperty(name));
            }
        }
        // The maker's debug tool keeps its flags in the debug stand-in's store.
        SharedPreferences debug = RuntimeEnvironment.getApplication().getSharedPreferences(DebugModeManager.STORE, 0);
        for (String flag : new String[]{"debugEnabled", "debugAvoidMainProcess", "snowplowQa"}) {
            // Only flags given on the command line are written. Boolean.getBoolean is true only
            // for the text "true", ignoring case, so any other value stores false.
            if (System.getProperty("debug." + flag) != null) {
                // commit() writes synchronously, so the flags are stored before the app first
                // reads them.
                debug.edit().putBoolean(flag, Boolean.getBoolean("debug." + flag)).commit();
            }
        }
        // Defaults to 1. A value of 0 or less starts nothing, and only the preferences are
        // printed.
        int starts = Integer.getInteger("launch.starts", 1);
        for (int start = 1; start <= starts; start++) {
            if (start > 1) {
                // Later starts reset the process state but keep the stores, so preferences from
                // one start carry over to the next.
                AppRun.restartProcess();
            }
            System.out.println("=== start " + start);
            AppRun run = new AppRun(extras);
            // Makes the run print its screens and started activities as they happen.
            run.echo = true;
            // In seconds, defaulting to 2.
            run.gameSeconds = Long.getLong("launch.game-seconds", 2);
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("launch.field.")) {
                    // -Dlaunch.field.email=x becomes the field "email" with the value "x".
                    run.fields.put(name.substring("launch.field.".length()), System.getProperty(name));
                }
            }
            run.taps.addAll(list("launch.taps"));
            run.buys.addAll(list("launch.buy"));
            if (System.getProperty("launch.push-url") != null) {
                Application app = RuntimeEnvironment.getApplication();
                // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK. Unset
                // campaign or notification properties become null extras.
                app.startActivity(new Intent(app, StartBrowserActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(WrapperUtils.PreferenceSaver.EXTRA_URL, System.getProperty("launch.push-url"))
                        .putExtra(WrapperUtils.PreferenceSaver.EXTRA_CAMPAIGN, System.getProperty("launch.push-campaign"))
                        .putExtra(WrapperUtils.PreferenceSaver.EXTRA_NOTIFICATION, System.getProperty("launch.push-notification")));
            }
            if ("1".equals(System.getProperty("launch.push"))) {
                // Requires Newton to be set up, which the start above has done.
                Newton.getSharedInstance().getPushManager().deliverPush();
            }
            // The condition is never true, so the run always lasts the full time: 10 s by default,
            // or 10000 ms.
            run.runUntil(() -> false, Long.getLong("launch.seconds", 10) * 1000);
            // An exited run is not closed again. Otherwise the run is closed before the next
            // start.
            if (run.exited()) {
                System.out.println("[app] exited");
            } else {
                System.out.println("[app] " + (run.activity().isFinishing() ? "finished" : "still running"));
                run.close();
            }
        }
        printPreferences();
    }

    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        // Splits on commas without trimming, so "Login, OK" keeps the space in " OK". An unset or
        // empty property gives no entries.
        return value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(","));
    }

    private void printPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[preferences]");
        // The wrapper's preference store and the "WRPPROC" store.
        for (String store : new String[]{PreferenceStore.NAME, "WRPPROC"}) {
            // A TreeMap prints the keys in sorted order.
            Map<String, ?> entries = new TreeMap<>(app.getSharedPreferences(store, 0).getAll());
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                // Leaves out the modification stamps stored beside each value.
                if (!entry.getKey().endsWith("_lastModification")) {
                    System.out.println(store + ": " + entry.getKey() + " = " + entry.getValue());
                }
            }
        }
    }
}
