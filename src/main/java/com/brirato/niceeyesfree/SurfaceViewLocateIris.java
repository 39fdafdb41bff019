/*
 * Shows two cropped eye regions of a photo, one above the other, in a SurfaceView, and lets the
 * user drag handles for each iris centre, each iris radius and the two end points of each upper
 * and lower eyelid. setEyePoints seeds normalized iris parameters from two eye positions, and
 * setImagePath cuts an image-pixel crop rect around each eye. surfaceChanged lays out two screen
 * display rects; once both the image and the surface size are known, startLoadingImages fetches
 * the crops and toScreenCoordinates maps the parameters into view pixels. Touch handling picks the
 * nearest handle on down and edits only the screen-space fields on move and up.
 * normalizeParameters maps those edits back into the image-relative ratios that the getters
 * return.
 */
package com.brirato.niceeyesfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brirato.util.AppLog;
import com.brirato.util.BitmapResult;
import com.brirato.util.BitmapSizeReader;
import com.brirato.util.DisplayUtils;

/**
 * Two coordinate spaces are kept side by side: normalized image fractions and ratios, which go in
 * and out through the public setters and getters, and view-pixel values, which drawing and touch
 * use. toScreenCoordinates converts the first into the second, and normalizeParameters converts
 * the second back into the first.
 */
public class SurfaceViewLocateIris extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener
{	
	/**
	 * Used for the dialog, for string resources and, on load failure, cast to Activity to reach
	 * the application's analytics tracker.
	 */
	private Context context;
	
	/**
	 * Set once the image has been chosen; startLoadingImages skips loading while this is null or
	 * empty.
	 */
	private String imagePath;
	/**
	 * True from the moment a load task starts until onImagesLoaded runs, so that a second
	 * surfaceChanged cannot start a duplicate load.
	 */
	private boolean loading;
	/**
	 * Gates the work in surfaceChanged: the crop rects and iris parameters exist only after
	 * setImagePath has run.
	 */
	private boolean imageSet;
	/**
	 * Full pixel size of the source image as reported by BitmapSizeReader; normalized fractions
	 * are multiplied by these to get image pixels.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Crop regions around each eye, in image-pixel coordinates; built by computeCropRects and kept
	 * inside the image by clampRect.
	 */
	private Rect leftCropRect;
	private Rect rightCropRect;
	
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Height over width (2/3) shared by the crop rects and the display rects, so a crop stretches
	 * into its display rect at one scale on both axes.
	 */
	float aspectRatio = (float) 2.0 / (float) 3.0;
	/**
	 * Static, so one dialog reference is shared by every instance of this view.
	 */
	static ProgressDialog progressDialog = null;
	
	/**
	 * Screen rects the two crops are drawn into: left eye in the top one, right eye in the bottom
	 * one; rebuilt on each surfaceChanged.
	 */
	private Rect leftDisplayRect;
	private Rect rightDisplayRect;
	
	/**
	 * Cropped and scaled eye images delivered by onImagesLoaded; while either is null, onDraw
	 * draws nothing and onTouch ignores events.
	 */
	private Bitmap leftBitmap;
	private Bitmap rightBitmap;
	
	/**
	 * Eye positions as fractions of image width and height, as shown by computeCropRects
	 * multiplying them by imageWidth and imageHeight.
	 */
	private PointF leftEyePoint;
	private PointF rightEyePoint;
	
	/**
	 * Iris centres as fractions of image width and height; they are only written by
	 * setIrisParameters and normalizeParameters.
	 */
	private PointF leftIrisPoint;
	private PointF rightIrisPoint;
	
	/**
	 * Iris centres in view pixels, derived by toScreenCoordinates and moved directly while
	 * dragging.
	 */
	private PointF leftIrisScreenPoint;
	private PointF rightIrisScreenPoint;
	
	/**
	 * Iris radii in view pixels; the radius handle sits at centre x plus this value.
	 */
	private float leftIrisRadius;
	private float rightIrisRadius;
	/**
	 * Radius in image pixels divided by image width, so 0.03 on a 1000-pixel-wide image means a
	 * 30-pixel radius.
	 */
	private float leftIrisRadiusRatio;
	private float rightIrisRadiusRatio;

	/**
	 * Each eyelid end's vertical offset from the iris centre divided by the screen radius; -0.5
	 * places the point half a radius above the centre. Index 1 is the end at centre x minus
	 * radius, index 2 the end at centre x plus radius.
	 */
	private float leftUpperLidRatio1;
	private float leftUpperLidRatio2;
	private float leftLowerLidRatio1;
	private float leftLowerLidRatio2;	
	private float rightUpperLidRatio1;
	private float rightUpperLidRatio2;
	private float rightLowerLidRatio1;
	private float rightLowerLidRatio2;
	
	/**
	 * Screen-pixel vertical offsets of the eyelid ends from their iris centre; upper values are
	 * negative (above) and lower values positive. Since they are relative, the lids follow when
	 * the iris centre is dragged.
	 */
	private float leftUpperLidY1;
	private float leftUpperLidY2;
	private float leftLowerLidY1;
	private float leftLowerLidY2;	
	private float rightUpperLidY1;
	private float rightUpperLidY2;
	private float rightLowerLidY1;
	private float rightLowerLidY2;
	
	/**
	 * Created lazily by initPaints on the first draw that has bitmaps.
	 */
	private Paint pointPaint = null;
	private Paint irisStrokePaint = null;
	private Paint lidStrokePaint = null;
	private Paint lidFillPaint = null;

	/**
	 * All three constructors share init so that the view behaves the same whether built in code or
	 * inflated from a layout.
	 */
	public SurfaceViewLocateIris(Context context)
	{
		super(context);
		init(context);
	}

	public SurfaceViewLocateIris(Context context, AttributeSet attr)
	{
		super(context, attr);
		init(context);
	}

	public SurfaceViewLocateIris(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		init(context);
	}

	/**
	 * Starts with every rect, bitmap and size empty. The view registers itself for surface
	 * lifecycle callbacks and touch events, so surfaceChanged and onTouch drive the rest.
	 */
	private void init(Context context)
	{
		this.context = context;

		leftDisplayRect = null;
		rightDisplayRect = null;
		
		leftCropRect = null;
		rightCropRect = null;
		
		loading = false;
		imageSet = false;
		imagePath = null;
		rightBitmap = null;
		leftBitmap = null;
		
		imageHeight = 0;
		imageWidth = 0;
		surfaceHeight = 0;
		surfaceWidth = 0;
		
		// No handle may be active before the first touch-down picks one.
		clearDragFlags();
		
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		this.setOnTouchListener(this);
        // Allows the view to receive focus.
        setFocusable(true);
	}	
	
	/**
	 * setEyePoints must run first: computeCropRects reads the eye points and would throw a
	 * NullPointerException on null ones.
	 */
	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
		
