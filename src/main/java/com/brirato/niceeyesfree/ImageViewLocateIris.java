/*
 * Shows a bitmap scaled to fit and lets the user place an iris circle over it with two draggable
 * handles. leftPoint is the centre, and rightPoint sets the radius through its horizontal offset
 * from the centre. Handle positions are kept as fractions of the bitmap size. Touches are mapped
 * into bitmap pixels through the inverted image matrix, and onDraw maps the handles back to view
 * coordinates through the image matrix. Nothing responds until loadBitmap has supplied a bitmap,
 * and the handle chosen at touch-down is the one that later moves shift until the finger lifts.
 */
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

public class ImageViewLocateIris extends ImageView implements View.OnTouchListener {

	private float touchX, touchY;	// Last touch point, in image pixels

	/**
	 * imageMatrix is fetched lazily for drawing and fetched again on every touch; loadBitmap nulls
	 * both so the next use picks up the new layout.
	 */
	private Matrix imageMatrix = null, inverseMatrix = null;
	private Rect tempRect = new Rect();
	private RectF tempRectF = new RectF();
	private RectF bounds = null;
	private int imageWidth, imageHeight;
	private Bitmap bitmap = null;

	/**
	 * Handle positions as fractions of bitmap width and height, so 0.5 is the middle; loadBitmap
	 * does not reset them, so a new bitmap keeps the same relative placement.
	 */
	PointF leftPoint = null, rightPoint = null;

    private boolean draggingLeft = false, draggingRight = false;
	/**
	 * Smallest handle distance seen during the current touch-down; checkHit reads and lowers it so
	 * that only the nearest handle is kept.
	 */
	private double closestDistance = Double.MAX_VALUE;

	private Paint handlePaint, whitePaint, shadowPaint, borderPaint, irisPaint, strokePaint;

	public ImageViewLocateIris(Context context) {
		super(context);
		init();
	}

	public ImageViewLocateIris(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		bitmap = null;
		// Default iris is centred, with the radius handle 16% of the bitmap width to its right.
		leftPoint = new PointF(0.5f,0.5f);
		rightPoint = new PointF(0.66f,0.5f);
		setScaleType(ScaleType.FIT_CENTER);
	}
	

