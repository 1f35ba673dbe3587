/*
 * Wraps a list of contexts in a private copy made at construction, so later changes to the
 * caller's list are not seen; a null list becomes an empty list.
 */
package com.mileren.wrapper;

import java.util.ArrayList;
import java.util.List;

/** Contexts (self-describing JSONs) attached to every tracked event. */
public class ContextTypes {

    public static class Contexts {
        private final List<JsonTypes.SelfDescribingJson> contexts;

        public Contexts(List<JsonTypes.SelfDescribingJson> contexts) {
            this.contexts = contexts == null ? new ArrayList<>() : new ArrayList<>(contexts);
        }

        public List<JsonTypes.SelfDescribingJson> getContexts() {
            return contexts;
        }
    }
}
