/*
 * Feeds a ViewPager with AssetChooserFragment pages, one per entry of tabTitles. The three public
 * arrays are parallel, indexed by tab, and must be filled before the pager first asks for
 * getCount.
 */
package com.brirato.vyslib.slidingtabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One AssetChooserFragment page per tab title, showing that tab's asset images.
 */
public final class AssetTabPagerAdapter extends FragmentPagerAdapter
{
    /**
     * getCount and getPageTitle read this array directly, so a null here fails as soon as the
     * pager is attached.
     */
    public String[] tabTitles;
    public String[][] assetPaths;
    // Overlay drawable per asset, or a negative value for none.
    public int[][] overlayIds;

    public AssetTabPagerAdapter(final FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(final int index)
    {
        final AssetChooserFragment fragment = new AssetChooserFragment();
        final Bundle args = new Bundle();
        // The page index becomes the fragment's tabid, which it hands back with every tap.
        args.putInt("tabid", index);
        args.putStringArray("paths", assetPaths[index]);
        args.putIntArray("overlays", overlayIds[index]);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount()
    {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(final int position)
    {
        return tabTitles[position];
    }
}
