/*
 * Keeps process-wide static state and a lifecycle tracker registered in onCreate. The tracker
 * keeps a list of created activities for finishActivities, remembers the last resumed activity and
 * counts started wrapper activities. A wrapper resume with no open session stamps
 * wrapperScreenSessionStart and sends the start event. The stop that takes the count to zero sends
 * the end event and clears the stamp. Lifecycle callbacks come on the main thread, so the counter
 * and session fields are not locked.
 */
package com.mileren.wrapper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.mileren.wrapper.util.Utils;

import java.util.ArrayList;

/**
 * The application: holds the app-wide state (context, overrides given at start, the running
 * processes) and follows the activities, so the wrapper can finish them and report when the
 * wrapper's screens are shown and left (WrapperStart / WrapperEnd).
 */
public class MainApplication extends Application {

    /**
     * Set in onCreate, which runs before any activity is created; it is null only before that.
     */
    public static Context context;

    // Start options read from the launch intent (WrapperActivity.onCreate) or set by debug actions.
    public static boolean HIDE_COMPANION = false;
    public static boolean ZERO_COMPANION = false;
    public static String OVERRIDE_OPERATOR = null;
    public static String OVERRIDE_NETWORK_CONNECTED = null;
    public static String OVERRIDE_USER_STATUS = null;

    public static boolean exitIfNotRestarted = false;
    // True until the game has been shown once in this run.
    public static boolean isBeforeGame = true;
    public static boolean isGameRunning = false;

    public static Process builtinProcess = null;
    public static Process mainProcess = null;

    public static long gameScreenSessionStart = 0;
    /**
     * 0 means no wrapper screen is on; otherwise it is the session start in epoch milliseconds,
     * which EventPayload.addSessionInfo reports.
     */
    public static long wrapperScreenSessionStart = 0;

    /**
     * Guarded by its own monitor; readers work on a copy taken through liveActivities.
     */
    private static final ArrayList<Activity> activities = new ArrayList<Activity>();
    private static Activity lastResumedActivity = null;
    private static boolean lifecycleEventsEnabled = true;
    private static String lifecycleLastReason = null;
    /**
     * Wrapper activities started minus those stopped. For example: A starts (1), B starts (2), A
     * stops (1, no end event), B stops (0, WrapperEnd).
     */
    private static int startedWrapperActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        registerActivityLifecycleCallbacks(new LifecycleTracker());
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getLastResumedActivity() {
        return lastResumedActivity;
    }

    /**
     * Finishes the activities of the app that are alive: all of them, or with onlyGame only those
     * that are not wrapper activities.
     */
    public static void finishActivities(boolean onlyGame) {
        for (Activity activity : liveActivities()) {
            // With onlyGame, wrapper activities are left open.
            if (onlyGame && Utils.isWrapperActivity(activity)) {
                continue;
            }
            // Skips activities already closing, so finish is not called on them twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes the game's activities (those that are not wrapper activities).
     */
    public static void finishAllGameActivities() {
        finishActivities(true);
    }

    /**
     * Turns the WrapperStart / WrapperEnd events sent on activity changes on or off (Close sends
     * its own end event).
     */
    public static void setLifecycleEventsEnabled(boolean enabled) {
        lifecycleEventsEnabled = enabled;
    }

    /**
     * Why the wrapper is being left ("backkey"); sent with the next WrapperEnd instead of the
     * screen name.
     */
    public static void setLifecycleLastReason(String reason) {
        lifecycleLastReason = reason;
    }

    private static ArrayList<Activity> liveActivities() {
        // Iterating a copy keeps the lock short and lets the destroy callback remove entries
        // meanwhile.
        synchronized (activities) {
            return new ArrayList<Activity>(activities);
        }
    }

    private static class LifecycleTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (activities) {
                // Added on create and removed only on destroy, so finishing activities stay listed
                // until they are destroyed.
                activities.add(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (Utils.isWrapperActivity(activity)) {
                startedWrapperActivities++;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            lastResumedActivity = activity;
            // Any resume of a non-wrapper activity marks the game as shown; nothing here sets
            // isBeforeGame back to true.
            if (!Utils.isWrapperActivity(activity)) {
                isBeforeGame = false;
                return;
            }
            // Only the first wrapper resume of a session stamps it, so moving between wrapper
            // screens sends no new start event.
            if (wrapperScreenSessionStart == 0) {
                // The wrapper's screens are shown again (first start, or back from the game).
                wrapperScreenSessionStart = System.currentTimeMillis();
                if (lifecycleEventsEnabled) {
                    // When events are disabled the stamp is still set, so the session still ends
                    // at the last stop, and whether the end event is sent depends on the flag at
                    // that moment.
                    WrapperEvents.getInstance().sendWrapperStart(activity.getIntent());
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!Utils.isWrapperActivity(activity)) {
                return;
            }
            // Only wrapper stops are counted, matching onActivityStarted.
            startedWrapperActivities--;
            if (startedWrapperActivities <= 0 && wrapperScreenSessionStart != 0) {
                // No wrapper screen is visible any more.
                startedWrapperActivities = 0;
                if (lifecycleEventsEnabled) {
                    WrapperEvents.getInstance().sendWrapperEnd(lifecycleLastReason);
                }
                // Runs on a daemon thread, so this callback returns at once whatever
                // startHeartbeat does, and the thread never keeps the process alive.
                if (isGameRunning) {
                    // The player is in the game: heartbeats until the wrapper's WrapperStart stops them.
                    Thread heartbeat = new Thread(() -> WrapperEvents.getInstance().startHeartbeat(), "game-heartbeat");
                    heartbeat.setDaemon(true);
                    heartbeat.start();
                }
                // The reason applies to one end event only.
                lifecycleLastReason = null;
                wrapperScreenSessionStart = 0;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                activities.remove(activity);
            }
            // A destroyed activity is no longer returned by getLastResumedActivity.
            if (lastResumedActivity == activity) {
                lastResumedActivity = null;
            }
        }
    }
}
