// Stand-in for Google Analytics' Tracker (not served to this build): sends nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /**
     * Drops the hit, which the real tracker sends to Analytics.
     */
    public void send(Map<String, String> params) {}
}
