/*
 * Converts a point from crop fractions to whole-image fractions. For a roi with left 100 and width
 * 200 on an 800-wide image, x 0.5 gives (100 + 100) / 800 = 0.25.
 */
package com.brirato.vyslib;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public final class PointUtils
{
    /**
     * Maps a point given as fractions (0 to 1) of a crop to fractions of the whole image, where
     * roi is the crop's rectangle in image pixels and imSize the image's size in pixels.
     */
    public static PointF mapToImage(final PointF p, final Rect roi, final Point imSize)
    {
        return new PointF((roi.left + p.x * roi.width()) / imSize.x, (roi.top + p.y * roi.height()) / imSize.y);
    }
}
