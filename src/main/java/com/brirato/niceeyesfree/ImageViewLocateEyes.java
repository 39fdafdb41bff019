package com.brirato.niceeyesfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirato.vyslib.AppUtils;

//////////////////////////////////////////////////////////////////////
// This class simply displays an image, with the capability of
// overlaying markers on two specific locations (meant for
// left and right eye positions).  The user must drag the
// markers to the correct eye location on the image.

public class ImageViewLocateEyes extends ImageView implements View.OnTouchListener
{
    /**
     * Cached on first use. setBitmap clears it together with the inverse and the bounds.
     */
    private Matrix imageMatrix = null;// image -> view transformation
    private Matrix inverseMatrix = null; // view -> image transformation
    private Rect srcRect = new Rect(); // temporary for dragging eye zoom
    private RectF dstRect = new RectF(); // temporary for dragging eye zoom
    private RectF imageBounds = null; // bounds of the image within the view
    private Bitmap bitmap = null; // image we display

    PointF leftEyePos = null; // left eye location in scaled (0 to 1) image coordinates
    PointF rightEyePos = null; // right eye location in scaled (0 to 1) image coordinates
    int imageWidth; // width in pixels of bitmap image
    int imageHeight; // height in pixels of bitmap image

    private Paint ringPaint; // paints ring around eye center on image
    private Paint fillPaint; // paints eye center on image
    private Paint crosshairPaint; // paints outline of eye center on image
    private Paint textPaint; // paints eye labels
    private Paint framePaint; // paints frame around zoomed sample
    private Paint shadowPaint; // paints dark ring behind the eye ring

    private int activeTouch = 0;
    private boolean leftDragging = false; // do we have the left eye locked?
    private boolean rightDragging = false; // do we have the right eye locked?
    /**
     * Reset on every press. isTouchingEye accepts an eye only if it is closer than the best match
     * so far.
     */
    private double minDistance = Double.MAX_VALUE; // closest distance from either eye
    private float lastX;
    private float lastY;

    public ImageViewLocateEyes(Context context)
    {
        super(context);
        initDefaults();
    }

    public ImageViewLocateEyes(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initDefaults();
    }

    private void initDefaults()
    {
        bitmap = null;
        leftEyePos = new PointF(0.3f, 0.3f);
        rightEyePos = new PointF(0.6f, 0.3f);
        setScaleType(ScaleType.FIT_CENTER);
    }

    // Displays a new image, or returns false if there is none
    public final boolean setBitmap(Bitmap bitmap)
    {
        // Cached mappings belong to the previous image, so they are dropped before the new one is
        // shown.
        imageBounds = null;
        imageMatrix = null;
        inverseMatrix = null;
        this.bitmap = bitmap;

        boolean result = false;
        // A null bitmap makes the method return false. Touches are then ignored and no markers are
        // drawn.
        if (this.bitmap != null)
        {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            super.setImageBitmap(this.bitmap);
            result = true;
        }
        return result;
    }

    // Converts a scaled (0 to 1) point to image (pixel) coordinates.  This
    // does NOT take view coordinates into account.
    static PointF scalePoint(PointF p, int w, int h)
    {
        // E.g. (0.3, 0.3) in a 1000x800 image gives (300, 240).
        PointF p1 = new PointF();
        p1.x = p.x * w;
        p1.y = p.y * h;
        return p1;
    }

    // Converts from image pixels to scaled (0 to 1) values
    private static PointF unscalePoint(PointF p, int w, int h)
    {
        PointF p1 = new PointF();
        p1.x = (p.x / w);
        p1.y = (p.y / h);
        return p1;
    }

    //////////////////////////////////////////////////////////////
    // Converts unscaled image (texture) coordinates (in pixels)
    // to view (in pixels)
    private PointF imageToView(PointF p)
    {
        float[] f = new float[2];
        f[0] = p.x;
        f[1] = p.y;
        // Cached from the first call. Later changes to the view's image matrix are not picked up
        // here.
        if (imageMatrix == null) imageMatrix = getImageMatrix();
        imageMatrix.mapPoints(f);
        return new PointF(f[0], f[1]);
    }

