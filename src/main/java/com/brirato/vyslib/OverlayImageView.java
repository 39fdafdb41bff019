/*
 * An ImageView that draws its normal content and then, once a bitmap is set through setOverlay,
 * paints it in the bottom-right corner.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

public final class OverlayImageView extends ImageView
{
    private Paint paint;
    Bitmap overlay = null;

    public OverlayImageView(Context context)
    {
        super(context);
        this.paint = new Paint();
    }

    public void setOverlay(final Bitmap bmp)
    {
        overlay = bmp;
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        if(overlay != null)
        {
            final int w = overlay.getWidth(), h = overlay.getHeight();
            int x = (int)AppUtils.dpToPx(5, getResources());
            // Here x still holds the margin: with 15 px, a 300 by 200 canvas and a 50 by 50
            // overlay, y = 135 and x = 235; an overlay larger than the canvas is pinned to 0
            // instead.
            int y = (canvas.getHeight() - h - x);
            x = (canvas.getWidth() - w - x);
            if(x < 0) x = 0;
            if(y < 0) y = 0;
            canvas.drawBitmap(overlay, x, y, paint);
        }
    }
}
