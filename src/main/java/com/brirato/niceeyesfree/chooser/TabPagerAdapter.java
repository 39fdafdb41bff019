/*
 * Supplies the chooser's pages: one image-grid fragment per preset category, each given its tab
 * index and a 75dp cell size through an arguments bundle. The page count and the titles both come
 * from the preset names array, so its length fixes how many tabs exist.
 */
package com.brirato.niceeyesfree.chooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brirato.niceeyesfree.EyeDatabase;

public final class TabPagerAdapter extends FragmentPagerAdapter {
 
    int viewWidth = 75; // cell width in dp
    int viewHeight = 75; // cell height in dp
    
    /**
     * Copied into each page's arguments when getItem creates it, so a fragment that already exists
     * keeps the value it was built with.
     */
    public boolean publicUser;
    
    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }
 
    @Override
    public Fragment getItem(int index) {
 
        ImageChooserFragment fragment = new ImageChooserFragment();
        Bundle args = new Bundle();
        args.putInt("tabid", index);
        args.putInt("vieww", this.viewWidth);
        args.putInt("viewh", this.viewHeight);
        args.putBoolean("puser", this.publicUser);
        fragment.setArguments(args);
        return fragment;
    }
 
    @Override
    public int getCount() {
        return EyeDatabase.presetNames.length;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return EyeDatabase.presetNames[position];
    }
 
}
