/*
 * Keeps named groups of contexts for a tracker; Tracker.track reads the flattened list on every
 * event, and all access locks the Subject.
 */
package com.mileren.wrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The tracker's subject: named groups of contexts added to every event it tracks. */
public class SubjectTypes {

    public static class Subject {
        /**
         * LinkedHashMap keeps names in first-insertion order; replacing a group under an existing
         * name keeps its position.
         */
        private final LinkedHashMap<String, ContextTypes.Contexts> contexts = new LinkedHashMap<>();

        /** Adds the group under the name, replacing a group of the same name. */
        public synchronized void addContext(String name, ContextTypes.Contexts group) {
            contexts.put(name, group);
        }

        public synchronized void remove(String name) {
            contexts.remove(name);
        }

        /**
         * Builds a fresh list in name order, so callers iterate it without holding the lock; an
         * empty subject yields an empty list.
         */
        synchronized List<JsonTypes.SelfDescribingJson> getAllContexts() {
            List<JsonTypes.SelfDescribingJson> all = new ArrayList<>();
            for (ContextTypes.Contexts group : contexts.values()) {
                all.addAll(group.getContexts());
            }
            return all;
        }
    }
}
