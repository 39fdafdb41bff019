/*
 * Shows a tabbed picker of cheek-paint pictures and returns the chosen asset path to the calling
 * activity. onCreate restores the last tab from the saved instance state, or else from the
 * versioned preferences file. onResume lists the .jpg and .png assets in each tab's folder, puts a
 * clear entry first in every tab, and hands the resulting arrays to the pager adapter and sliding
 * tab layout. The current tab is written back in onStop and onSaveInstanceState. onAssetSelected
 * reads the same assetPaths array that onResume built, then finishes with a "paintasset" extra
 * that is empty for clear.
 */
package com.brirato.niceeyesfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.slidingtabs.AssetChooserFragment;
import com.brirato.vyslib.slidingtabs.AssetTabPagerAdapter;
import com.brirato.vyslib.slidingtabs.SlidingTabLayout;

public class ActivityChooserCheekPaint extends ActivityBase
implements AssetChooserFragment.OnAssetSelectedListener
{
    private final String tag = "ActivityChooserCheekPaint";
    @Override
    protected final String getLogTagName() { return "ActivityChooserCheekPaint"; }
    @Override
    protected final int getLayoutResId() { return R.layout.activity_choosercheekpaint; }

    /**
     * Overwritten in onCreate before use; when the preferences file has no stored tab,
     * defaultTabId 2 is used, which opens the Butterfly tab.
     */
    private int tabId = 1;
    private final int defaultTabId = 2;
    private final String assetFolder = "cheekimages";
    /**
     * tabTitles and tabFolders are parallel arrays: index i gives one tab's title and its asset
     * subfolder. onResume sizes its arrays from tabTitles.length and indexes tabFolders with the
     * same i, so both arrays need the same length.
     */
    private final String[] tabTitles = {"Animals", "Flags", "Butterfly", "Flowers", "Love", "Misc"};
    private final String[] tabFolders = {"animals", "flags", "butterfly", "flowers", "love", "misc"};
    /**
     * Indexed [tab][item], with item 0 in every tab holding the clear picture and the listed
     * assets starting at item 1.
     */
    private String[][] assetPaths;
    private int[][] overlayIds;
    String chosenAsset = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        adsEnabled = false;
        showHelpMenu = true;

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bundle.getInt returns 0 when the key is absent, so a bundle without "tabid" opens the
        // first tab.
        if (savedInstanceState != null) { tabId = savedInstanceState.getInt("tabid"); }
        else
        {
            SharedPreferences activityPrefs = getSharedPreferences(NiceEyesApp.getVersionedPrefsName(this), Activity.MODE_PRIVATE);
            tabId = activityPrefs.getInt("tabid", defaultTabId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String[] picExtensions = {".jpg", ".png"};
        int folderCount = tabTitles.length;
        assetPaths = new String[folderCount][];
        overlayIds = new int[folderCount][];

        for (int i = 0; i < folderCount; i++) {
            // A null listing is treated as an empty folder, so that tab holds only the clear
            // entry.
            String[] listResult = AssetUtils.listAssets(assetFolder + "/" + tabFolders[i], picExtensions, this);
            int listSize = (listResult != null) ? listResult.length : 0;
            // One extra slot for clear: a folder with 5 pictures gives arrays of length 6, with
            // the pictures at items 1 to 5.
            assetPaths[i] = new String[listSize + 1];
            overlayIds[i] = new int[listSize + 1];
            assetPaths[i][0] = assetFolder + "/clear.jpg";
            overlayIds[i][0] = -1; //clear picture
            for (int j = 0; j < listSize; j++) {
                assetPaths[i][j + 1] = listResult[j];
                // Every entry, including clear, carries overlay id -1.
                overlayIds[i][j + 1] = -1;
            }
        }

        // The adapter and listeners are rebuilt on every resume, from the freshly listed asset
        // arrays.
        pagerAdapter = new AssetTabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.tabTitles = tabTitles;
        pagerAdapter.assetPaths = assetPaths;
        pagerAdapter.overlayIds = overlayIds;
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // Pages 1 and 3 (Flags and Flowers) show a one-time scroll hint. The flag lives in
                // the main, non-versioned preferences, so the hint appears once in total, not once
                // per visit.
                if (position == 1 || position == 3) {
                    SharedPreferences mainPrefs = getSharedPreferences(NiceEyesApp.getPrefsName(), Activity.MODE_PRIVATE);
                    boolean showHelp = mainPrefs.getBoolean("cpscrollhelp", true);
                    if (showHelp) {
                        // update show help flag
                        SharedPreferences.Editor editor = mainPrefs.edit();
                        editor.putBoolean("cpscrollhelp", false);
                        // commit writes synchronously, so the flag is stored before the toast is
                        // shown.
                        editor.commit();
                        // show help popup message
                        String helpMsg = getString(R.string.CPHelpScrollDown);
                        AppUtils.showToast(helpMsg, 2, ActivityChooserCheekPaint.this);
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

        // The range check drops a stored tab index that is out of range for the current tabTitles,
        // leaving the pager on its default page.
        if (tabId >= 0 && tabId < tabTitles.length && pager != null) {
            pager.setCurrentItem(tabId);
        }

        // The tab help snackbar uses its own flag and appears only on the first resume that finds
        // it unset.
        SharedPreferences mainPrefs = getSharedPreferences(NiceEyesApp.getPrefsName(), Activity.MODE_PRIVATE);
        boolean showHelp = mainPrefs.getBoolean("cptabhelp", true);
        if (showHelp) {
            // Update show help shared preference
            SharedPreferences.Editor editor = mainPrefs.edit();
            editor.putBoolean("cptabhelp", false);
            editor.commit();
            // Show help snackbar
            String helpMsg = getString(R.string.CPTabHelp);
            AppUtils.showSnackbar(findViewById(R.id.root), helpMsg, true);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The tab is stored in the versioned preferences file, which onCreate reads when there is
        // no saved instance state; apply writes in the background.
        SharedPreferences activityPrefs = getSharedPreferences(NiceEyesApp.getVersionedPrefsName(this), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = activityPrefs.edit();
        tabId = getCurrentTab();
        editor.putInt("tabid", tabId);
        editor.apply();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    ViewPager pager;
    AssetTabPagerAdapter pagerAdapter;
    SlidingTabLayout tabLayout;

    /**
     * Returns 0 when the pager has not been set up, so stopping before onResume stores the first
     * tab.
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
        // The same key is read back in onCreate when the activity is recreated.
        tabId = getCurrentTab();
        savedInstanceState.putInt("tabid", tabId);
    }

    @Override
    public final void onHelpSelected()
    {
        String helpMsg = getString(R.string.CPTabHelp);
        AppUtils.showToast(helpMsg, 2, this);
    }

    @Override
    public final void onAssetSelected(int assetIndex, int tabIndex) {

        // Index 0 is the clear entry, so for clear the event logs the clear.jpg path.
        chosenAsset = assetPaths[tabIndex][assetIndex];
        // The tracked event carries the full asset path, or the clear.jpg path when clear was
        // chosen.
        NiceEyesApp.trackEvent(logTag, "ChosenTattoo", chosenAsset, this);

        // A positive index is a real picture; index 0 returns an empty string so the caller can
        // tell that the paint was cleared.
        if (assetIndex > 0) {
            finishWithAsset(chosenAsset);
        }
        else {
            // user chose 'clear'
            finishWithAsset("");
        }
    }

    /**
     * RESULT_OK is set in both cases, so the caller tells clear from a picture only by the empty
     * "paintasset" value.
     */
    private void finishWithAsset(String asset) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("paintasset", asset);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
