/*
 * Subclasses supply a layout and a log tag through two abstract hooks, and onCreate applies both
 * and fetches the app tracker. The shared options menu shows each optional item only if its flag
 * is true when the menu is inflated. Selections go to the help and home hooks, the store listing,
 * a feedback email, or the superclass.
 */
package com.brirato.niceeyesfree;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brirato.vyslib.AppUtils;

/**
 * Base of the app's screens: sets the content view and log tag, shows the options menu items that
 * the flags turn on, and sends analytics events.
 */
public abstract class ActivityBase extends AppCompatActivity {

    /**
     * Placeholder until onCreate replaces it; menu events use it as their analytics category.
     */
    protected String logTag = "ActivityBase";

    // Set before super.onCreate to add the item to the options menu.
    protected boolean showHelpMenu = false;
    protected boolean showHomeMenu = false;
    protected boolean showEmailMenu = false;
    protected boolean showLoveMenu = false;

    protected boolean adsEnabled = false;
    // Only a purchase would make a user premium, and this version has none.
    protected boolean premiumUser = false;

    /**
     * Null until onCreate has run, so trackEventWithValue needs onCreate to come first.
     */
    protected Tracker analyticsTracker = null;

    private final String feedbackAddress = "feedback@example.com";

    protected abstract int getLayoutResId();

    protected abstract String getLogTagName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = getLogTagName();
        setContentView(getLayoutResId());
        // The cast requires the application class to be NiceEyesApp.
        analyticsTracker = ((NiceEyesApp) getApplication()).getTracker(NiceEyesApp.TrackerId.APP_TRACKER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        menu.findItem(R.id.action_help).setVisible(showHelpMenu);
        menu.findItem(R.id.action_gohome).setVisible(showHomeMenu);
        menu.findItem(R.id.action_love).setVisible(showLoveMenu);
        menu.findItem(R.id.action_email).setVisible(showEmailMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_help) {
            onHelpSelected();
        } else if (id == R.id.action_gohome) {
            onHomeSelected();
        } else if (id == R.id.action_love) {
            trackEvent(logTag, "Menu", "Rate");
            AppUtils.openStoreListing(this, getPackageName());
        } else if (id == R.id.action_email) {
            trackEvent(logTag, "Menu", "Email");
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackAddress));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + AppUtils.getAppVersion(this));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app that handles mailto the start fails; this is reported as an error
                // event and the screen carries on.
                NiceEyesApp.trackError(logTag, "NoEmailApp", this);
            }
        } else {
            // Ids not handled here, such as the home-as-up button, take the default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * No-op hooks; a subclass that turns on the help or home item overrides the matching one.
     */
    public void onHelpSelected() {}

    public void onHomeSelected() {}

    protected final void trackEvent(String category, String action, String label) {
        NiceEyesApp.trackEvent(category, action, label, this);
    }

    /**
     * Sends through the tracker from onCreate, while trackEvent goes through NiceEyesApp's static
     * helper; value attaches a number to the event.
     */
    protected final void trackEventWithValue(String category, String action, String label, int value) {
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }
}
