// Stand-in for the io.dvtech white-label Snowplow helper: flushes the app's tracker on a timer and
// tracks the resumed activity as a Snowplow screen view.
package io.dvtech.whitelabel.snowplow;

import android.app.Activity;
import android.content.Context;

import com.mileren.wrapper.EventTypes;
import com.mileren.wrapper.JsonTypes;
import com.mileren.wrapper.SnowPlowManager;
import com.mileren.wrapper.TrackerTypes;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SnowPlowHeler {
    private static final String SCREEN_VIEW_SCHEMA = "iglu:com.snowplowanalytics.mobile/screen_view/jsonschema/1-0-0";

    private ScheduledExecutorService timer;

    /** Flushes every given number of seconds. */
    public synchronized void start(long seconds) {
        if (timer != null) {
            timer.shutdownNow();
        }
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "snowplow-flush");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(this::flush, seconds, seconds, TimeUnit.SECONDS);
    }

    public void flush() {
        TrackerTypes.Tracker tracker = SnowPlowManager.tracker;
        if (tracker != null) {
            try {
                tracker.flush();
            } catch (Exception ignored) {
            }
        }
    }

    public void trackActivity(Context context, Activity activity) {
        TrackerTypes.Tracker tracker = SnowPlowManager.tracker;
        if (tracker == null || activity == null) {
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("name", activity.getClass().getSimpleName());
        data.put("id", UUID.randomUUID().toString());
        data.put("type", activity.getClass().getName());
        tracker.track(new EventTypes.SelfDescribingEvent(new JsonTypes.SelfDescribingJson(SCREEN_VIEW_SCHEMA, data)));
    }
}