    //////////////////////////////////////////////////////////////
    // Converts unscaled view coordinates (in pixels)
    // to image (in pixels)
    private PointF viewToImage(float x, float y)
    {
        // The forward matrix is refreshed on each call, and the inverse with it, so a resized
        // view maps touches right.
        imageMatrix = getImageMatrix();

        // We have to invert the matrix when translating
        // FROM view coordinates TO image coordinates.  This isn't
        // necessary if going from image to view
        if (inverseMatrix == null)
        {
            inverseMatrix = new Matrix();
        }
        imageMatrix.invert(inverseMatrix);

        float[] f = new float[2];
        f[0] = x;
        f[1] = y;
        inverseMatrix.mapPoints(f);

        return new PointF(f[0], f[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float deltaX;
        float deltaY;

        // Always returning true consumes the press, so the move and up events of the same gesture
        // arrive here.
        if (bitmap == null) return true;

        // On a press, lock the nearest eye; on a move, shift the locked eye by the
        // positional change between this event and the last one.

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Positions and deltas are tracked in image pixels, so dragging follows the finger
                // at any zoom.
                PointF p = viewToImage(x, y);
                lastX = p.x;
                lastY = p.y;

                // Touch radius around each eye, converted to image pixels.
                float touchRadius = AppUtils.dpToPx(36.0f, getResources());

                if (imageWidth > 0 && imageHeight > 0)
                {
                    float vw = getWidth();
                    float vh = getHeight();
                    if (vw > 0 && vh > 0)
                    {
                        // Converts 36 dp from view pixels to image pixels using the FIT_CENTER
                        // scale of the limiting side. E.g. a 1000x1000 view showing a 2000x1000
                        // image is width-limited: 1000 < 2000, so the radius doubles.
                        if (vw / vh * imageHeight < imageWidth) touchRadius *= imageWidth / vw;
                        else  touchRadius *= imageHeight / vh;
                    }
                }

                // Drag flags and minDistance must be reset before testing the eyes. The right eye
                // is tested second, so it wins only when it is strictly closer than the left one.
                clearDrag();
                minDistance = Double.MAX_VALUE;
                p = scalePoint(leftEyePos, imageWidth, imageHeight);

                // Are we touching the left eye?
                if (isTouchingEye(lastX, lastY, p.x, p.y, touchRadius)) leftDragging = true;

                // Are we touching the right eye (closer than the left one)?
                p = scalePoint(rightEyePos, imageWidth, imageHeight);
                if (isTouchingEye(lastX, lastY, p.x, p.y, touchRadius)) rightDragging = true;

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                clearDrag();
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                boolean dragging = (leftDragging || rightDragging);
                if (dragging)
                {
                    p = viewToImage(x, y);
                    deltaX = p.x - lastX;
                    deltaY = p.y - lastY;
                    lastX = p.x;
                    lastY = p.y;

                    PointF lp = scalePoint(leftEyePos, imageWidth, imageHeight);
                    PointF rp = scalePoint(rightEyePos, imageWidth, imageHeight);

                    if (leftDragging)
                    {
                        lp.x += deltaX;
                        lp.y += deltaY;
                        // Keeps the eye at least one pixel inside the image. E.g. with width 500,
                        // x stays between 1 and 498.
                        if (lp.x < 1) lp.x = 1;
                        if (lp.x >= imageWidth - 1) lp.x = imageWidth - 2;
                        if (lp.y < 1) lp.y = 1;
                        if (lp.y >= imageHeight - 1) lp.y = imageHeight - 2;
                        leftEyePos = unscalePoint(lp, imageWidth, imageHeight);
                    }
                    if (rightDragging)
                    {
                        rp.x += deltaX;
                        rp.y += deltaY;
                        if (rp.x < 1) rp.x = 1;
                        if (rp.x >= imageWidth - 1) rp.x = imageWidth - 2;
                        if (rp.y < 1) rp.y = 1;
                        if (rp.y >= imageHeight - 1) rp.y = imageHeight - 2;
                        rightEyePos = unscalePoint(rp, imageWidth, imageHeight);
                    }
                }
                invalidate();
                break;

            default:
                break;
        }
        return true;
    }

    private void clearDrag()
    {
        leftDragging = false;
        rightDragging = false;
    }

    /**
     * Uses a square box of half-size touchRadius, so a corner hit may lie up to about 1.41 radii
     * away. On a hit it updates minDistance and clears both flags, so the caller must set its own
     * flag after the call.
     */
    private boolean isTouchingEye(float x, float y, float ex, float ey, float touchRadius)
    {
        PointF p = new PointF(ex, ey);
        if (x > p.x - touchRadius && x < p.x + touchRadius && y > p.y - touchRadius && y < p.y + touchRadius)
        {
            // We're in the right spot.  Find the distance to this eye.
            float dx = x - p.x;
            float dy = y - p.y;
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (distance < minDistance)
            {
                minDistance = distance;
                clearDrag();
                return true;
            }
        }
        return false;
    }

    // Passes the event on to the default ImageView handling
    @Override
    public boolean onTouch(View v, MotionEvent e) { return super.onTouchEvent(e); }

    //////////////////////////////////////////////////////////////////////////
    // Draws the eye markers and, while an eye is dragged, a zoomed view of it
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Paints are created on the first draw and reused afterwards.
        if (ringPaint == null)
        {
            ringPaint = new Paint();
            ringPaint.setStrokeWidth(AppUtils.dpToPx(3.0f, getResources()));
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(getResources().getColor(R.color.primary));
        }
        if (fillPaint == null)
        {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setARGB(255, 255, 255, 255);
        }
        if (framePaint == null)
        {
            framePaint = new Paint();
            framePaint.setStrokeWidth(AppUtils.dpToPx(3.0f, getResources()));
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setARGB(255, 255, 255, 255);
        }
        if (shadowPaint == null)
        {
            shadowPaint = new Paint();
            shadowPaint.setStrokeWidth(AppUtils.dpToPx(6.0f, getResources()));
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setARGB(255, 50, 50, 50);
        }
        if (crosshairPaint == null)
        {
            crosshairPaint = new Paint();
            crosshairPaint.setStrokeWidth(AppUtils.dpToPx(2.0f, getResources()));
            crosshairPaint.setStyle(Paint.Style.STROKE);
            crosshairPaint.setARGB(255, 50, 50, 50);
        }
        if (textPaint == null)
        {
            textPaint = new Paint();
            textPaint.setARGB(255, 255, 255, 255);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.helpFontSize));
        }

        // Draw the rings around the eye locations
        if (bitmap != null)
        {
            PointF imagePoint = scalePoint(leftEyePos, imageWidth, imageHeight);
            PointF leftEye = imageToView(imagePoint);

            imagePoint = scalePoint(rightEyePos, imageWidth, imageHeight);
            PointF rightEye = imageToView(imagePoint);

            String text = getResources().getString(R.string.label_eye);
            float stringWidth = textPaint.measureText(text, 0, text.length());
            float stringHeight = textPaint.descent() - textPaint.ascent();
            int radius = (int) AppUtils.dpToPx(5.0f, getResources());
            canvas.drawCircle(leftEye.x, leftEye.y, radius, fillPaint);
            canvas.drawCircle(leftEye.x, leftEye.y, radius, crosshairPaint);
            // The 6 dp dark ring is drawn under the 3 dp coloured ring to give it a dark border.
            canvas.drawCircle(leftEye.x, leftEye.y, radius * 4, shadowPaint);
            canvas.drawCircle(leftEye.x, leftEye.y, radius * 4, ringPaint);
            // The label's baseline sits the dot radius plus one text height above the eye centre.
            canvas.drawText(text, leftEye.x - stringWidth / 2, leftEye.y - radius - stringHeight, textPaint);

            canvas.drawCircle(rightEye.x, rightEye.y, radius, fillPaint);
            canvas.drawCircle(rightEye.x, rightEye.y, radius, crosshairPaint);
            canvas.drawCircle(rightEye.x, rightEye.y, radius * 4, shadowPaint);
            canvas.drawCircle(rightEye.x, rightEye.y, radius * 4, ringPaint);
            canvas.drawText(text, rightEye.x - stringWidth / 2, rightEye.y - radius - stringHeight, textPaint);

            // We need to map the screen coordinates to image coordinates.  But we don't know the image location or
            // the view size until we draw the image.  We can get it here, though, then cache it.
            if (imageBounds == null)
            {
                PointF p1, p2, p3;
                RectF rf = null;
                if (bitmap != null)
                {
                    p1 = new PointF(0.0f, 0.0f);
                    p2 = new PointF(imageWidth - 1, 0.0f);
                    p3 = new PointF(0.0f, imageHeight - 1);

                    p1 = imageToView(p1);
                    p2 = imageToView(p2);
                    p3 = imageToView(p3);

                    rf = new RectF(p1.x, p1.y, p2.x, p3.y);
                }
                imageBounds = rf;
            }
            // The zoom box is 30% of the displayed image width and shows a square 20% of the image
            // width around the eye.
            float boxSize = imageBounds.width() * 0.3f;
            float sourceSize = imageWidth * 0.2f;
            PointF p = null;

            if (leftDragging)
            {
                p = leftEye;
            }
            if (rightDragging)
            {
                p = rightEye;
            }

            if (p != null)
            {
                float left = p.x - 0.5F * boxSize;
                if (left < 0) left = 0;
                // The box is placed above the eye so the finger does not cover it, and clamped
                // only at the left and top. E.g. with boxSize 300 and the eye at (400,600), the
                // box spans 250-550 by 150-450.
                float top = p.y - 1.5F * boxSize;
                if (top < 0) top = 0;
                float right = left + boxSize;
                float bottom = top + boxSize;
                dstRect.set(left, top, right, bottom);

                // Converts the eye's view position back to image pixels through the displayed
                // bounds, so the source square is centred on the eye.
                float cx = (p.x - imageBounds.left) / imageBounds.width() * imageWidth;
                float cy = (p.y - imageBounds.top) / imageBounds.height() * imageHeight;
                int x1 = (int) cx - (int) (sourceSize / 2.0f);
                int y1 = (int) cy - (int) (sourceSize / 2.0f);
                int x2 = (int) cx + (int) (sourceSize / 2.0f);
                int y2 = (int) cy + (int) (sourceSize / 2.0f);
                srcRect.set(x1, y1, x2, y2);

                canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                canvas.drawRect(dstRect, framePaint);

                float cx2 = left + (right - left) / 2.0f;
                float cy2 = top + (bottom - top) / 2.0f;
                float radius2 = (int) AppUtils.dpToPx(10.0f, getResources());
                // The source square is centred on the eye, so the centre of the box marks the eye
                // position.
                canvas.drawCircle(cx2, cy2, radius2, fillPaint);
            }
        }
    }

}
