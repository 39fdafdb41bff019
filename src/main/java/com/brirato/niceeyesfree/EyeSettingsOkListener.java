/*
 * Dialog button handler that starts a render, which picks up the slider values the eye seek
 * listeners already wrote into ActivityEditor's arrays.
 */
package com.brirato.niceeyesfree;

import android.content.DialogInterface;

/**
 * OK of ActivityEditor's eye settings dialog: renders the picture with the new settings.
 */
final class EyeSettingsOkListener implements DialogInterface.OnClickListener {
    private final ActivityEditor activity;

    EyeSettingsOkListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) { activity.startProcessing(); }
}
