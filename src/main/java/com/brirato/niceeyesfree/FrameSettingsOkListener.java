/*
 * Dialog button handler that starts a render, which fills the collage with borderColor and lays
 * out panels with the width already pushed into FaceModel.
 */
package com.brirato.niceeyesfree;

import android.content.DialogInterface;

/**
 * OK of ActivityEditor's frame settings dialog: renders the picture with the new frame.
 */
final class FrameSettingsOkListener implements DialogInterface.OnClickListener {
    private final ActivityEditor activity;

    FrameSettingsOkListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) { activity.startProcessing(); }
}
