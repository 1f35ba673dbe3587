/*
 * Wraps a library tracker and its batch emitter. track turns the app's event types into library
 * events, adding the subject's contexts; flush sends what the emitter holds; and close ends the
 * library tracker when TrackerManager replaces it.
 */
package com.mileren.wrapper;

import android.util.Log;

import com.snowplowanalytics.snowplow.tracker.emitter.BatchEmitter;
import com.snowplowanalytics.snowplow.tracker.events.SelfDescribing;
import com.snowplowanalytics.snowplow.tracker.events.Structured;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.ArrayList;
import java.util.List;

/** The app's tracker, over the served snowplow-java-tracker. */
public class TrackerTypes {

    public static class Tracker {
        private static final String TAG = "SnowPlowTracker";

        private final com.snowplowanalytics.snowplow.tracker.Tracker tracker;
        private final BatchEmitter emitter;
        /**
         * Each Tracker owns its own Subject, so contexts added to it do not carry over to a
         * tracker built by a later initialize.
         */
        private final SubjectTypes.Subject subject = new SubjectTypes.Subject();

        Tracker(com.snowplowanalytics.snowplow.tracker.Tracker tracker, BatchEmitter emitter) {
            this.tracker = tracker;
            this.emitter = emitter;
        }

        public SubjectTypes.Subject getSubject() {
            return subject;
        }

        /** Converts the event to the library's form and hands it to the emitter; errors are logged, not thrown. */
        public void track(EventTypes.Event event) {
            try {
                // Subject contexts come first, then the event's own; the list is rebuilt on every
                // call, so a subject change affects only later events.
                List<SelfDescribingJson> contexts = new ArrayList<>();
                for (JsonTypes.SelfDescribingJson json : subject.getAllContexts()) {
                    contexts.add(json.toLibrary());
                }
                if (event instanceof EventTypes.StructuredEvent) {
                    EventTypes.StructuredEvent structured = (EventTypes.StructuredEvent) event;
                    // Only SelfDescribingJson entries among the event's contexts are kept; other
                    // objects are skipped without a log.
                    for (Object context : structured.getContexts()) {
                        if (context instanceof JsonTypes.SelfDescribingJson) {
                            contexts.add(((JsonTypes.SelfDescribingJson) context).toLibrary());
                        }
                    }
                    // Every structured event gets the fixed category "wrapper"; action and value
                    // come from the event.
                    tracker.track(Structured.builder()
                            .category("wrapper")
                            .action(structured.getAction())
                            .value(structured.getValue())
                            .customContext(contexts)
                            .build());
                } else if (event instanceof EventTypes.SelfDescribingEvent) {
                    JsonTypes.SelfDescribingJson data = ((EventTypes.SelfDescribingEvent) event).getEventData();
                    // Self-describing events carry only the subject's contexts.
                    tracker.track(SelfDescribing.builder()
                            .eventData(data.toLibrary())
                            .customContext(contexts)
                            .build());
                } else {
                    // Any other type, or a null event, is logged by class name and dropped.
                    Log.w(TAG, "event type not tracked: " + (event == null ? null : event.getClass().getName()));
                }
            } catch (Exception e) {
                // Conversion and library errors are caught alike, so track never throws to its
                // caller.
                Log.w(TAG, "track failed", e);
            }
        }

        /** Sends the events the emitter holds. */
        public void flush() {
            emitter.flushBuffer();
        }

        /**
         * Package-private; TrackerManager calls it on the tracker being replaced.
         */
        void close() {
            tracker.close();
        }
    }
}
