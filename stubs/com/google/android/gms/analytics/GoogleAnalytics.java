// Stand-in for Google Analytics (not served to this build): hands out trackers that record nothing
// the app reads back.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setAppOptOut(boolean optOut) {}
    /**
     * Ignores the config resource the real tracker is built from.
     */
    public Tracker newTracker(int configResId) { return new Tracker(); }
    public void reportActivityStart(Activity activity) {}
    public void reportActivityStop(Activity activity) {}
}
