/*
 * Slider listener that writes every progress change into the selected panel's slot of
 * ActivityEditor's eyeIntensities array; it starts no render itself, so the value takes effect on
 * the next render.
 */
package com.brirato.niceeyesfree;

import android.widget.SeekBar;

/**
 * Intensity slider of ActivityEditor's eye settings: the eye intensity of the selected panel.
 */
final class EyeIntensitySeekListener implements SeekBar.OnSeekBarChangeListener {
    private final ActivityEditor activity;

    EyeIntensitySeekListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { activity.eyeIntensities[activity.selectedIndex] = progress; }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
