/*
 * Keeps a schema string and an insertion-ordered data map that callers fill through getData;
 * toLibrary converts both to the Snowplow tracker's own payload type.
 */
package com.mileren.wrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/** Self-describing JSON (an iglu schema and its data) as the app builds it. */
public class JsonTypes {

    public static class SelfDescribingJson {
        private final String schema;
        private final Map<String, Object> data = new LinkedHashMap<>();

        public SelfDescribingJson(String schema) {
            this.schema = schema;
        }

        public SelfDescribingJson(String schema, Map<String, ?> data) {
            this.schema = schema;
            if (data != null) {
                // The entries are copied, so the caller's map stays separate from this one; a null
                // map leaves the data empty.
                this.data.putAll(data);
            }
        }

        public Map<String, Object> getData() {
            return data;
        }

        /** The served library's form of this JSON. */
        com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson toLibrary() {
            // Passes a fresh copy of the map, so later changes to this object don't alter a
            // payload already converted.
            return new com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson(schema, new LinkedHashMap<>(data));
        }
    }
}
