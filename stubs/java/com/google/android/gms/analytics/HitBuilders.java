/*
 * Stand-in for the Google Analytics hit builders (com.google.android.gms.analytics.HitBuilders),
 * whose library (play-services-analytics-impl) no registry here serves. Written from the app's
 * calls (util/Analytics): each builder collects its fields in a map, which Tracker.send drops.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {

        protected final Map<String, String> fields = new HashMap<>();

        protected HitBuilder(String hitType) {
            fields.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            if (value != null) {
                fields.put(name, value);
            } else {
                fields.remove(name);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }
}
