/*
 * Centres the current tab in the tab strip, using view sizes that exist only after layout.
 */
package com.brirato.niceeyesfree;

import android.view.View;

/**
 * Scrolls ActivityEyePicker's tab strip so that the current tab stands in the middle of the
 * screen.
 */
final class ScrollToCurrentTabRunnable implements Runnable {
    private final ActivityEyePicker activity;

    ScrollToCurrentTabRunnable(ActivityEyePicker activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        View tab = activity.tabHost.getCurrentTabView();
        // Example: a tab at left 500, 200 wide, on a 1080 px screen scrolls to 500 + (200 - 1080)
        // / 2 = 60.
        if (tab != null)
            activity.scrollView.smoothScrollTo(tab.getLeft() + (tab.getWidth() - activity.screenWidth) / 2, 0);
    }
}
