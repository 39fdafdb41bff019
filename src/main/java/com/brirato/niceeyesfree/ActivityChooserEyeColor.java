/*
 * Shows a tabbed eye-colour picker and returns the chosen image index and tab index to the calling
 * activity. The last tab is restored in onCreate from the saved instance state or from the
 * versioned preferences file under "tabid", with tab 1 as the default. It is written back in
 * onStop and onSaveInstanceState. onResume builds a TabPagerAdapter, passes it the inherited
 * premiumUser flag through its publicUser field, and wires it to the ViewPager and sliding tab
 * layout. The adapter's fragments call back into onImageSelected, which ends the activity with
 * "eyeid" and "eyeset" extras.
 */
package com.brirato.niceeyesfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.brirato.niceeyesfree.chooser.ImageChooserFragment;
import com.brirato.niceeyesfree.chooser.TabPagerAdapter;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.slidingtabs.SlidingTabLayout;

public class ActivityChooserEyeColor extends ActivityBase
        implements ImageChooserFragment.OnImageSelectedListener
{
    private final String tag = "ActivityEyeChooser";
    @Override
    protected final String getLogTagName() { return "ActivityEyeChooser"; }
    @Override
    protected final int getLayoutResId() { return R.layout.activity_choosereyecolor; }
    /**
     * Shared by the saved instance state and the versioned preferences, so both restore paths read
     * the same key.
     */
    private final String tabKey = "tabid";
    private int tabId = 1;
    private final int defaultTabId = 1;

    private int eyeSet = -1;
    private int eyeId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        adsEnabled = false;
        showHelpMenu = true;

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bundle.getInt returns 0 when the key is absent.
        if (savedInstanceState != null) { tabId = savedInstanceState.getInt(tabKey); }
        else {
            SharedPreferences activityPrefs = getSharedPreferences(NiceEyesApp.getVersionedPrefsName(this), Activity.MODE_PRIVATE);
            tabId = activityPrefs.getInt(tabKey, defaultTabId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Taken from the inherited premiumUser field and handed to the adapter, which decides what
        // each tab offers.
        boolean publicUser = premiumUser;

        // A new adapter is built on every resume.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.publicUser = publicUser;
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // Pages 0 and 6 show a one-time scroll hint. The flag is kept in the main,
                // non-versioned preferences, so the hint is shown once overall.
                if (position == 0 || position == 6) {
                    SharedPreferences mainPrefs = getSharedPreferences(NiceEyesApp.getPrefsName(), Activity.MODE_PRIVATE);
                    boolean showHelp = mainPrefs.getBoolean("ecscrollhelp", true);
                    if (showHelp) {
                        // update show help flag
                        SharedPreferences.Editor editor = mainPrefs.edit();
                        editor.putBoolean("ecscrollhelp", false);
                        // commit is synchronous, so the flag is stored before the toast appears.
                        editor.commit();
                        // show help popup message
                        String helpMsg = getString(R.string.ECHelpScrollDown);
                        AppUtils.showToast(helpMsg, 2, ActivityChooserEyeColor.this);
                    }
                }
            }
        });
        tabLayout = (SlidingTabLayout)findViewById(R.id.tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabindicator);
            }
        });
        tabLayout.setTextColor(R.color.tabtext);
        tabLayout.setViewPager(pager);

        // The stored tab is checked against the number of preset names, which treats that count as
        // the number of tabs. An out-of-range value leaves the pager on its default page.
        if (tabId >= 0 && tabId < EyeDatabase.presetNames.length && pager != null) {
            pager.setCurrentItem(tabId);
        }

        // The tab help snackbar is shown only while its flag is unset, then the flag is cleared.
        SharedPreferences mainPrefs = getSharedPreferences(NiceEyesApp.getPrefsName(), Activity.MODE_PRIVATE);
        boolean showHelp = mainPrefs.getBoolean("ectabhelp", true);
        if (showHelp) {
            // Update show help shared preference
            SharedPreferences.Editor editor = mainPrefs.edit();
            editor.putBoolean("ectabhelp", false);
            editor.commit();
            // Show help snackbar
            String helpMsg = getString(R.string.ECTabHelp);
            AppUtils.showSnackbar(findViewById(R.id.root), helpMsg, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Reads the pager before saving; getCurrentTab gives 0 if the pager was never set up.
        tabId = getCurrentTab();
        SharedPreferences activityPrefs = getSharedPreferences(NiceEyesApp.getVersionedPrefsName(this), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = activityPrefs.edit();
        editor.putInt(tabKey, tabId);
        // apply writes in the background; the value is read back in onCreate on a later launch.
        editor.apply();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    ViewPager pager;
    TabPagerAdapter pagerAdapter;
    SlidingTabLayout tabLayout;

    /**
     * Falls back to 0 when onResume has not yet created the pager.
     */
    private int getCurrentTab()
    {
        int result = 0;
        if (pager != null)
        {
            result = pager.getCurrentItem();
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        tabId = getCurrentTab();
        savedInstanceState.putInt(tabKey, tabId);
    }

    @Override
    public final void onHelpSelected()
    {
        String helpMsg = getString(R.string.ECTabHelp);
        AppUtils.showToast(helpMsg, 2, this);
    }

    @Override
    public final void onImageSelected(int imageId, int tabId) {
        // The tab index becomes the eye set and the image index becomes the eye id within that
        // set.
        eyeSet = tabId;
        eyeId = imageId;

        // Return the chosen eye to the caller
        Intent returnIntent = new Intent();
        returnIntent.putExtra("eyeid", eyeId);
        returnIntent.putExtra("eyeset", eyeSet);
        // The result is delivered to the caller once finish closes this activity.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