	    // Only the image's dimensions are needed here; the crops themselves are fetched later by
	    // the load task.
	    Point p = BitmapSizeReader.getSize(this.imagePath);
		this.imageWidth = p.x;
		this.imageHeight = p.y;

		// The crop rects depend on both the eye points and the image size, so they can only be
		// built at this point.
		computeCropRects();
		
		imageSet = true;
		
		// Does nothing until surfaceChanged has supplied a size; in that case the later
		// surfaceChanged starts the load.
		startLoadingImages();
		// The surface may already have its size, and then no surfaceChanged follows to place the
		// handles.
		if (leftDisplayRect != null && rightDisplayRect != null)
			toScreenCoordinates();
	}
	
	/**
	 * Each guard must pass: a bitmap is missing, the surface has a size, a path is set and no load
	 * is in flight. Otherwise the call returns quietly and a later setImagePath or surfaceChanged
	 * tries again.
	 */
	private void startLoadingImages()
	{
		if (leftBitmap == null || rightBitmap == null) // only if the bitmaps aren't computed yet
		{
			if (surfaceWidth > 0 && surfaceHeight > 0)
			{
				if (imagePath != null && !imagePath.isEmpty())
				{
					if (!loading)
					{
						loading = true;
						
						// Frees any single bitmap left from an earlier partial load before both
						// are replaced.
						recycleBitmaps();
						
						// The task gets this view, the surface size and both crop rects; this
						// view's onImagesLoaded receives the result.
						ImageLoadTask imageLoadTask = new ImageLoadTask(this, imagePath, surfaceWidth, surfaceHeight, leftCropRect, rightCropRect, true);
						imageLoadTask.execute();
					}
				}
			}
		}		
	}	
	
	/**
	 * Callback method for handling the loaded images 
	 */
	public void onImagesLoaded(BitmapResult leftResult, BitmapResult rightResult)
	{
		// Cleared first so that, if a bitmap came back null, a later surfaceChanged may start a
		// fresh load through startLoadingImages.
		loading = false;
		
		leftBitmap = leftResult.bitmap;		
		rightBitmap = rightResult.bitmap;
				
		// A null bitmap is logged and sent as an analytics event whose label is the image path and
		// whose value is the error from the result. The view then stays blank, because onDraw
		// needs both bitmaps.
		if (leftBitmap == null)
		{
			AppLog.error("SVLocateIris", "Load Bitmap Error: " + leftResult.error);
			
			// Log
	        Activity activity = (Activity)context;
	        // context must be an Activity whose application is a NiceEyesApp, otherwise these
	        // casts throw ClassCastException.
	        NiceEyesApp app = (NiceEyesApp)activity.getApplication();    

	        Tracker tracker = app.getTracker(TrackerId.APP_TRACKER);
	        
            HitBuilders.EventBuilder builder =
                    new HitBuilders.EventBuilder()
                        .setCategory("AppError")
                        .setAction("LoadBitmapError_locateirisL")
                        .setLabel(this.imagePath)
                        .setValue(leftResult.error);
	        
	        tracker.send(builder.build());
		}
		
		// Checked on its own rather than as an else, so a failure of both images produces two
		// separate events.
		if (rightBitmap == null)
		{
			AppLog.error("SVLocateIris", "Load Bitmap Error: " + rightResult.error);
			
			//Log
	        Activity activity = (Activity)context;
	        NiceEyesApp app = (NiceEyesApp)activity.getApplication();    

	        Tracker tracker = app.getTracker(TrackerId.APP_TRACKER);
	        
            HitBuilders.EventBuilder builder =
                    new HitBuilders.EventBuilder()
                        .setCategory("AppError")
                        .setAction("LoadBitmapError_locateirisR")
                        .setLabel(this.imagePath)
                        .setValue(rightResult.error);
	        
	        tracker.send(builder.build());
		}
		
		// postInvalidate can be called from any thread and schedules onDraw to show the newly
		// loaded crops.
		postInvalidate();
	}		
	
	/**
	 * Both crops have the same size, half the horizontal eye distance wide, each centred on its
	 * own eye. For example, eyes at x 0.35 and 0.65 on a 1000x800 image with the left eye at y 0.4
	 * give cropSizeX 150 and cropSizeY 100, and the left rect is (275, 270, 425, 370).
	 */
	private void computeCropRects()
	{
		// Compute the crop rects based on the image size and based on independend imagewidth and imageheight
		
		// Since all will be scaled, we need only do left eye, and transform...
		
		float halfEyeDistance = Math.abs((this.rightEyePoint.x - this.leftEyePoint.x)) * 0.5f;
		
		// halfEyeDistance is a fraction of width, so multiplying by imageWidth turns it into
		// pixels; the height then follows from aspectRatio.
		int cropSizeX = (int) (halfEyeDistance * (float)imageWidth);
		int cropSizeY = (int) ((float)cropSizeX * aspectRatio);
		
		float ax = (this.leftEyePoint.x * imageWidth) - ((float)(cropSizeX) / (float)2.0);
		float ay = (this.leftEyePoint.y * imageHeight) - ((float)(cropSizeY) / (float)2.0);
		
		this.leftCropRect = new Rect((int)ax, (int)ay, (int)ax + cropSizeX, (int)ay + cropSizeY);
        this.leftCropRect = clampRect(this.leftCropRect, this.imageWidth, this.imageHeight);
		
		float bx = (this.rightEyePoint.x * imageWidth) - ((float)(cropSizeX) / (float)2.0);
		float by = (this.rightEyePoint.y * imageHeight) - ((float)(cropSizeY) / (float)2.0);
		
		this.rightCropRect = new Rect((int)bx, (int)by, (int)bx + cropSizeX, (int)by + cropSizeY);		
        this.rightCropRect = clampRect(this.rightCropRect, this.imageWidth, this.imageHeight);
	}
	
	/**
	 * Slides an out-of-bounds rect back inside [0, width-1] x [0, height-1] while keeping its size
	 * where it fits. For example, left -20 and right 130 with width 1000 shifts to left 0 and
	 * right 150. The rect passed in is changed in place and also returned.
	 */
	private Rect clampRect(Rect r, int width, int height)
	{
        // Shifting the whole rect, rather than trimming one edge, keeps the crop's width, and so
        // its aspect ratio, intact.
        if (r.left < 0)
        {
            int diff = 0 - r.left;
            r.left = 0;
            r.right = r.right + diff;
        }
        
        if (r.right >= width)
        {
            int diff = r.right - (width - 1);
            r.right = width - 1;
            r.left = r.left - diff;
        }

        if (r.top < 0)
        {
            float diff = 0 - r.top;
            r.top = 0;
            r.bottom = (int) ((float)r.bottom + diff);
        }
        
        if (r.bottom >= height)
        {
        	float diff = r.bottom - (height - 1);
            r.bottom = height - 1;
            r.top = (int) ((float)r.top - diff);
        }
        
        // Final clamps handle a rect larger than the image, where shifting one way pushes the
        // opposite edge out; only in that case does the rect shrink.
        if (r.left < 0) r.left = 0;
        if (r.right >= width) r.right = width-1;
        if (r.top < 0) r.top = 0;
        if (r.bottom > height) r.bottom = height-1;
        
        return r;
	}
	
	/** Called when the surface is changed. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		//set up the image to show in the correct place
		
		surfaceWidth = width;
		// A size change rebuilds both display rects, and the screen-space handles are recomputed
		// from the normalized values, so the handles keep their place on the image.
		surfaceHeight = height;
		
		leftDisplayRect = buildLeftDisplayRect();
		rightDisplayRect = buildRightDisplayRect();
		
		// Before setImagePath there are no crop rects or iris parameters to map, and
		// toScreenCoordinates would throw.
		if (imageSet)
		{
			startLoadingImages();
			toScreenCoordinates();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// SurfaceView skips onDraw by default; clearing this flag lets invalidate and
		// postInvalidate reach onDraw.
		setWillNotDraw(false);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Dismisses the shared loading dialog when the surface goes away.
		hideLoadingDialog();
	}	
	
	/**
	 * Nulling the fields after recycle turns off drawing and touch handling until new bitmaps
	 * arrive, and lets startLoadingImages load again.
	 */
	public void recycleBitmaps()
	{
		if (leftBitmap != null)
		{
			leftBitmap.recycle();
			leftBitmap = null;
		}
		
		if (rightBitmap != null)
		{
			rightBitmap.recycle();
			rightBitmap = null;
		}
	}
	
	/**
	 * Starts each iris at its eye point with a radius ratio of one tenth of the horizontal eye
	 * distance, and each lid end half a radius above or below the centre. For example, eyes at x
	 * 0.35 and 0.65 give 0.03, that is 30 image pixels on a 1000-pixel-wide image.
	 */
	public void setEyePoints(PointF left, PointF right)
	{
		this.leftEyePoint = left;
		this.rightEyePoint = right;
		
		float radiusEst = Math.abs((rightEyePoint.x - leftEyePoint.x)) / 10.0f;
		setIrisParameters(left, right, radiusEst, radiusEst, -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f);
	}	
	
	/**
	 * Stores only normalized values; the screen-space fields that drawing and touch use change
	 * only when toScreenCoordinates next runs, which happens in setImagePath and surfaceChanged.
	 */
	public void setIrisParameters(PointF leftIrisPoint, PointF rightIrisPoint, float leftIrisRadiusRatio, float rightIrisRadiusRatio,
								  float leftUpperLidRatio1, float leftUpperLidRatio2, 
								  float leftLowerLidRatio1, float leftLowerLidRatio2, 
								  float rightUpperLidRatio1, float rightUpperLidRatio2,
								  float rightLowerLidRatio1, float rightLowerLidRatio2)
	{
		this.leftIrisPoint = leftIrisPoint;
		this.rightIrisPoint = rightIrisPoint;
		
		this.leftIrisRadiusRatio = leftIrisRadiusRatio;
		this.rightIrisRadiusRatio = rightIrisRadiusRatio;
		
		this.leftUpperLidRatio1 = leftUpperLidRatio1;
		this.leftUpperLidRatio2 = leftUpperLidRatio2;
		this.leftLowerLidRatio1 = leftLowerLidRatio1;
		this.leftLowerLidRatio2 = leftLowerLidRatio2;
		this.rightUpperLidRatio1 = rightUpperLidRatio1;
		this.rightUpperLidRatio2 = rightUpperLidRatio2;
		this.rightLowerLidRatio1 = rightLowerLidRatio1;
		this.rightLowerLidRatio2 = rightLowerLidRatio2;
	}
	
	/**
	 * Inverse of toScreenCoordinates: turns the dragged screen handles back into image fractions
	 * and radius-relative lid ratios. It needs the crop and display rects, so it only works after
	 * both the image and the surface have been set up. Call it before reading the getters, which
	 * otherwise return the values that were passed in.
	 */
	public void normalizeParameters()
	{
		// Computes normalized parameters from the image-sized screen locations
		
		float imageWidth = (float) this.imageWidth;
		float imageHeight = (float) this.imageHeight;
		
		// need the scale factors for both rectangles - different irises may be different sizes.
		float scaleLeft = (float) this.leftCropRect.width() / (float) this.leftDisplayRect.width();
		// Image pixels per screen pixel, for example crop width 150 over display width 1080, which
		// is about 0.139.
		float scaleRight = (float) this.rightCropRect.width() / (float) this.rightDisplayRect.width();	
		
		// First do the iris points / radii
		float leftNormalizedX = (float) this.leftCropRect.left + (this.leftIrisScreenPoint.x - this.leftDisplayRect.left) * scaleLeft;
		// The y axis reuses the width-based scale, because both the crop rect and the display rect
		// get their height from their width times aspectRatio. For example, screen x 540 in a
		// display rect starting at 0 maps to 275 + 540 x 0.139 = 350 image pixels, that is 0.35 of
		// width 1000.
		float leftNormalizedY = (float) this.leftCropRect.top  + (this.leftIrisScreenPoint.y - this.leftDisplayRect.top) * scaleLeft;
		this.leftIrisPoint = new PointF(leftNormalizedX / imageWidth, leftNormalizedY / imageHeight);
		
		float rightNormalizedX = (float) this.rightCropRect.left + (this.rightIrisScreenPoint.x - this.rightDisplayRect.left) * scaleRight;
		float rightNormalizedY = (float) this.rightCropRect.top  + (this.rightIrisScreenPoint.y - this.rightDisplayRect.top) * scaleRight;
		this.rightIrisPoint = new PointF(rightNormalizedX / imageWidth, rightNormalizedY / imageHeight);
		
		// Lid ratios are taken against the screen radius, so they do not depend on scale, and
		// toScreenCoordinates multiplies them by the new screen radius.
		this.leftUpperLidRatio1 = this.leftUpperLidY1 / this.leftIrisRadius;
		this.leftUpperLidRatio2 = this.leftUpperLidY2 / this.leftIrisRadius;
		this.leftLowerLidRatio1 = this.leftLowerLidY1 / this.leftIrisRadius;
		this.leftLowerLidRatio2 = this.leftLowerLidY2 / this.leftIrisRadius;
		this.rightUpperLidRatio1 = this.rightUpperLidY1 / this.rightIrisRadius;
		this.rightUpperLidRatio2 = this.rightUpperLidY2 / this.rightIrisRadius;
		this.rightLowerLidRatio1 = this.rightLowerLidY1 / this.rightIrisRadius;
		this.rightLowerLidRatio2 = this.rightLowerLidY2 / this.rightIrisRadius;

		// The radius ratio is divided by image width, matching how toScreenCoordinates multiplies
		// it by imageWidth.
		this.leftIrisRadiusRatio = (this.leftIrisRadius * scaleLeft) / imageWidth;
		this.rightIrisRadiusRatio = (this.rightIrisRadius * scaleRight) / imageWidth;
	}

	/**
	 * Requires crop rects from setImagePath, display rects from surfaceChanged and normalized
	 * parameters from setEyePoints or setIrisParameters. Both callers check these before calling.
	 */
	private void toScreenCoordinates()
	{
		// From normalized parameters to screen coordinates scaled to screen
		
		float imageWidth = (float) this.imageWidth;
		float imageHeight = (float) this.imageHeight;
		
		// need the scale factors for both rectangles - different irises may be different sizes.
		float scaleLeft = (float) this.leftCropRect.width() / (float) this.leftDisplayRect.width();
		// Dividing by this scale turns image pixels into screen pixels; the left and right eyes
		// each have their own scale.
		float scaleRight = (float) this.rightCropRect.width() / (float) this.rightDisplayRect.width();	
		
		// First do the iris points / radii
		this.leftIrisScreenPoint = new PointF(0.0f, 0.0f);
		// Takes the image-pixel position, makes it relative to the crop's corner, scales it to the
		// screen and then offsets it by the display rect's corner. For example, 0.35 x 1000 - 275
		// = 75, and 75 / 0.139 is about 540 on the screen.
		this.leftIrisScreenPoint.x = ((this.leftIrisPoint.x * imageWidth) - (float) this.leftCropRect.left) / scaleLeft + this.leftDisplayRect.left;
		this.leftIrisScreenPoint.y = ((this.leftIrisPoint.y * imageHeight) - (float) this.leftCropRect.top) / scaleLeft + this.leftDisplayRect.top;
		
		this.rightIrisScreenPoint = new PointF(0.0f, 0.0f);
		this.rightIrisScreenPoint.x = ((this.rightIrisPoint.x * imageWidth) - (float) this.rightCropRect.left) / scaleRight + this.rightDisplayRect.left;
		this.rightIrisScreenPoint.y = ((this.rightIrisPoint.y * imageHeight) - (float) this.rightCropRect.top) / scaleRight + this.rightDisplayRect.top;
		
		// For example, a ratio of 0.03 on width 1000 with scale 0.139 gives a radius of about 216
		// screen pixels.
		this.leftIrisRadius = (this.leftIrisRadiusRatio * imageWidth) / scaleLeft;
		this.rightIrisRadius = (this.rightIrisRadiusRatio * imageWidth) / scaleRight;
		
		// Lid offsets are rebuilt from the ratios against the new screen radius, so a larger
		// display scales the lids with the iris.
		this.leftUpperLidY1 = this.leftUpperLidRatio1 * this.leftIrisRadius;
		this.leftUpperLidY2 = this.leftUpperLidRatio2 * this.leftIrisRadius;
		this.leftLowerLidY1 = this.leftLowerLidRatio1 * this.leftIrisRadius;
		this.leftLowerLidY2 = this.leftLowerLidRatio2 * this.leftIrisRadius;
		this.rightUpperLidY1 = this.rightUpperLidRatio1 * this.rightIrisRadius;
		this.rightUpperLidY2 = this.rightUpperLidRatio2 * this.rightIrisRadius;
		this.rightLowerLidY1 = this.rightLowerLidRatio1 * this.rightIrisRadius;
		this.rightLowerLidY2 = this.rightLowerLidRatio2 * this.rightIrisRadius;
		
		// Redraws with the new handle positions; this runs on the calling thread, unlike
		// postInvalidate.
		invalidate();
	}
	
	/**
	 * These getters return the normalized values as last set by setIrisParameters or
	 * normalizeParameters; changes made by dragging show up only after normalizeParameters has
	 * run.
	 */
	public PointF getLeftIrisPoint()
	{
		return this.leftIrisPoint;
	}
	public PointF getRightIrisPoint()
	{
		return this.rightIrisPoint;
	}
	public float getLeftIrisRadiusRatio()
	{
		return this.leftIrisRadiusRatio;
	}
	public float getRightIrisRadiusRatio()
	{
		return this.rightIrisRadiusRatio;
	}
	public float getLeftUpperLidRatio1()
	{
		return this.leftUpperLidRatio1;
	}
	public float getLeftUpperLidRatio2()
	{
		return this.leftUpperLidRatio2;
	}
	public float getLeftLowerLidRatio1()
	{
		return this.leftLowerLidRatio1;
	}
	public float getLeftLowerLidRatio2()
	{
		return this.leftLowerLidRatio2;
	}
	public float getRightUpperLidRatio1()
	{
		return this.rightUpperLidRatio1;
	}
	public float getRightUpperLidRatio2()
	{
		return this.rightUpperLidRatio2;
	}
	public float getRightLowerLidRatio1()
	{
		return this.rightLowerLidRatio1;
	}
	public float getRightLowerLidRatio2()
	{
		return this.rightLowerLidRatio2;
	}
		
	/**
	 * Lays the two display rects out as a vertical stack of equal 3:2 (width:height) panels,
	 * centred in the surface. With a 1080x1920 surface, 1080 x 2/3 x 2 = 1440 fits the height, so
	 * each panel is 1080x720 with y1 = 240; the left rect is (0, 240, 1080, 960).
	 */
	private Rect buildLeftDisplayRect()
	{
		Rect r;

		if ((int) ((float)surfaceWidth * aspectRatio * 2.0f) <= surfaceHeight)
		{
			// Screen is "lower" than wide...
			int width = surfaceWidth;
			// Full-width case: two panels together are 2 x height tall, and y1 splits the spare
			// height evenly above and below them.
			int height = (int) ((float)width * aspectRatio);
			int y1 = (int) (((float)surfaceHeight - (float)(height * 2)) / (float)2.0);
			r = new Rect(0, y1, width, y1 + height);
		} else
		{
			// Height-limited case: each panel takes half the height. For example, 1920x1080 gives
			// panels 810x540 at x1 = 555, and the left rect is (555, 0, 1365, 540).
			int height = (int) ((float) surfaceHeight / 2.0);
			int width = (int) ((float) height / aspectRatio);
			int x1 = (int) (((float)surfaceWidth - (float)width) / (float)2.0);
			r = new Rect(x1, 0, x1 + width, height);
		}
		
		return r;
	}
	
	/**
	 * Same test and sizes as buildLeftDisplayRect, with the rect placed directly below the left
	 * one. For example, (0, 960, 1080, 1680) on a 1080x1920 surface.
	 */
	private Rect buildRightDisplayRect()
	{
		Rect r;
		
		if ((int) ((float)surfaceWidth * aspectRatio * 2.0f) <= surfaceHeight)
		{
			// Screen is "lower" than wide...
			int width = surfaceWidth;
			int height = (int) ((float)width * aspectRatio);
			int y1 = (int) (((float)surfaceHeight - (float)(height * 2)) / (float)2.0);
			r = new Rect(0, y1+height, width, y1 + height + height);
		} else
		{
			int height = (int) ((float) surfaceHeight / 2.0);
			int width = (int) ((float) height / aspectRatio);
			int x1 = (int) (((float)surfaceWidth - (float)width) / (float)2.0);
			// The bottom edge is surfaceHeight here, rather than twice the height, so an odd
			// surface height leaves no gap at the bottom.
			r = new Rect(x1, height, x1 + width, surfaceHeight);
		}
		
		return r;
	}	

	/**
	 * Green is used for iris centres, iris outlines and radius handles, and red for eyelid curves
	 * and eyelid handles. Stroke widths come from 3dp, so they look the same on any screen
	 * density.
	 */
	private void initPaints()
	{
		if (pointPaint == null)
		{
			pointPaint = new Paint();
			pointPaint.setARGB(250, 50, 250, 50);
		}
		
		if (irisStrokePaint == null)
		{
			irisStrokePaint = new Paint();
			irisStrokePaint.setARGB(250, 50, 250, 50);
			irisStrokePaint.setStyle(Paint.Style.STROKE);
		    irisStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(3, getResources()));
		}		
		
		if (lidStrokePaint == null)
		{
			lidStrokePaint = new Paint();
			lidStrokePaint.setARGB(250, 250, 50, 50);
			lidStrokePaint.setStyle(Paint.Style.STROKE);
		    lidStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(3, getResources()));
		}
		
		if (lidFillPaint == null)
		{
			lidFillPaint = new Paint();
			lidFillPaint.setARGB(250, 250, 50, 50);
			lidFillPaint.setStrokeWidth(DisplayUtils.dpToPx(3, getResources()));
			lidFillPaint.setStyle(Paint.Style.FILL);
		}
	}
	
	/**
	 * A quadratic curve between the two lid ends, with its control point at the midpoint in x and
	 * a fifth of the radius past the higher or lower end. For example, with ends at y 100 and 110
	 * and radius 50, an inverted (upper) lid uses control y 90, so it bows upward, while a lower
	 * lid uses 120 and bows downward.
	 */
	private Path createLidPath(PointF leftPoint, PointF rightPoint, float eyeRadius, boolean invert)
	{
		Path path = new Path();
		
	    path.moveTo(leftPoint.x, leftPoint.y);
	    if (invert)
	    	path.quadTo(leftPoint.x + (rightPoint.x - leftPoint.x) / 2, Math.min(rightPoint.y, leftPoint.y) - eyeRadius/5, rightPoint.x, rightPoint.y);
	    else
	    	path.quadTo(leftPoint.x + (rightPoint.x - leftPoint.x) / 2, Math.max(rightPoint.y, leftPoint.y) + eyeRadius/5, rightPoint.x, rightPoint.y);
	    
	    return path;
	}
	
	/** Called by draw */
	@Override
	public void onDraw(Canvas canvas)
	{
		// The draw steps below rely on screen points from toScreenCoordinates; setImagePath and
		// surfaceChanged run it under the same conditions that allow the bitmaps to be loaded.
		super.onDraw(canvas);
		
		if (surfaceHolder == null || surfaceHolder.getSurface() == null || !(surfaceHolder.getSurface().isValid()))
			return;
		
		canvas.drawColor(Color.TRANSPARENT);
		
		// Images loaded
		if (leftBitmap != null && rightBitmap != null)
		{
			// Calculate the locations of the components
			if (leftDisplayRect == null || rightDisplayRect == null)
			{
				// Rebuilds the rects if they are missing, for a draw that comes before
				// surfaceChanged has stored them.
				leftDisplayRect = buildLeftDisplayRect();
				rightDisplayRect = buildRightDisplayRect();
				
				if (leftDisplayRect == null || rightDisplayRect == null)
				{
					return;
				}
			}
			
			initPaints();
						
			// A null source rect draws the whole bitmap, stretched to fill its display rect.
			canvas.drawBitmap(leftBitmap, null, leftDisplayRect, null);
			canvas.drawBitmap(rightBitmap, null, rightDisplayRect, null);
			
			// markers at the iris centres
			float centerCircleRadius = DisplayUtils.dpToPx(7, getResources());
			// Fixed 7dp dots mark the draggable iris centres.
			canvas.drawCircle(this.leftIrisScreenPoint.x, this.leftIrisScreenPoint.y, centerCircleRadius, pointPaint);			
			canvas.drawCircle(this.rightIrisScreenPoint.x, this.rightIrisScreenPoint.y, centerCircleRadius, pointPaint);	
			
			// The iris
			canvas.drawCircle(this.leftIrisScreenPoint.x, this.leftIrisScreenPoint.y, this.leftIrisRadius, irisStrokePaint);
			// The iris outline uses the screen radius, so radius drags resize it on the next
			// redraw.
			canvas.drawCircle(this.rightIrisScreenPoint.x, this.rightIrisScreenPoint.y, this.rightIrisRadius, irisStrokePaint);
			
			// The top eyelid
			PointF p1 = new PointF(this.leftIrisScreenPoint.x - this.leftIrisRadius, this.leftIrisScreenPoint.y + this.leftUpperLidY1);
			// Upper-lid end points sit at the iris's left and right extremes in x, offset
			// vertically by the screen-space lid offsets, the same spots onTouchDown tests.
			PointF p2 = new PointF(this.leftIrisScreenPoint.x + this.leftIrisRadius, this.leftIrisScreenPoint.y + this.leftUpperLidY2);	
			canvas.drawPath(createLidPath(p1, p2, this.leftIrisRadius, true), lidStrokePaint);
			
			// The bottom eyelid
			PointF p3 = new PointF(this.leftIrisScreenPoint.x - this.leftIrisRadius, this.leftIrisScreenPoint.y + this.leftLowerLidY1);
			PointF p4 = new PointF(this.leftIrisScreenPoint.x + this.leftIrisRadius, this.leftIrisScreenPoint.y + this.leftLowerLidY2);	
			canvas.drawPath(createLidPath(p3, p4, this.leftIrisRadius, false), lidStrokePaint);
			
			// The top eyelid
			PointF q1 = new PointF(this.rightIrisScreenPoint.x - this.rightIrisRadius, this.rightIrisScreenPoint.y + this.rightUpperLidY1);
			PointF q2 = new PointF(this.rightIrisScreenPoint.x + this.rightIrisRadius, this.rightIrisScreenPoint.y + this.rightUpperLidY2);	
			canvas.drawPath(createLidPath(q1, q2, this.rightIrisRadius, true), lidStrokePaint);
			
			// The bottom eyelid
			PointF q3 = new PointF(this.rightIrisScreenPoint.x - this.rightIrisRadius, this.rightIrisScreenPoint.y + this.rightLowerLidY1);
			PointF q4 = new PointF(this.rightIrisScreenPoint.x + this.rightIrisRadius, this.rightIrisScreenPoint.y + this.rightLowerLidY2);	
			canvas.drawPath(createLidPath(q3, q4, this.rightIrisRadius, false), lidStrokePaint);
			
			// The eyelid control points
			float lidCircleRadius = DisplayUtils.dpToPx(6, getResources());
			// Draws the eight lid handles at the same positions that onTouchDown hit-tests.
			canvas.drawCircle(this.leftIrisScreenPoint.x - this.leftIrisRadius, this.leftIrisScreenPoint.y + this.leftUpperLidY1, lidCircleRadius, lidFillPaint);
			canvas.drawCircle(this.leftIrisScreenPoint.x + this.leftIrisRadius, this.leftIrisScreenPoint.y + this.leftUpperLidY2, lidCircleRadius, lidFillPaint);
			canvas.drawCircle(this.leftIrisScreenPoint.x - this.leftIrisRadius, this.leftIrisScreenPoint.y + this.leftLowerLidY1, lidCircleRadius, lidFillPaint);
			canvas.drawCircle(this.leftIrisScreenPoint.x + this.leftIrisRadius, this.leftIrisScreenPoint.y + this.leftLowerLidY2, lidCircleRadius, lidFillPaint);
			
			canvas.drawCircle(this.rightIrisScreenPoint.x - this.rightIrisRadius, this.rightIrisScreenPoint.y + this.rightUpperLidY1, lidCircleRadius, lidFillPaint);
			canvas.drawCircle(this.rightIrisScreenPoint.x + this.rightIrisRadius, this.rightIrisScreenPoint.y + this.rightUpperLidY2, lidCircleRadius, lidFillPaint);
			canvas.drawCircle(this.rightIrisScreenPoint.x - this.rightIrisRadius, this.rightIrisScreenPoint.y + this.rightLowerLidY1, lidCircleRadius, lidFillPaint);
			canvas.drawCircle(this.rightIrisScreenPoint.x + this.rightIrisRadius, this.rightIrisScreenPoint.y + this.rightLowerLidY2, lidCircleRadius, lidFillPaint);
			
			// The iris radius handles
			canvas.drawCircle(this.leftIrisScreenPoint.x + this.leftIrisRadius, this.leftIrisScreenPoint.y, lidCircleRadius, pointPaint);
			// Radius handles sit on the horizontal line through the centre, at centre x plus
			// radius, where onTouchDown looks for them.
			canvas.drawCircle(this.rightIrisScreenPoint.x + this.rightIrisRadius, this.rightIrisScreenPoint.y, lidCircleRadius, pointPaint);			
		}
	}	
	
	/**
	 * After a touch-down at most one of these flags is true, the handle nearest the finger; none
	 * is true when the touch missed every handle. onTouchDrag tests them in order and moves only
	 * the first one set.
	 */
	boolean dragLeftIris;
	boolean dragRightIris;
	boolean dragLeftRadius;
	boolean dragRightRadius;
	boolean dragLeftUpperLid1;
	boolean dragLeftUpperLid2;
	boolean dragLeftLowerLid1;
	boolean dragLeftLowerLid2;
	boolean dragRightUpperLid1;
	boolean dragRightUpperLid2;
	boolean dragRightLowerLid1;
	boolean dragRightLowerLid2;
	
	/**
	 * Reset before each new pick in onTouchDown, and whenever a closer handle is found, so that
	 * only one flag is ever true.
	 */
	private void clearDragFlags()
	{
		dragLeftIris = false;
		dragRightIris = false;
		dragLeftRadius = false;
		dragRightRadius = false;
		dragLeftUpperLid1 = false;
		dragLeftUpperLid2 = false;
		dragLeftLowerLid1 = false;
		dragLeftLowerLid2 = false;
		dragRightUpperLid1 = false;
		dragRightUpperLid2 = false;
		dragRightLowerLid1 = false;
		dragRightLowerLid2 = false;
	}
	
	/** Called when a touch event is dispatched to a view. This allows listeners to get a chance to respond before the target view. Return true if you have consumed the event, false if you haven't. */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returns false until both bitmaps exist, so early touches are not consumed by this view.
		boolean done = false;
		
		try 
		{
			Thread.sleep(10);
		} catch (InterruptedException e1) 
		{
			// Swallow this.
		}
	    
		// Images loaded
		if (leftBitmap != null && rightBitmap != null)
		{
			// Rebuilds missing display rects, because the drag clamps below read them.
			if (leftDisplayRect == null)
			{
				leftDisplayRect = buildLeftDisplayRect();
				if (leftDisplayRect == null)
					return done;
			}
			
			if (rightDisplayRect == null)
			{
				rightDisplayRect = buildRightDisplayRect();
				if (rightDisplayRect == null)
					return done;
			}
			
			float x = event.getX();
	        float y = event.getY();
	        
	        // Handles are hit within 20dp of a point on touch-down, while moves and releases pass
	        // 40dp, which onTouchDrag uses as the inset that keeps an iris centre away from its
	        // panel's edges.
	        int touchInterval = (int) DisplayUtils.dpToPx(20, getResources());
	        int touchInterval2 = touchInterval * 2;
			
	        switch (event.getAction()) 
	        {
	            case MotionEvent.ACTION_DOWN:
	            	onTouchDown(x, y, touchInterval);
	            	invalidate();
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	onTouchDrag(x, y, touchInterval2);
	            	invalidate();
	                break;
	            case MotionEvent.ACTION_UP:
	            	onTouchUp(x, y, touchInterval2);
	            	invalidate();
	                break;
	        }
	        		
			// Any event is consumed once the bitmaps are loaded, including action types the switch
			// ignores.
			done = true;
		}
		
		return done;
	}
	
	/**
	 * Position of the previous event; onTouchDrag moves iris centres and radii by the difference
	 * from it.
	 */
	float lastTouchX;
	float lastTouchY;
	
	/**
	 * The release applies the last bit of movement exactly as a move does; the drag flags stay set
	 * until the next touch-down clears them.
	 */
	private void onTouchUp(float x, float y, int touchInterval)
	{
		onTouchDrag(x, y, touchInterval);
	}
	
	/**
	 * Iris centres and radii move by the delta since the last event, while lid ends follow the
	 * finger's absolute y. For this reason a lid handle jumps to the finger row, while the centre
	 * and radius keep their offset from the finger.
	 */
	private void onTouchDrag(float x, float y, int touchInterval)
	{		
		float dx = x - lastTouchX;
		float dy = y - lastTouchY;
		
		lastTouchX = x;
		lastTouchY = y;
		
		if (dragLeftIris)
		{
			leftIrisScreenPoint.x = leftIrisScreenPoint.x + dx;
			leftIrisScreenPoint.y = leftIrisScreenPoint.y + dy;

			// Cap to in leftDisplayRect
			if (leftIrisScreenPoint.x < leftDisplayRect.left + touchInterval) leftIrisScreenPoint.x = leftDisplayRect.left + touchInterval;
			// The centre is held at least touchInterval inside its display rect. For example, a
			// 40dp inset keeps the centre reachable and away from the other panel.
			if (leftIrisScreenPoint.x > leftDisplayRect.right - touchInterval) leftIrisScreenPoint.x = leftDisplayRect.right - touchInterval;
			if (leftIrisScreenPoint.y < leftDisplayRect.top + touchInterval) leftIrisScreenPoint.y = leftDisplayRect.top + touchInterval;
			if (leftIrisScreenPoint.y > leftDisplayRect.bottom - touchInterval) leftIrisScreenPoint.y = leftDisplayRect.bottom - touchInterval;
		} else if (dragRightIris)
		{
			rightIrisScreenPoint.x = rightIrisScreenPoint.x + dx;
			rightIrisScreenPoint.y = rightIrisScreenPoint.y + dy;
			
			// Cap to in rightDisplayRect
			if (rightIrisScreenPoint.x < rightDisplayRect.left + touchInterval) rightIrisScreenPoint.x = rightDisplayRect.left + touchInterval;
			if (rightIrisScreenPoint.x > rightDisplayRect.right - touchInterval) rightIrisScreenPoint.x = rightDisplayRect.right - touchInterval;
			if (rightIrisScreenPoint.y < rightDisplayRect.top + touchInterval) rightIrisScreenPoint.y = rightDisplayRect.top + touchInterval;
			if (rightIrisScreenPoint.y > rightDisplayRect.bottom - touchInterval) rightIrisScreenPoint.y = rightDisplayRect.bottom - touchInterval;
		} else if (dragLeftUpperLid1)
		{
			// Upper-lid offsets are held between minus one radius and -3 pixels. For example,
			// radius 60 with the finger 80 pixels above the centre gives -80, which is raised to
			// -60.
			leftUpperLidY1 = y - leftIrisScreenPoint.y;
			if (leftUpperLidY1 < -this.leftIrisRadius) leftUpperLidY1 = -this.leftIrisRadius;
			if (leftUpperLidY1 > -3) leftUpperLidY1 = -3;
		} else if (dragLeftUpperLid2)
		{
			leftUpperLidY2 = y - leftIrisScreenPoint.y;
			if (leftUpperLidY2 < -this.leftIrisRadius) leftUpperLidY2 = -this.leftIrisRadius;
			if (leftUpperLidY2 > -3) leftUpperLidY2 = -3;
		} else if (dragLeftLowerLid1)
		{
			leftLowerLidY1 = y - leftIrisScreenPoint.y;
			// Lower-lid offsets are held between 3 pixels and one radius, so the lower lid always
			// stays below the centre.
			if (leftLowerLidY1 > this.leftIrisRadius) leftLowerLidY1 = this.leftIrisRadius;
			if (leftLowerLidY1 < 3) leftLowerLidY1 = 3;
		} else if (dragLeftLowerLid2)
		{
			leftLowerLidY2 = y - leftIrisScreenPoint.y;
			if (leftLowerLidY2 > this.leftIrisRadius) leftLowerLidY2 = this.leftIrisRadius;
			if (leftLowerLidY2 < 3) leftLowerLidY2 = 3;
		} else if (dragRightUpperLid1)
		{
			rightUpperLidY1 = y - rightIrisScreenPoint.y;
			if (rightUpperLidY1 < -this.rightIrisRadius) rightUpperLidY1 = -this.rightIrisRadius;
			if (rightUpperLidY1 > -3) rightUpperLidY1 = -3;
		} else if (dragRightUpperLid2)
		{
			rightUpperLidY2 = y - rightIrisScreenPoint.y;
			if (rightUpperLidY2 < -this.rightIrisRadius) rightUpperLidY2 = -this.rightIrisRadius;
			if (rightUpperLidY2 > -3) rightUpperLidY2 = -3;
		} else if (dragRightLowerLid1)
		{
			rightLowerLidY1 = y - rightIrisScreenPoint.y;
			if (rightLowerLidY1 > this.rightIrisRadius) rightLowerLidY1 = this.rightIrisRadius;
			if (rightLowerLidY1 < 3) rightLowerLidY1 = 3;
		} else if (dragRightLowerLid2)
		{
			rightLowerLidY2 = y - rightIrisScreenPoint.y;
			if (rightLowerLidY2 > this.rightIrisRadius) rightLowerLidY2 = this.rightIrisRadius;
			if (rightLowerLidY2 < 3) rightLowerLidY2 = 3;
		} else if (dragLeftRadius)
		{
			// The new radius is the distance from the centre to the moved handle: radius 50 with
			// dx 12 gives 62, and dx -60 gives |-10| = 10. The lid offsets are not rescaled, so
			// they can end up outside the new radius until their next drag.
			this.leftIrisRadius = Math.abs((this.leftIrisScreenPoint.x + this.leftIrisRadius) + dx - this.leftIrisScreenPoint.x);
			// A floor of 3 pixels stops the circle from vanishing and keeps the radius handle
			// apart from the centre handle.
			if (this.leftIrisRadius < 3) this.leftIrisRadius = 3;
		} else if (dragRightRadius)
		{
			this.rightIrisRadius = Math.abs((this.rightIrisScreenPoint.x + this.rightIrisRadius) + dx - this.rightIrisScreenPoint.x);
			if (this.rightIrisRadius < 3) this.rightIrisRadius = 3;
		}		
	}
	
	/**
	 * Picks the single handle nearest the touch within a square of plus or minus touchInterval.
	 * Because the comparison is strict, a tie keeps the handle tested first, in this order: lid
	 * ends, then radius handles, then centres. A touch outside every square leaves all flags
	 * false, so the following moves change nothing.
	 */
	private void onTouchDown(float x, float y, int touchInterval)
	{
		lastTouchX = x;
		lastTouchY = y;
		
		clearDragFlags();
		
		double leastDist = Double.MAX_VALUE;
		
		// Absolute screen y of each lid end, computed once for the hit tests below.
		float posLeftTopLidY1 = leftIrisScreenPoint.y + leftUpperLidY1;
		float posLeftTopLidY2 = leftIrisScreenPoint.y + leftUpperLidY2;
		
		float posLeftBotLidY1 = leftIrisScreenPoint.y + leftLowerLidY1;
		float posLeftBotLidY2 = leftIrisScreenPoint.y + leftLowerLidY2;
		
		float posRightTopLidY1 = rightIrisScreenPoint.y + rightUpperLidY1;
		float posRightTopLidY2 = rightIrisScreenPoint.y + rightUpperLidY2;
		
		float posRightBotLidY1 = rightIrisScreenPoint.y + rightLowerLidY1;
		float posRightBotLidY2 = rightIrisScreenPoint.y + rightLowerLidY2;		
		
		// left top lid
		if (x > leftIrisScreenPoint.x - leftIrisRadius - touchInterval && x < leftIrisScreenPoint.x - leftIrisRadius + touchInterval)
			if (y > posLeftTopLidY1 - touchInterval && y < posLeftTopLidY1 + touchInterval)
			{
				// The square test above is a cheap filter; the Euclidean distance decides between
				// handles whose squares overlap.
				float dx = x - (leftIrisScreenPoint.x - leftIrisRadius);
				float dy = y - posLeftTopLidY1;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragLeftUpperLid1 = true;
					leastDist = dist;
				}
			}
		
		// left top lid end
		if (x > leftIrisScreenPoint.x + leftIrisRadius - touchInterval && x < leftIrisScreenPoint.x + leftIrisRadius + touchInterval)
			if (y > posLeftTopLidY2 - touchInterval && y < posLeftTopLidY2 + touchInterval)
			{
				float dx = x - (leftIrisScreenPoint.x + leftIrisRadius);
				float dy = y - posLeftTopLidY2;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragLeftUpperLid2 = true;
					leastDist = dist;
				}
			}
				
		// left bot lid
		if (x > leftIrisScreenPoint.x - leftIrisRadius - touchInterval && x < leftIrisScreenPoint.x - leftIrisRadius + touchInterval)
			if (y > posLeftBotLidY1 - touchInterval && y < posLeftBotLidY1 + touchInterval)
			{
				float dx = x - (leftIrisScreenPoint.x - leftIrisRadius);
				float dy = y - posLeftBotLidY1;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragLeftLowerLid1 = true;
					leastDist = dist;
				}
			}
		
		// left bot lid end
		if (x > leftIrisScreenPoint.x + leftIrisRadius - touchInterval && x < leftIrisScreenPoint.x + leftIrisRadius + touchInterval)
			if (y > posLeftBotLidY2 - touchInterval && y < posLeftBotLidY2 + touchInterval)
			{
				float dx = x - (leftIrisScreenPoint.x + leftIrisRadius);
				float dy = y - posLeftBotLidY2;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragLeftLowerLid2 = true;
					leastDist = dist;
				}
			}	
		
		// right top lid
		if (x > rightIrisScreenPoint.x - rightIrisRadius - touchInterval && x < rightIrisScreenPoint.x - rightIrisRadius + touchInterval)
			if (y > posRightTopLidY1 - touchInterval && y < posRightTopLidY1 + touchInterval)
			{
				float dx = x - (rightIrisScreenPoint.x - rightIrisRadius);
				float dy = y - posRightTopLidY1;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragRightUpperLid1 = true;
					leastDist = dist;
				}
			}
				
		// right top lid end
		if (x > rightIrisScreenPoint.x + rightIrisRadius - touchInterval && x < rightIrisScreenPoint.x + rightIrisRadius + touchInterval)
			if (y > posRightTopLidY2 - touchInterval && y < posRightTopLidY2 + touchInterval)
			{
				float dx = x - (rightIrisScreenPoint.x + rightIrisRadius);
				float dy = y - posRightTopLidY2;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragRightUpperLid2 = true;
					leastDist = dist;
				}
			}
				
		// right bot lid
		if (x > rightIrisScreenPoint.x - rightIrisRadius - touchInterval && x < rightIrisScreenPoint.x - rightIrisRadius + touchInterval)
			if (y > posRightBotLidY1 - touchInterval && y < posRightBotLidY1 + touchInterval)
			{
				float dx = x - (rightIrisScreenPoint.x - rightIrisRadius);
				float dy = y - posRightBotLidY1;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragRightLowerLid1 = true;
					leastDist = dist;
				}
			}
		
		// right bot lid end
		if (x > rightIrisScreenPoint.x + rightIrisRadius - touchInterval && x < rightIrisScreenPoint.x + rightIrisRadius + touchInterval)
			if (y > posRightBotLidY2 - touchInterval && y < posRightBotLidY2 + touchInterval)
			{
				float dx = x - (rightIrisScreenPoint.x + rightIrisRadius);
				float dy = y - posRightBotLidY2;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragRightLowerLid2 = true;
					leastDist = dist;
				}
			}	
		
		// left radius
		if (x > leftIrisScreenPoint.x - touchInterval + leftIrisRadius && x < leftIrisScreenPoint.x + touchInterval + leftIrisRadius)
			if (y > leftIrisScreenPoint.y - touchInterval && y < leftIrisScreenPoint.y + touchInterval)
			{
				// The radius handle's square is centred at centre x plus radius on the centre's
				// row, matching where onDraw draws it.
				float dx = x - (leftIrisScreenPoint.x + leftIrisRadius);
				float dy = y - leftIrisScreenPoint.y;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragLeftRadius = true;
					leastDist = dist;
				}
			}
		
		// right radius
		if (x > rightIrisScreenPoint.x - touchInterval + rightIrisRadius && x < rightIrisScreenPoint.x + touchInterval + rightIrisRadius)
			if (y > rightIrisScreenPoint.y - touchInterval && y < rightIrisScreenPoint.y + touchInterval)
			{
				float dx = x - (rightIrisScreenPoint.x + rightIrisRadius);
				float dy = y - rightIrisScreenPoint.y;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragRightRadius = true;
					leastDist = dist;
				}
			}		
		
		// left center
		if (x > leftIrisScreenPoint.x - touchInterval && x < leftIrisScreenPoint.x + touchInterval)
			if (y > leftIrisScreenPoint.y - touchInterval && y < leftIrisScreenPoint.y + touchInterval)
			{
				// Centres are tested last, so a centre wins over a nearby handle only when it is
				// strictly closer.
				float dx = x - leftIrisScreenPoint.x;
				float dy = y - leftIrisScreenPoint.y;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragLeftIris = true;
					leastDist = dist;
				}
			}
		
		// right center
		if (x > rightIrisScreenPoint.x - touchInterval && x < rightIrisScreenPoint.x + touchInterval)
			if (y > rightIrisScreenPoint.y - touchInterval && y < rightIrisScreenPoint.y + touchInterval)
			{
				float dx = x - rightIrisScreenPoint.x;
				float dy = y - rightIrisScreenPoint.y;
				double dist = Math.sqrt(dx*dx + dy*dy); 
				if (dist < leastDist)
				{
					clearDragFlags();
					dragRightIris = true;
					leastDist = dist;
				}
			}	
	}

	/**
	 * Taken from getHolder in init; onDraw checks this holder's surface before drawing.
	 */
	SurfaceHolder surfaceHolder;

	/**
	 * A new dialog is created only when none is showing, which avoids stacking dialogs; the one
	 * created replaces the shared static reference.
	 */
	final void showLoadingDialog()
	{
		if (progressDialog == null || !progressDialog.isShowing())
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.dialog_progress_title_loadimage));
			progressDialog.setMessage(context.getString(R.string.dialog_progress_msg_loadimage));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
	}

	
	/**
	 * Dismisses and drops the shared dialog so that the next showLoadingDialog creates a fresh
	 * one; it does nothing when no dialog is showing.
	 */
	final void hideLoadingDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}	
}
