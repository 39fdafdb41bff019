/*
 * Lays out a collage over the face crop in FaceEyePoints and picks panels by touch. The collage
 * type selects a column and row count, panel size is the crop divided by the larger count, and
 * each panel rect is inset by the border. ProcessImageTask reads the size, count and rects to
 * draw, and onTouch maps touches into collage space to set the selection.
 */
package com.brirato.niceeyesfree;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ActivityEditor's collage: the face crop repeated in a grid of panels, one eye-setting slot per
 * panel, with a border round each panel. As the zoom view's touch listener it selects the panel
 * that is touched, and lets the view zoom and pan as usual.
 */
public class FaceModel implements View.OnTouchListener {
    // Columns and rows of each collage type, in the order of collagetypes/*c.jpg
    private static final int[][] GRIDS = { {1, 1}, {2, 1}, {2, 2} };
    public static final int COLLAGE_TYPE_COUNT = GRIDS.length;

    private final FaceEyePoints points;
    private int collageType = 0;
    private float borderWidth = 0;
    /**
     * -1 means no panel; a new collage type resets it, since the old index may not exist in the
     * new grid.
     */
    private int selectedEye = -1;

    public FaceModel(FaceEyePoints points) {
        this.points = points;
    }

    public void setCollageType(int type) { collageType = type; selectedEye = -1; }
    public void setBorderWidth(float width) { borderWidth = width; }
    public int getEyeCount() { return GRIDS[collageType][0] * GRIDS[collageType][1]; }
    public int getSelectedEye() { return selectedEye; }
    public void clearSelection() { selectedEye = -1; }

    /** Panels are the crop shrunk so that the collage is no larger than the crop. */
    private int getPanelWidth() { return points.cropWidth / Math.max(GRIDS[collageType][0], GRIDS[collageType][1]); }
    private int getPanelHeight() { return points.cropHeight / Math.max(GRIDS[collageType][0], GRIDS[collageType][1]); }
    /**
     * Example: a 600 by 400 crop gives 300 by 200 panels in both the 2 by 1 and the 2 by 2 type,
     * so collages of 600 by 200 and 600 by 400; max(1, ...) keeps a tiny crop from giving a zero
     * size.
     */
    public int getWidth() { return Math.max(1, GRIDS[collageType][0] * getPanelWidth()); }
    public int getHeight() { return Math.max(1, GRIDS[collageType][1] * getPanelHeight()); }

    /** Panel i (row by row) inside its border; the border width is a percentage of the panel's shorter side. */
    public RectF getPanelRect(int i) {
        int w = getPanelWidth(), h = getPanelHeight(), col = i % GRIDS[collageType][0], row = i / GRIDS[collageType][0];
        // Example: width 5 on 300 by 200 panels gives b = 10 px, so panel 1 of a 2 by 2 grid spans
        // 310,10 to 590,190.
        float b = borderWidth / 100 * Math.min(w, h);
        return new RectF(col * w + b, row * h + b, (col + 1) * w - b, (row + 1) * h - b);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Matrix inverse = new Matrix();
            ((ImageView) v).getImageMatrix().invert(inverse);
            float[] pt = { event.getX(), event.getY() };
            // Inverting the image matrix maps view coordinates to bitmap coordinates, so zoom and
            // pan don't change which panel is hit.
            inverse.mapPoints(pt);
            for (int i = 0; i < getEyeCount(); i++) {
                // A touch in a border gap or outside all panels leaves the previous selection
                // unchanged.
                if (getPanelRect(i).contains(pt[0], pt[1])) selectedEye = i;
            }
        }
        return false;
    }
}
