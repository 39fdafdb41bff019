/*
 * Adapter over a fixed palette for a grid: each cell is a plain view painted in one colour, and
 * getItem returns the colour boxed as an Integer so that a click handler can read it back.
 */
package com.brirato.niceeyesfree;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.brirato.vyslib.AppUtils;

/**
 * The border colours of ActivityEditor's frame settings, one swatch each.
 */
final class ColourAdapter extends BaseAdapter {
    private static final int[] COLOURS = { Color.DKGRAY, Color.BLACK, Color.WHITE, Color.LTGRAY,
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };
    private final Context context;

    ColourAdapter(Context context) { this.context = context; }

    public int getCount() { return COLOURS.length; }
    public Object getItem(int position) { return COLOURS[position]; }
    public long getItemId(int position) { return position; }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused; a new plain View is made only when none is given.
        View view = convertView != null ? convertView : new View(context);
        // A 40 dp square, converted to pixels for the current screen density.
        int size = (int) AppUtils.dpToPx(40, context.getResources());
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        view.setBackgroundColor(COLOURS[position]);
        return view;
    }
}
