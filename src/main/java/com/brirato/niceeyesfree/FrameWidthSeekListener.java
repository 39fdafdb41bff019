/*
 * Slider listener that keeps ActivityEditor's borderWidth and FaceModel's copy in step on every
 * change.
 */
package com.brirato.niceeyesfree;

import android.widget.SeekBar;

/**
 * Width slider of ActivityEditor's frame settings: progress is the border width times 1000.
 */
final class FrameWidthSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final ActivityEditor activity;

    FrameWidthSeekListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 5000 gives 5.0, which FaceModel reads as 5 percent of a panel's
        // shorter side.
        activity.borderWidth = progress / 1000.0f;
        activity.faceModel.setBorderWidth(activity.borderWidth);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
