package com.brirato.niceeyesfree;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.a.e;
import com.google.android.gms.a.f;
import com.google.android.gms.a.i;
import com.brirato.vyslib.PrivacySettings;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class NiceEyesApp extends Application {

    public enum TrackerId { APP_TRACKER, GLOBAL_TRACKER, }

    /**
     * One entry per TrackerId, created on first request and reused after that.
     */
    HashMap<TrackerId, i> trackers = new HashMap<TrackerId, i>();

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
     * The activity's application must be a NiceEyesApp, or the cast throws.
     */
    public static void trackEvent(String category, String action, String label, Activity parent) {
        // Get tracker.
        i t = ((NiceEyesApp)parent.getApplication()).getTracker(TrackerId.APP_TRACKER);
        // Build and send an Event.
        t.a(new f.a().a(category).b(action).c(label).a());
    }

    public static void trackError(String action, String label, Activity parent) {
        trackEvent("AppError", action, label, parent);
    }

    /**
     * value is unboxed, so it must not be null.
     */
    public static void trackErrorValue(String action, String label, Integer value, Activity parent) {
        // Get tracker.
        i t = ((NiceEyesApp)parent.getApplication()).getTracker(TrackerId.APP_TRACKER);
        // Build and send an Event.
        t.a(new f.a().a("AppError").b(action).c(label).a(value.intValue()).a());
    }

    // Gets the google analytics tracker associated with this app instance
    final synchronized i getTracker(TrackerId trackerId) {

        // Opt out of analytics unless tracking is allowed
        if (PrivacySettings.isTrackingAllowed(getApplicationContext())) e.a(this).d = false;
        else e.a(this).d = true;

        // The opt-out flag is reset from PrivacySettings on every call, so a change applies to the
        // next event. synchronized keeps access to the map serial.
        e.a(this);
        e.d().a();
        e.a(this).f.c().b();

        if (!trackers.containsKey(trackerId)) {
            i t = e.a(this).c();
            trackers.put(trackerId, t);
       }
        return trackers.get(trackerId);
    }
}
