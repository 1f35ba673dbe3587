/*
 * Holds event data as plain objects: StructuredEvent keeps an action, a numeric value and
 * contexts, and SelfDescribingEvent wraps one self-describing JSON. Both implement the empty Event
 * interface, so a single tracking call can accept either.
 */
package com.mileren.wrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Snowplow events as the app builds them. TrackerTypes.Tracker turns them into the served
 * snowplow-java-tracker's Structured / SelfDescribing events when they are tracked.
 */
public class EventTypes {

    /** Anything SnowPlowManager can track. */
    public interface Event {
    }

    /** A structured event: its name is the action, with a value and extra contexts. */
    public static class StructuredEvent implements Event {
        private final String action;
        private final double value;
        private final List<?> contexts;

        public StructuredEvent(String action, double value, List<?> contexts) {
            this.action = action;
            this.value = value;
            // Null becomes a new empty list; a non-null list is kept as given, so the caller's
            // later changes show through getContexts.
            this.contexts = contexts == null ? new ArrayList<>() : contexts;
        }

        public String getAction() {
            return action;
        }

        public double getValue() {
            return value;
        }

        public List<?> getContexts() {
            return contexts;
        }
    }

    /** A self-describing event; subclasses may build their data when tracked by overriding getEventData. */
    public static class SelfDescribingEvent implements Event {
        private final JsonTypes.SelfDescribingJson eventData;

        public SelfDescribingEvent(JsonTypes.SelfDescribingJson eventData) {
            // Stored by reference; its data map stays mutable through getData.
            this.eventData = eventData;
        }

        public JsonTypes.SelfDescribingJson getEventData() {
            return eventData;
        }
    }
}
