/*
 * Grid click handler that copies the tapped item, unboxed from Integer, into ActivityEditor's
 * borderColor; it needs an adapter whose items are Integers, as ColourAdapter's are.
 */
package com.brirato.niceeyesfree;

import android.view.View;
import android.widget.AdapterView;

/**
 * Colour grid of ActivityEditor's frame settings: the tapped colour becomes the border colour.
 */
final class FrameColourClickListener implements AdapterView.OnItemClickListener {
    private final ActivityEditor activity;

    FrameColourClickListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.borderColor = (Integer) parent.getItemAtPosition(position);
    }
}
