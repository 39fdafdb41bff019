/*
 * Shows five tabs of eye templates, each an EyeFragment given an "eyetype" from 0 to 4 in tab
 * order. The chosen template id goes back to the caller under "choseneye" with RESULT_OK, which is
 * what ActivityEditor reads for request 301. The tab strip is moved into a horizontal scroll view
 * so that every tab can be reached. On each tab change, a runnable posted shortly afterwards
 * receives this activity.
 */
package com.brirato.niceeyesfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.AppUtils;

public class ActivityEyePicker extends FragmentActivity implements TabHost.OnTabChangeListener {
    HorizontalScrollView scrollView = null;
    int screenWidth = 0;
    
    FragmentTabHost tabHost;
    
    /**
     * The extra key must match the "choseneye" key the editor reads.
     */
    public void finishWithEye( int newEyeId ) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("choseneye", newEyeId);
        setResult( Activity.RESULT_OK, resultIntent );
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_eyepicker);
        // Width in pixels; onTabChanged posts nothing while this is 0.
        screenWidth = AppUtils.getScreenSize(this).x;
        
        tabHost = (FragmentTabHost) findViewById(R.id.editor_tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.tabFrameLayout);
        tabHost.setOnTabChangedListener(this);
        Bundle args1 = new Bundle();
        args1.putInt("eyetype", 0);
        tabHost.addTab(tabHost.newTabSpec("tabNatural").setIndicator("Natural"), EyeFragment.class, args1);
        Bundle args2 = new Bundle();
        args2.putInt("eyetype", 1);
        tabHost.addTab(tabHost.newTabSpec("tabFlags").setIndicator("Flags"), EyeFragment.class, args2);
        Bundle args4 = new Bundle();
        args4.putInt("eyetype", 2);
        tabHost.addTab(tabHost.newTabSpec("tabBright").setIndicator("Bright"), EyeFragment.class, args4);
        Bundle args5 = new Bundle();
        args5.putInt("eyetype", 3);
        tabHost.addTab(tabHost.newTabSpec("tabSpecial").setIndicator("Special"), EyeFragment.class, args5);
        Bundle args6 = new Bundle();
        args6.putInt("eyetype", 4);
        tabHost.addTab(tabHost.newTabSpec("tabCats").setIndicator("Cats"), EyeFragment.class, args6);
                
        // Insert the tab widget inside a horizontal scrollview so it contains all of the tabs:
        TabWidget tabwidget = (TabWidget)findViewById(android.R.id.tabs);
        // A view can have only one parent, so the tab widget is removed from its layout before
        // being added to the scroll view that takes its place at index 0.
        LinearLayout linlayout = (LinearLayout)tabwidget.getParent();
        scrollView = new HorizontalScrollView(this);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        linlayout.addView(scrollView, 0);
        linlayout.removeView(tabwidget);
        scrollView.addView(tabwidget);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFadingEdgeLength(10);
        scrollView.setHorizontalFadingEdgeEnabled(true);
        // Makes the tab strip fill the width when all tabs fit without scrolling.
        scrollView.setFillViewport(true);
        
        // Obtain the shared Tracker instance.
        NiceEyesApp app = (NiceEyesApp) getApplication();
        app.getTracker(NiceEyesApp.TrackerId.APP_TRACKER);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop for analytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onTabChanged(String tabID) {
        // Posts ScrollToCurrentTabRunnable 150 ms later on the current thread's looper. Nothing is
        // posted until the scroll view exists and the screen width is known.
        if ( scrollView != null && screenWidth>0 ) {
            Handler handler = new Handler();
            handler.postDelayed(new ScrollToCurrentTabRunnable(this), 150);
        }
    }
    
}