	/**
	 * On null it returns false and only clears bitmap, which stops touch handling and handle
	 * drawing; the image already set on the view stays shown.
	 */
	public final boolean loadBitmap(Bitmap bmp) {
		boolean ret = false;
		bounds = null;
		imageMatrix = null;
		inverseMatrix = null;

		bitmap = bmp;
		if (bitmap != null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			super.setImageBitmap(bitmap);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Example: (0.5, 0.5) on a 640x480 bitmap gives (320, 240).
	 */
	private static PointF toPixels(PointF normalizedPoint, int width, int height) {
		PointF pixelPoint = new PointF();
		pixelPoint.x = normalizedPoint.x * width;
		pixelPoint.y = normalizedPoint.y * height;
		return pixelPoint;
	}
	
	/**
	 * Inverse of toPixels; it divides by width and height, so it relies on a bitmap of nonzero
	 * size.
	 */
	private static PointF toNormalized(PointF pixelPoint, int width, int height) {
		PointF normalizedPoint = new PointF();
		normalizedPoint.x = pixelPoint.x / width;
		normalizedPoint.y = pixelPoint.y / height;
		return normalizedPoint;
	}

	/**
	 * Uses the cached image matrix and fetches it only when a bitmap load or first use has left it
	 * null.
	 */
	private PointF mapToView(PointF imagePoint) {
		float [] m = new float[2];
		m[0] = imagePoint.x;
		m[1] = imagePoint.y;
		if (imageMatrix == null) {
			imageMatrix = getImageMatrix();
		}
		imageMatrix.mapPoints(m);
		return new PointF(m[0], m[1]);
	}	

	/**
	 * The inverse is computed again on each call, so a resized view maps touches right.
	 */
	private PointF mapToImage(float x, float y) {
		imageMatrix = getImageMatrix();
		if (inverseMatrix == null) {
			inverseMatrix = new Matrix();
		}
		imageMatrix.invert(inverseMatrix);
		float [] m = new float[2];
		m[0] = x;
		m[1] = y;
		inverseMatrix.mapPoints(m);
		return new PointF(m[0],m[1]);
	}

	/**
	 * Returns true for every event, so the view keeps receiving MOVE and UP after DOWN; with no
	 * bitmap nothing else happens.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		if (bitmap != null) {

			float x = event.getX();
			float y = event.getY();

			switch(event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					PointF imagePoint = mapToImage(x,y);
					touchX = imagePoint.x;
					touchY = imagePoint.y;

					// Clearing the flags first means a touch that misses both handles starts no
					// drag.
					resetDrag();
					// Touch radius in dp, scaled to image pixels
					float touchRadius = AppUtils.dpToPx(36.0f,getResources());
					if (imageWidth > 0 && imageHeight > 0) {
						float viewWidth = getWidth();
						float viewHeight = getHeight();
						if (viewWidth > 0 && viewHeight > 0) {
							float viewaspect = viewWidth / viewHeight;
							// Picks the axis that limits FIT_CENTER scaling: when the bitmap is
							// relatively wider than the view, its width fills the view. Example: a
							// 1000x1000 view and a 2000x1000 bitmap give 1*1000 < 2000 and a ratio
							// of 2, so the radius doubles in bitmap pixels.
							if (viewaspect * imageHeight < imageWidth) {
								float ratio = (float)imageWidth / viewWidth;
								touchRadius *= ratio;
							}
							else {
								float ratio = (float)imageHeight / viewHeight;
								touchRadius *= ratio;
							}							
						}
					}
					// Reset before the hit tests, so the first handle within range always
					// registers and a nearer later one replaces it.
					closestDistance = Double.MAX_VALUE;
					PointF leftPointPix = toPixels(leftPoint,imageWidth,imageHeight);
					PointF rightPointPix = toPixels(rightPoint,imageWidth,imageHeight);
					// Left is tested first; on an exact tie it keeps the drag, because checkHit
					// needs a strictly smaller distance.
					if(checkHit(touchX,touchY,leftPointPix.x,leftPointPix.y,touchRadius)) draggingLeft = true;
					if(checkHit(touchX,touchY,rightPointPix.x,rightPointPix.y,touchRadius)) draggingRight = true;
					invalidate();
					break;

				case MotionEvent.ACTION_UP:
					resetDrag();
					invalidate();
					break;

				case MotionEvent.ACTION_MOVE:
					boolean dragging = false;
					dragging = draggingLeft || draggingRight;
					if (dragging) {
						imagePoint = mapToImage(x,y);
						// Deltas are measured from the previous event, and touchX/touchY advance
						// each time, so movement accumulates step by step in bitmap pixels.
						float dx = imagePoint.x-touchX;
						float dy = imagePoint.y-touchY;
						touchX = imagePoint.x;
						touchY = imagePoint.y;

						if (draggingLeft || draggingRight) {	
							if(draggingLeft) {
								PointF leftPixelPoint = toPixels(leftPoint,imageWidth,imageHeight);
								PointF oldLeftPixelPoint = new PointF(leftPixelPoint.x,leftPixelPoint.y);
								leftPixelPoint.x += dx;
								leftPixelPoint.y += dy;
								// Clamps the centre to x in [1, width-2] and y in [1, height-2];
								// on a 640-wide bitmap, x = 700 becomes 638 and x = -5 becomes 1.
								if (leftPixelPoint.x < 1.0f) leftPixelPoint.x = 1.0f;
								if (leftPixelPoint.x >= imageWidth - 1) leftPixelPoint.x = imageWidth - 2;
								if (leftPixelPoint.y < 1.0f) leftPixelPoint.y = 1.0f;
								if (leftPixelPoint.y >= imageHeight - 1) leftPixelPoint.y = imageHeight - 2;
								// Uses the clamped movement rather than the raw delta, so the
								// radius handle moves exactly as far as the centre and the circle
								// keeps its size at the edges.
								float actual_dx = leftPixelPoint.x - oldLeftPixelPoint.x;
								float actual_dy = leftPixelPoint.y - oldLeftPixelPoint.y;
								PointF rightPixelPoint = toPixels(rightPoint,imageWidth,imageHeight);
								rightPixelPoint.x += actual_dx;
								rightPixelPoint.y += actual_dy;
								rightPoint = toNormalized(rightPixelPoint, imageWidth, imageHeight);
								leftPoint = toNormalized(leftPixelPoint, imageWidth, imageHeight);
							}
							if(draggingRight) {
								PointF rightPointPixel = toPixels(rightPoint,imageWidth,imageHeight);
								// Only x is shifted; the drawn radius depends solely on the
								// horizontal offset from the centre.
								rightPointPixel.x += dx;
								if (rightPointPixel.x < 1.0f) rightPointPixel.x = 1.0f;
								if (rightPointPixel.x >= imageWidth - 1) rightPointPixel.x = imageWidth - 2;
								if (rightPointPixel.y < 1.0f) rightPointPixel.y = 1.0f;
								if (rightPointPixel.y >= imageHeight - 1) rightPointPixel.y = imageHeight - 2;
								rightPoint = toNormalized(rightPointPixel, imageWidth, imageHeight);
							}
						}
					}
					invalidate();
					break;
			}
		}
		return true;
	}

	private void resetDrag() {
        draggingLeft = false;
        draggingRight = false;
	}
	
    /**
     * Returns true when the touch lies inside the square of half-side r around the handle and is
     * nearer than any handle already hit this touch-down. The square decides whether a touch is in
     * range, so a corner touch up to r times the square root of 2 away still counts; the distance
     * only ranks handles. On a hit it clears all drag flags, so the caller's next assignment
     * leaves only the nearest handle active.
     */
    private boolean checkHit(float tx, float ty, float px, float py, float r) {
        PointF ctr = new PointF(px, py);
        float minx = ctr.x - r;
        float maxx = ctr.x + r;
        float miny = ctr.y - r;
        float maxy = ctr.y + r;
        if ((tx > minx) && (tx < maxx) && (ty > miny) && (ty < maxy)){
            float dx = tx - ctr.x;
            float dy = ty - ctr.y;
            double dist = Math.sqrt(dx*dx + dy*dy);
            if (dist < closestDistance){
                closestDistance = dist;
                resetDrag();
                return true;
            }
        }
        return false;
    }
	
    /**
     * Hands events to ImageView's own touch handling, not to this class's onTouchEvent override.
     */
    public boolean onTouch(View v, MotionEvent motionEvent) { 
        return super.onTouchEvent(motionEvent); 
    }

	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		// Paints are created on the first draw and reused after that; their sizes come from
		// AppUtils.dpToPx.
		if (handlePaint == null) {
			handlePaint = new Paint();
            handlePaint.setStyle(Paint.Style.FILL);
            handlePaint.setColor(getResources().getColor(R.color.primary));
		}
		if (irisPaint == null) {
			irisPaint = new Paint();
			irisPaint.setStrokeWidth(AppUtils.dpToPx(3.0f,getResources()));
            irisPaint.setStyle(Paint.Style.STROKE);
            irisPaint.setColor(getResources().getColor(R.color.primary));
		}
		if (whitePaint == null) {
			whitePaint = new Paint();
			whitePaint.setStyle(Paint.Style.FILL);
			whitePaint.setARGB(255, 255, 255, 255);
		}
		if (strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setStrokeWidth(AppUtils.dpToPx(1.0f,getResources()));
            strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setARGB(255, 255, 255, 255);
		}
		if (shadowPaint == null) {
			shadowPaint = new Paint();
			shadowPaint.setStrokeWidth(AppUtils.dpToPx(6.0f,getResources()));
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setARGB(255, 50, 50, 50);
		}
		if (borderPaint == null) {
			borderPaint = new Paint();
			borderPaint.setStrokeWidth(AppUtils.dpToPx(2.0f,getResources()));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setARGB(255, 50, 50, 50);
		}

		if (bitmap != null) {
			PointF leftPointPix = toPixels(leftPoint,imageWidth,imageHeight);
			PointF rightPointPix = toPixels(rightPoint,imageWidth,imageHeight);
			PointF viewLeftPoint = mapToView(leftPointPix);
			PointF viewRightPoint = mapToView(rightPointPix);
			// Radius is the horizontal distance between the handles in view pixels, so it follows
			// the on-screen scale.
			Float radius = Math.abs(viewRightPoint.x-viewLeftPoint.x);
			// The wide primary stroke goes first and the thin white stroke over it, giving an
			// outlined ring; the handle dots use the same fill-then-outline order.
			canvas.drawCircle(viewLeftPoint.x, viewLeftPoint.y, radius, irisPaint);
			canvas.drawCircle(viewLeftPoint.x, viewLeftPoint.y, radius, strokePaint);
			int rad = (int) AppUtils.dpToPx(5,getResources());
			canvas.drawCircle(viewLeftPoint.x, viewLeftPoint.y, rad, handlePaint);
			canvas.drawCircle(viewLeftPoint.x, viewLeftPoint.y, rad, strokePaint);
			canvas.drawCircle(viewRightPoint.x, viewRightPoint.y, rad, handlePaint);
			canvas.drawCircle(viewRightPoint.x, viewRightPoint.y, rad, strokePaint);
		}
	}
}
