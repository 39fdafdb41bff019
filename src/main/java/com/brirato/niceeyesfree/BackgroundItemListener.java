/*
 * Dialog click handler: the clicked list position is stored as the background code of
 * ActivityEditor's selected panel, and a render starts straight away.
 */
package com.brirato.niceeyesfree;

import android.content.DialogInterface;

/**
 * ActivityEditor's background list: the chosen background for the selected panel, rendered at
 * once.
 */
final class BackgroundItemListener implements DialogInterface.OnClickListener {
    private final ActivityEditor activity;

    BackgroundItemListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.backgrounds[activity.selectedIndex] = which;
        activity.startProcessing();
    }
}
