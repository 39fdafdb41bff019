/*
 * One listener handles all three buttons of the dialog, told apart by the which argument.
 */
package com.brirato.niceeyesfree;

import android.content.DialogInterface;

import com.brirato.vyslib.AppUtils;

/**
 * ActivityEditor's go-home dialog: yes goes home, the review button opens the store listing, no
 * stays.
 */
final class DialogListener implements DialogInterface.OnClickListener {
    private final ActivityEditor activity;

    DialogListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button matches neither branch, so it only dismisses the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE)
            activity.openHome();
        else if (which == DialogInterface.BUTTON_NEUTRAL)
            AppUtils.openStoreListing(activity, activity.getPackageName());
    }
}
