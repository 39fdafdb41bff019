package com.brirato.niceeyesfree;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brirato.vyslib.DeviceConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class NiceEyesApp extends Application {

    public enum TrackerId { APP_TRACKER, GLOBAL_TRACKER, }

    /**
     * One entry per TrackerId, created on first request and reused after that.
     */
    HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
    }

    /**
     * Falls back to 36 if the package lookup throws, giving "neprefs36". The name changes with
     * every version code, so values stored under an earlier version's name are not read.
     */
    public static String getVersionedPrefsName(Context c) {
        int versionCode = 36;
        try {versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;}
        catch(Exception ex) {}
        return getPrefsName() + versionCode;
    }

    public static String getPrefsName() {
        return "neprefs";
    }

    /**
     * The context's application must be a NiceEyesApp, or the cast throws.
     */
    public static void trackEvent(String category, String action, String label, Context parent) {
        // Get tracker.
        Tracker t = ((NiceEyesApp)parent.getApplicationContext()).getTracker(TrackerId.APP_TRACKER);
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public static void trackError(String action, String label, Context parent) {
        trackEvent("AppError", action, label, parent);
    }

    /**
     * value is unboxed, so it must not be null.
     */
    public static void trackErrorValue(String action, String label, Integer value, Context parent) {
        // Get tracker.
        Tracker t = ((NiceEyesApp)parent.getApplicationContext()).getTracker(TrackerId.APP_TRACKER);
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory("AppError").setAction(action).setLabel(label).setValue(value.intValue()).build());
    }

    // Gets the google analytics tracker associated with this app instance
    final synchronized Tracker getTracker(TrackerId trackerId) {

        // Opt out of analytics unless tracking is allowed
        if (DeviceConfig.isAnalyticsEnabled(getApplicationContext())) GoogleAnalytics.getInstance(this).setAppOptOut(false);
        else GoogleAnalytics.getInstance(this).setAppOptOut(true);

        // The opt-out flag is reset from DeviceConfig on every call, so a change applies to the
        // next event. synchronized keeps access to the map serial.

        if (!trackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
            trackers.put(trackerId, t);
       }
        return trackers.get(trackerId);
    }
}
