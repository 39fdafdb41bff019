/*
 * An Android SurfaceView that shows a photo fitted inside the view and lets the user drag the four
 * corners of a face rectangle and two eye markers over it. Loading starts asynchronously once both
 * an image path and a non-zero surface size are known; setImagePath and surfaceChanged each call
 * startLoading, and onBitmapLoaded takes the result. Marker positions are kept as fractions of the
 * image in rawLeftEye, rawRightEye and rawFaceRect. onTouch maps touches into that space through
 * imageRect, onPressAt chooses the grabbed handle and onDragTo moves it under clamping rules.
 * onDraw maps the fractions back to the screen to paint shading, handles and a magnified inset of
 * the eye being dragged.
 */
package com.brirato.niceeyesfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.brirato.util.AppLog;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.BitmapResult;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Acts as its own surface callback and touch listener; both are registered in initView, so every
 * constructor wires them up.
 */
public class SurfaceViewLocateFace extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {


    /**
     * Used for string resources and the progress dialog, and cast to Activity in onBitmapLoaded to
     * reach the application's analytics tracker.
     */
    private Context context;
    private Bitmap bitmap;
    /**
     * Screen rectangle the bitmap is drawn into, in view pixels. It stays null until both the
     * bitmap and the view size are known, and onTouch and onDraw compute it lazily if it is still
     * null.
     */
    private Rect imageRect;
    /**
     * Set only by surfaceChanged; while these are zero, startLoading will not start a load.
     */
    private int viewWidth, viewHeight;
    private int bitmapWidth, bitmapHeight;
    private String imagePath;
    /**
     * True while a LoadBitmapTask is running, so a second call to startLoading does not start a
     * duplicate load.
     */
    private boolean loading;

    // Eye positions and face rectangle, normalized to the image (0..1)
    PointF rawLeftEye;
    /**
     * The getters return these same objects, and onDragTo changes their fields in place, so a
     * caller holding one sees later drags.
     */
    PointF rawRightEye;
    RectF rawFaceRect;

    /**
     * Screen-space positions recomputed on every frame from the raw fractions. initDrawObjects
     * allocates them once, and they are reused after that.
     */
    private PointF leftEyeScreen;
    private PointF rightEyeScreen;
    private RectF faceScreen;
    /**
     * Eye positions in bitmap pixels. They are used only to pick the source square for the zoom
     * inset.
     */
    private Point leftEyeBitmap;
    private Point rightEyeBitmap;


    SurfaceHolder holder;


    /**
     * Previous touch position in normalized image units. onDragTo moves a handle by the difference
     * from this point, not to the absolute touch point.
     */
    private float lastTouchX;
    private float lastTouchY;

    /**
     * onPressAt sets at most one of these flags. It sets either one corner or, when no corner is
     * hit, at most one eye. Up and cancel clear them all.
     */
    private boolean dragTopLeft = false;
    private boolean dragTopRight = false;
    private boolean dragBottomLeft = false;
    private boolean dragBottomRight = false;
    private boolean dragLeftEye = false;
    private boolean dragRightEye = false;

    /**
     * Reused source (bitmap pixels) and destination (screen) rectangles for the eye zoom insets.
     */
    private Rect leftEyeSrcRect = new Rect();
    private Rect rightEyeSrcRect = new Rect();
    private RectF leftEyeDstRect = new RectF();
    private RectF rightEyeDstRect = new RectF();

    /**
     * Created on the first draw by initPaints and kept after that.
     */
    private Paint strokePaint = null;
    private Paint shadePaint = null;
    private Paint fillPaint = null;
    private Paint outlinePaint = null;

    /**
     * Static, so every instance of this view shares one dialog reference.
     */
    static ProgressDialog loadingDialog = null;

    private void initView(Context context) {
        this.context = context;

        // Default markers in normalized units: eyes a third of the way down, one at a third and
        // one at two thirds across, and the face rectangle inset by a tenth on every side.
        rawLeftEye = new PointF(0.33f, 0.33f);
        rawRightEye = new PointF(0.66f, 0.33f);
        rawFaceRect = new RectF(0.1f, 0.1f, 0.9f, 0.9f);


        imageRect = null;
        imagePath = null;
        bitmap = null;
        bitmapWidth = 0;
        bitmapHeight = 0;
        loading = false;

        // Registering the callback is what makes surfaceChanged supply the view size, which
        // loading and layout depend on.
        holder = getHolder();
        holder.addCallback(this);

        this.setOnTouchListener(this);
        setFocusable(true);
    }



