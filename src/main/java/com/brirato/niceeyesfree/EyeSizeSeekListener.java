/*
 * Writes every progress change, including ones not made by the user, into the selected panel's
 * slot of ActivityEditor's warpAmounts; the listener starts no render itself.
 */
package com.brirato.niceeyesfree;

import android.widget.SeekBar;

/**
 * Eye size slider of ActivityEditor's eye settings: the warp amount of the selected panel.
 */
final class EyeSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final ActivityEditor activity;

    EyeSizeSeekListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { activity.warpAmounts[activity.selectedIndex] = progress; }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
