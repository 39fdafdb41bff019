// Stand-in for Google Analytics' HitBuilders (not served to this build): builds the event's fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();
        /**
         * Plain keys here; the real builder uses protocol keys such as &ec.
         */
        public EventBuilder setCategory(String category) { fields.put("category", category); return this; }
        public EventBuilder setAction(String action) { fields.put("action", action); return this; }
        public EventBuilder setLabel(String label) { fields.put("label", label); return this; }
        public EventBuilder setValue(long value) { fields.put("value", Long.toString(value)); return this; }
        public Map<String, String> build() { return new HashMap<String, String>(fields); }
    }
}