    /**
     * All three constructors end in initView, so the state is the same however the view is built.
     */
    public SurfaceViewLocateFace(Context context) {
        super(context);
        initView(context);
    }

    public SurfaceViewLocateFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SurfaceViewLocateFace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void startLoading() {
        // setImagePath and surfaceChanged both call this, so the load starts on whichever call
        // arrives second. A loaded bitmap blocks any reload until recycleBitmap sets it back to
        // null.
        if (bitmap == null &&
            viewWidth > 0 && viewHeight > 0 &&
            imagePath != null && !imagePath.isEmpty() &&
            !loading) {

            loading = true;
            LoadBitmapTask loadTask = new LoadBitmapTask(this, imagePath, viewWidth, viewHeight, true);
            loadTask.execute();
        }
    }

    //----------------------------------------------------------------------------------------------
    public void onBitmapLoaded(BitmapResult result) {
        // Cleared before the result is checked, so after a failure a later setImagePath or
        // surfaceChanged can try the load again.
        loading = false;
        // On failure the error is logged and an analytics event carrying the image path and status
        // is sent. The bitmap stays null, so onDraw paints nothing and onTouch ignores touches.
        if (result.bitmap == null) {
            AppLog.error("SVLocateFace", "Load Bitmap Error: " + result.status);
            ((NiceEyesApp) ((Activity) context).getApplication()).getTracker(NiceEyesApp.TrackerId.APP_TRACKER)
                    .send(new HitBuilders.EventBuilder()
                    .setCategory("AppError")
                    .setAction("LoadBitmapError_locateface")
                    .setLabel(imagePath)
                    .setValue(result.status)
                    .build());
            return;
        }
        bitmap = result.bitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // The fit rectangle depends on the bitmap's size, so it can only be computed now.
        imageRect = computeImageRect();
        // postInvalidate queues a redraw and, unlike invalidate, may be called from any thread.
        this.postInvalidate();
    }

