package com.brirato.niceeyesfree.chooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.l;
import android.support.v4.app.o;

import com.brirato.niceeyesfree.EyeDatabase;

public final class TabPagerAdapter extends o {
 
    int viewWidth = 75; // cell width in dp
    int viewHeight = 75; // cell height in dp
    
    public boolean publicUser;
    
    public TabPagerAdapter(l fm) {
        super(fm);
    }
 
    @Override
    public Fragment a(int index) {
 
        // These argument keys must match the ones ImageChooserFragment reads. The index becomes
        // the tab and category number.
        ImageChooserFragment fragment = new ImageChooserFragment();
        Bundle args = new Bundle();
        args.putInt("tabid", index);
        args.putInt("vieww", this.viewWidth);
        args.putInt("viewh", this.viewHeight);
        args.putBoolean("puser", this.publicUser);
        fragment.e(args);
        return fragment;
    }
 
    @Override
    public int c() {
        // One page per preset name. The title lookup below uses positions under this count.
        return EyeDatabase.presetNames.length;
    }
    
    @Override
    public CharSequence b(int position) {
        return EyeDatabase.presetNames[position];
    }
 
}