    //----------------------------------------------------------------------------------------------
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        startLoading();
    }

    //----------------------------------------------------------------------------------------------
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size passed here is the only source of viewWidth and viewHeight.
        viewWidth = width;
        viewHeight = height;
        startLoading();
        // The fit depends on the view size. While no bitmap is loaded this yields null, and
        // onBitmapLoaded computes it later.
        imageRect = computeImageRect();
    }

    //----------------------------------------------------------------------------------------------
    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView does not call onDraw by default; clearing the will-not-draw flag lets
        // invalidate trigger onDraw.
        setWillNotDraw(false);
    }

    //----------------------------------------------------------------------------------------------
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Runs when the surface goes away, so a loading dialog does not outlive the view's
        // surface.
        dismissLoadingDialog();
    }

    //----------------------------------------------------------------------------------------------
    public void recycleBitmap() {
        // Setting the field to null after recycling stops onDraw and onTouch from using the freed
        // bitmap, and lets a later startLoading load it again.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    public PointF getLeftEye() {
        // Returns the live object rather than a copy; its values are fractions of the image, with
        // 0 at the left or top edge and 1 at the right or bottom edge.
        return rawLeftEye;
    }

    //----------------------------------------------------------------------------------------------
    public PointF getRightEye() {
        return rawRightEye;
    }

    //----------------------------------------------------------------------------------------------
    public RectF getFaceRect() {
        return rawFaceRect;
    }

    //----------------------------------------------------------------------------------------------
    public void setLeftEye(PointF e) {
        // Keeps the caller's object itself, so later drags change that object.
        this.rawLeftEye = e;
        this.invalidate();
    }

    //----------------------------------------------------------------------------------------------
    public void setRightEye(PointF e) {
        this.rawRightEye = e;
        this.invalidate();
    }

    //----------------------------------------------------------------------------------------------
    public void setFaceRect(RectF e) {
        this.rawFaceRect = e;
        this.invalidate();
    }

    //----------------------------------------------------------------------------------------------
    // Fits the bitmap inside the view keeping its aspect ratio, centered
    private Rect computeImageRect() {
        // Returns null when the bitmap or either size is missing. Example with a 400x300 bitmap in
        // a 1000x500 view: the ratio 1.33 is below 2.0, so h=500, w=(int)(500/300*400)=666,
        // l=(1000-666)/2=167, giving Rect(167,0,833,500).
        Rect result = null;
        if (bitmap != null &&
                bitmapWidth >= 1 && bitmapHeight >= 1 &&
                viewWidth >= 1 && viewHeight >= 1) {
            if (((double) bitmapWidth / bitmapHeight) < ((double) viewWidth / viewHeight)) {
                int h = viewHeight;
                int w = (int) ((double) h / bitmapHeight * bitmapWidth);
                int l = (int) ((viewWidth - w) / 2.0);
                result = new Rect(l, 0, l + w, h);
            } else {
                // Example with a 300x400 bitmap in a 600x1000 view: the ratio 0.75 is not below
                // 0.6, so w=600, h=600/300*400=800, t=(1000-800)/2=100, giving
                // Rect(0,100,600,900).
                int w = viewWidth;
                int h = (int) ((double) w / bitmapWidth * bitmapHeight);
                int t = (int) ((viewHeight - h) / 2.0);
                result = new Rect(0, t, w, t + h);
            }
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    private void resetDragFlags() {
        dragTopLeft = false;
        dragTopRight = false;
        dragBottomLeft = false;
        dragBottomRight = false;
        dragLeftEye = false;
        dragRightEye = false;
    }

    //----------------------------------------------------------------------------------------------
    public boolean onTouch(View v, MotionEvent event) {
        boolean res = false;
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) { ;;; }
        // With no bitmap loaded, every touch returns false and nothing changes.
        if (bitmap != null) {
            if (imageRect == null) {
                imageRect = computeImageRect();
                if (imageRect == null)
                    return res;
            }
            float realX = event.getX();
            float realY = event.getY();
            // Converts to image fractions. With imageRect (167,0,833,500), a touch at x=500 gives
            // (500-167)/666 = 0.5.
            float x = (realX - imageRect.left) / imageRect.width();
            float y = (realY - imageRect.top) / imageRect.height();
            // Grab radius is a tenth of the image's width or height around each handle; onDragTo
            // halves it to get its minimum gaps.
            float tolerance = 0.1f;
            // only touches inside the bounds of the image are handled
            if (!(x < 0 || x > 1 || y < 0 || y > 1)) {
                res = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onPressAt(x, y, tolerance);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Redraws on every move so the handle and the zoom inset follow the
                        // finger.
                        onDragTo(x, y, tolerance);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        resetDragFlags();
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The final position is applied before the flags are cleared.
                        onTouchUp(x, y, tolerance);
                        invalidate();
                        break;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // a gesture that ends outside the image ends the drag too
                resetDragFlags();
                invalidate();
            }
        }
        return res;
    }

    //----------------------------------------------------------------------------------------------
    private void onPressAt(float x, float y, float tolerance) {
        // Clears any grab left from an earlier gesture, so a press that hits nothing leaves no
        // handle active.
        resetDragFlags();
        if (rawFaceRect == null || rawLeftEye == null || rawRightEye == null)
            return;
        // Start point for the deltas that onDragTo applies.
        lastTouchX = x;
        lastTouchY = y;
        // Each corner is hit when the touch falls inside a square of plus or minus tolerance
        // around it. The corners are tested in the order top-left, top-right, bottom-left,
        // bottom-right, so when corners overlap on a small rectangle the first match wins. Eyes
        // are tested only when no corner is hit.
        if (x > rawFaceRect.left - tolerance && x < rawFaceRect.left + tolerance && y > rawFaceRect.top - tolerance && y < rawFaceRect.top + tolerance) {
            dragTopLeft = true;
        } else if (x > rawFaceRect.right - tolerance && x < rawFaceRect.right + tolerance && y > rawFaceRect.top - tolerance && y < rawFaceRect.top + tolerance) {
            dragTopRight = true;
        } else if (x > rawFaceRect.left - tolerance && x < rawFaceRect.left + tolerance && y > rawFaceRect.bottom - tolerance && y < rawFaceRect.bottom + tolerance) {
            dragBottomLeft = true;
        } else if (x > rawFaceRect.right - tolerance && x < rawFaceRect.right + tolerance && y > rawFaceRect.bottom - tolerance && y < rawFaceRect.bottom + tolerance) {
            dragBottomRight = true;
        } else {
            if (x > rawLeftEye.x - tolerance && x < rawLeftEye.x + tolerance && y > rawLeftEye.y - tolerance && y < rawLeftEye.y + tolerance) {
                dragLeftEye = true;
            }
            if (x > rawRightEye.x - tolerance && x < rawRightEye.x + tolerance && y > rawRightEye.y - tolerance && y < rawRightEye.y + tolerance) {
                dragRightEye = true;
            }
            if (dragLeftEye && dragRightEye) {
                // both eyes are within reach: keep the closer one
                double d1 = Math.sqrt(Math.abs(x - rawLeftEye.x) * Math.abs(x - rawLeftEye.x) + Math.abs(y - rawLeftEye.y) * Math.abs(y - rawLeftEye.y));
                double d2 = Math.sqrt(Math.abs(x - rawRightEye.x) * Math.abs(x - rawRightEye.x) + Math.abs(y - rawRightEye.y) * Math.abs(y - rawRightEye.y));
                if (d1 < d2) {
                    dragRightEye = false;
                } else {
                    dragLeftEye = false;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void onTouchUp(float x, float y, float tolerance) {
        // Applies the movement since the last move event before the grab is released, so that last
        // bit of motion is not lost.
        onDragTo(x, y, tolerance);
        resetDragFlags();
    }

    //----------------------------------------------------------------------------------------------
    private void onDragTo(float x, float y, float tolerance) {
        // Half the grab tolerance, 0.05 from onTouch, is used as the minimum gap between opposite
        // edges, between the eyes and the edges, and between the two eyes.
        tolerance /= 2;
        if (rawFaceRect == null || rawLeftEye == null || rawRightEye == null)
            return;
        float dx = x - lastTouchX;
        float dy = y - lastTouchY;
        lastTouchX = x;
        lastTouchY = y;
        // A corner moves by the delta, then is clamped so the rectangle keeps its minimum width
        // and height and still encloses both eyes with a margin. Example: eyes at x 0.33 and 0.66,
        // left edge dragged to 0.40, limit 0.33-0.05=0.28, so left becomes 0.28.
        if (dragTopLeft) {
            rawFaceRect.left += dx;
            rawFaceRect.top += dy;
            if (rawFaceRect.left > rawFaceRect.right - tolerance)
                rawFaceRect.left = rawFaceRect.right - tolerance;
            if (rawFaceRect.top > rawFaceRect.bottom - tolerance)
                rawFaceRect.top = rawFaceRect.bottom - tolerance;
            float l = Math.min(rawLeftEye.x, rawRightEye.x) - tolerance;
            if (rawFaceRect.left > l)
                rawFaceRect.left = l;
            float t = Math.min(rawLeftEye.y, rawRightEye.y) - tolerance;
            if (rawFaceRect.top > t)
                rawFaceRect.top = t;
        }
        if (dragTopRight) {
            rawFaceRect.right += dx;
            rawFaceRect.top += dy;
            if (rawFaceRect.right < rawFaceRect.left + tolerance)
                rawFaceRect.right = rawFaceRect.left + tolerance;
            if (rawFaceRect.top > rawFaceRect.bottom - tolerance)
                rawFaceRect.top = rawFaceRect.bottom - tolerance;
            float r = Math.max(rawLeftEye.x, rawRightEye.x) + tolerance;
            if (rawFaceRect.right < r)
                rawFaceRect.right = r;
            float t = Math.min(rawLeftEye.y, rawRightEye.y) - tolerance;
            if (rawFaceRect.top > t)
                rawFaceRect.top = t;

        }
        if (dragBottomLeft) {
            rawFaceRect.left += dx;
            rawFaceRect.bottom += dy;
            if (rawFaceRect.left > rawFaceRect.right - tolerance)
                rawFaceRect.left = rawFaceRect.right - tolerance;
            if (rawFaceRect.bottom < rawFaceRect.top + tolerance)
                rawFaceRect.bottom = rawFaceRect.top + tolerance;
            float l = Math.min(rawLeftEye.x, rawRightEye.x) - tolerance;
            if (rawFaceRect.left > l)
                rawFaceRect.left = l;
            float b = Math.max(rawLeftEye.y, rawRightEye.y) + tolerance;
            if (rawFaceRect.bottom < b)
                rawFaceRect.bottom = b;

        }
        if (dragBottomRight) {
            rawFaceRect.right += dx;
            rawFaceRect.bottom += dy;
            if (rawFaceRect.right < rawFaceRect.left + tolerance)
                rawFaceRect.right = rawFaceRect.left + tolerance;
            if (rawFaceRect.bottom < rawFaceRect.top + tolerance)
                rawFaceRect.bottom = rawFaceRect.top + tolerance;
            float r = Math.max(rawLeftEye.x, rawRightEye.x) + tolerance;
            if (rawFaceRect.right < r)
                rawFaceRect.right = r;
            float b = Math.max(rawLeftEye.y, rawRightEye.y) + tolerance;
            if (rawFaceRect.bottom < b)
                rawFaceRect.bottom = b;
        }
        // An eye moves by the delta, then is held inside the face rectangle by the margin and at
        // least one margin left of the right eye. Example: right eye at 0.66, left eye dragged to
        // 0.70, so it is capped at 0.61.
        if (dragLeftEye) {
            rawLeftEye.x += dx;
            rawLeftEye.y += dy;
            if (rawLeftEye.x < rawFaceRect.left + tolerance)
                rawLeftEye.x = rawFaceRect.left + tolerance;
            if (rawLeftEye.x >= rawFaceRect.right - tolerance)
                rawLeftEye.x = rawFaceRect.right - tolerance;
            if (rawLeftEye.y <= rawFaceRect.top + tolerance)
                rawLeftEye.y = rawFaceRect.top + tolerance;
            if (rawLeftEye.y >= rawFaceRect.bottom - tolerance)
                rawLeftEye.y = rawFaceRect.bottom - tolerance;
            if (rawLeftEye.x >= rawRightEye.x - tolerance)
                rawLeftEye.x = rawRightEye.x - tolerance;
        }
        // Mirrors the left-eye rules: inside the face rectangle, and at least one margin right of
        // the left eye.
        if (dragRightEye) {
            rawRightEye.x += dx;
            rawRightEye.y += dy;
            if (rawRightEye.x <= rawFaceRect.left + tolerance)
                rawRightEye.x = rawFaceRect.left + tolerance;
            if (rawRightEye.x >= rawFaceRect.right - tolerance)
                rawRightEye.x = rawFaceRect.right - tolerance;
            if (rawRightEye.y <= rawFaceRect.top + tolerance)
                rawRightEye.y = rawFaceRect.top + tolerance;
            if (rawRightEye.y >= rawFaceRect.bottom - tolerance)
                rawRightEye.y = rawFaceRect.bottom - tolerance;
            if (rawRightEye.x <= rawLeftEye.x + tolerance)
                rawRightEye.x = rawLeftEye.x + tolerance;
        }
        // verificar limites
        if (rawFaceRect.left < 0.01)
            rawFaceRect.left = 0.01f;
        if (rawFaceRect.right > 0.99)
            rawFaceRect.right = 0.99f;
        // These bounds run last, so they override the eye-based limits above. They clamp left and
        // top from below and right and bottom from above.
        if (rawFaceRect.top < 0.01)
            rawFaceRect.top = 0.01f;
        if (rawFaceRect.bottom > 0.99f)
            rawFaceRect.bottom = 0.99f;
    }

    //----------------------------------------------------------------------------------------------
    private void initPaints() {
        // Rebuilds all four paints if any is missing. Shade is half-transparent black, stroke is
        // 2dp near-opaque white, fill is white, and outline is a dark grey line of default width.
        if (fillPaint == null || shadePaint == null || strokePaint == null || outlinePaint == null) {
            shadePaint = new Paint();
            shadePaint.setARGB(125, 0, 0, 0);
            strokePaint = new Paint();
            strokePaint.setStrokeWidth(AppUtils.dpToPx(2.0f, getResources()));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setARGB(220, 255, 255, 255);
            fillPaint = new Paint();
            fillPaint.setARGB(220, 255, 255, 255);
            outlinePaint = new Paint();
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setARGB(220, 50, 50, 50);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void initDrawObjects() {
        // Allocated on the first draw and reused after that; onDraw overwrites every field before
        // use.
        if (leftEyeScreen == null || rightEyeScreen == null || faceScreen == null) {
            leftEyeScreen = new PointF(0, 0);
            rightEyeScreen = new PointF(0, 0);
            faceScreen = new RectF(0, 0, 0, 0);
        }
        if (leftEyeBitmap == null || rightEyeBitmap == null) {
            leftEyeBitmap = new Point();
            rightEyeBitmap = new Point();
        }
    }

    //----------------------------------------------------------------------------------------------
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // Draws nothing while the surface is missing or not valid.
        if(holder == null || holder.getSurface() == null || ! holder.getSurface().isValid())
            return;
        canvas.drawColor(Color.TRANSPARENT);
        if (bitmap != null) {
            if (imageRect == null) {
                imageRect = computeImageRect();
                if (imageRect == null)
                    return;
            }
            initPaints();
            initDrawObjects();

            // Maps fractions to view pixels. With imageRect (167,0,833,500), the left eye at
            // (0.33,0.33) lands at x=0.33*666+167 ≈ 386.8, y=0.33*500=165.
            leftEyeScreen.x = rawLeftEye.x * imageRect.width() + imageRect.left;
            leftEyeScreen.y = rawLeftEye.y * imageRect.height() + imageRect.top;
            rightEyeScreen.x = rawRightEye.x * imageRect.width() + imageRect.left;
            rightEyeScreen.y = rawRightEye.y * imageRect.height() + imageRect.top;
            faceScreen.left = rawFaceRect.left * imageRect.width() + imageRect.left;
            faceScreen.right = rawFaceRect.right * imageRect.width() + imageRect.left;
            faceScreen.top = rawFaceRect.top * imageRect.height() + imageRect.top;
            faceScreen.bottom = rawFaceRect.bottom * imageRect.height() + imageRect.top;

            // Maps fractions to bitmap pixels, truncated. For a 400x300 bitmap the default left
            // eye is (132,99).
            leftEyeBitmap.x = (int)(rawLeftEye.x * bitmapWidth);
            leftEyeBitmap.y = (int)(rawLeftEye.y * bitmapHeight);
            rightEyeBitmap.x = (int)(rawRightEye.x * bitmapWidth);
            rightEyeBitmap.y = (int)(rawRightEye.y * bitmapHeight);


            if (bitmap != null && imageRect != null) {
                canvas.drawBitmap(bitmap, null, imageRect, null);
            }
            // Four shade strips darken the image outside the face rectangle without overlapping:
            // full-height strips left and right of it, then strips above and below it between its
            // left and right edges.
            canvas.drawRect(imageRect.left, imageRect.top, faceScreen.left, imageRect.bottom, shadePaint);
            canvas.drawRect(faceScreen.right, imageRect.top, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(faceScreen.left, imageRect.top, faceScreen.right, faceScreen.top, shadePaint);
            canvas.drawRect(faceScreen.left, faceScreen.bottom, faceScreen.right, imageRect.bottom, shadePaint);
            canvas.drawRect(faceScreen, strokePaint);
            // A one-pixel-wider dark outline around the white stroke keeps the frame visible on
            // light images.
            canvas.drawRect(faceScreen.left - 1, faceScreen.top - 1, faceScreen.right + 1, faceScreen.bottom + 1, outlinePaint);
            // Corner handles are 5dp filled dots, each ringed by an outline circle one pixel
            // larger.
            int r = (int)AppUtils.dpToPx(5.0f, getResources());
            canvas.drawCircle(faceScreen.left, faceScreen.top, r, fillPaint);
            canvas.drawCircle(faceScreen.right, faceScreen.top, r, fillPaint);
            canvas.drawCircle(faceScreen.right, faceScreen.bottom, r, fillPaint);
            canvas.drawCircle(faceScreen.left, faceScreen.bottom, r, fillPaint);
            canvas.drawCircle(faceScreen.left, faceScreen.top, r + 1, outlinePaint);
            canvas.drawCircle(faceScreen.right, faceScreen.top, r + 1, outlinePaint);
            canvas.drawCircle(faceScreen.right, faceScreen.bottom, r + 1, outlinePaint);
            canvas.drawCircle(faceScreen.left, faceScreen.bottom, r + 1, outlinePaint);
            // Each eye marker is a 5dp dot inside a square whose half-side is 20dp, so the square
            // is 40dp across.
            int sr = (int)AppUtils.dpToPx(20, getResources());
            int sc = (int)AppUtils.dpToPx(5, getResources());
            canvas.drawCircle(leftEyeScreen.x, leftEyeScreen.y, sc, fillPaint);
            canvas.drawCircle(rightEyeScreen.x, rightEyeScreen.y, sc, fillPaint);
            canvas.drawCircle(leftEyeScreen.x, leftEyeScreen.y, sc, outlinePaint);
            canvas.drawCircle(rightEyeScreen.x, rightEyeScreen.y, sc, outlinePaint);
            canvas.drawRect(leftEyeScreen.x - sr, leftEyeScreen.y - sr, leftEyeScreen.x + sr, leftEyeScreen.y + sr, strokePaint);
            canvas.drawRect(rightEyeScreen.x - sr, rightEyeScreen.y - sr, rightEyeScreen.x + sr, rightEyeScreen.y + sr, strokePaint);
            canvas.drawRect(leftEyeScreen.x - sr - 1, leftEyeScreen.y - sr - 1, leftEyeScreen.x + sr + 1, leftEyeScreen.y + sr + 1, outlinePaint);
            canvas.drawRect(rightEyeScreen.x - sr - 1, rightEyeScreen.y - sr - 1, rightEyeScreen.x + sr + 1, rightEyeScreen.y + sr + 1, outlinePaint);


            // Draw Zoom
            int zf = (int)AppUtils.dpToPx(100.0f, getResources());
            // The 100dp inset is centered horizontally on the eye, and its top sits one and a half
            // inset heights above the eye, so it appears above the finger. Its left and top are
            // clamped at zero at the view edge.
            if (dragLeftEye) {
                float zl = leftEyeScreen.x - zf * 0.5f;
                if (zl < 0)
                    zl = 0;
                float zt = leftEyeScreen.y - zf * 1.5f;
                if (zt < 0)
                    zt = 0;
                float zr = zl + zf;
                float zb = zt + zf;
                leftEyeDstRect.set(zl, zt, zr, zb);
                // The source square's half-side is a sixth of the horizontal eye spacing in bitmap
                // pixels. With eyes at x 132 and 264, eyeD=22, so a 44x44 pixel patch around the
                // eye fills the inset.
                int eyeD = (int)((rightEyeBitmap.x - leftEyeBitmap.x) / 6.0f);
                leftEyeSrcRect.set(leftEyeBitmap.x - eyeD, leftEyeBitmap.y - eyeD, leftEyeBitmap.x + eyeD, leftEyeBitmap.y + eyeD);
                canvas.drawBitmap(bitmap, leftEyeSrcRect, leftEyeDstRect, null);
                canvas.drawRect(leftEyeDstRect, strokePaint);
                // A 10dp dot at the inset's center marks the exact eye point.
                canvas.drawCircle(zl + (zr - zl) / 2.0f, zt + (zb - zt) / 2.0f, (int)AppUtils.dpToPx(10.0f, getResources()), fillPaint);
            }
            if (dragRightEye) {
                float zl = rightEyeScreen.x - zf * 0.5f;
                if (zl < 0)
                    zl = 0;
                float zt = rightEyeScreen.y - zf * 1.5f;
                if (zt < 0)
                    zt = 0;
                float zr = zl + zf;
                float zb = zt + zf;
                rightEyeDstRect.set(zl, zt, zr, zb);
                // Uses the same spacing formula as the left inset, so both zoom levels match.
                int eyeD = (int)((rightEyeBitmap.x - leftEyeBitmap.x) / 6.0f);
                rightEyeSrcRect.set(rightEyeBitmap.x - eyeD, rightEyeBitmap.y - eyeD, rightEyeBitmap.x + eyeD, rightEyeBitmap.y + eyeD);
                canvas.drawBitmap(bitmap, rightEyeSrcRect, rightEyeDstRect, null);
                canvas.drawRect(rightEyeDstRect, strokePaint);
                canvas.drawCircle(zl + (zr - zl) / 2.0f, zt + (zb - zt) / 2.0f, (int)AppUtils.dpToPx(10.0f, getResources()), fillPaint);
            }



        }
    }

    //----------------------------------------------------------------------------------------------
    final void showLoadingDialog() {
        // A new dialog is created only when none is showing. Because the field is static, all
        // instances share that one dialog.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setTitle(context.getString(R.string.dialog_progress_title_loadimage));
            loadingDialog.setMessage(context.getString(R.string.dialog_progress_msg_loadimage));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(true);
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
        }
    }

    //----------------------------------------------------------------------------------------------
    final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Dropping the static reference means the next showLoadingDialog builds a fresh
            // dialog.
            loadingDialog = null;
        }
    }

}
