/*
 * Shows a bitmap scaled to fit and lets the user outline an eyelid with four draggable handles:
 * left and right corners, plus top and bottom points that the upper and lower lid curves pass
 * through. Positions are stored as fractions of the bitmap size. They are converted to bitmap
 * pixels for touch handling and to view coordinates for drawing. A touch-down selects at most one
 * handle, the nearest within the touch radius, and later moves shift only that handle until the
 * finger lifts. onDraw joins the corners through the top and through the bottom points with curves
 * from drawLidCurve, then draws labelled handles.
 */
package com.brirato.niceeyesfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirato.vyslib.AppUtils;

public class ImageViewLocateLid extends ImageView implements View.OnTouchListener {

	private float touchX, touchY;	// Last touch point, in image pixels

	/**
	 * imageMatrix is fetched lazily for drawing and fetched again on every touch; loadBitmap nulls
	 * both so the next use sees the new layout.
	 */
	private Matrix imageMatrix = null, inverseMatrix = null;
	private int imageWidth, imageHeight;
	private Bitmap bitmap = null;

	/**
	 * Fractions of bitmap width and height; loadBitmap leaves them as they are, so a new bitmap
	 * keeps the same relative layout.
	 */
	PointF leftPoint = null, rightPoint = null, topPoint = null, bottomPoint = null;

    private boolean draggingLeft = false, draggingRight = false, draggingTop = false, draggingBottom = false;
	/**
	 * Nearest handle distance found during the current touch-down; checkHit reads and lowers it.
	 */
	private double closestDistance = Double.MAX_VALUE;

	private Paint handlePaint, whitePaint, shadowPaint, borderPaint, irisPaint, strokePaint, textPaint;

	public ImageViewLocateLid(Context context) {
		super(context);
		init();
	}

	public ImageViewLocateLid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		bitmap = null;
		// Default layout is a diamond around the centre, with corners at 30% and 70% of the width
		// and lid points at 30% and 70% of the height.
		leftPoint = new PointF(0.3f,0.5f);
		rightPoint = new PointF(0.7f,0.5f);
		topPoint = new PointF(0.5f,0.3f);
		bottomPoint = new PointF(0.5f,0.7f);
		setScaleType(ScaleType.FIT_CENTER);
	}
	

	/**
	 * On null it returns false and only clears bitmap, which stops touch handling and handle
	 * drawing; the image already set on the view stays shown.
	 */
	public final boolean loadBitmap(Bitmap bmp) {
		boolean ret = false;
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
	 * Example: (0.3, 0.5) on a 400x300 bitmap gives (120, 150).
	 */
	private static PointF toPixels(PointF normalizedPoint, int width, int height) {
		PointF pixelPoint = new PointF();
		pixelPoint.x = normalizedPoint.x * width;
		pixelPoint.y = normalizedPoint.y * height;
		return pixelPoint;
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

	private PointF mapToImage(float x, float y) {
		imageMatrix = getImageMatrix();
		// Computed again on each call, so a resized view maps touches right.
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
	 * Returns true for every event, so MOVE and UP keep arriving after DOWN; with no bitmap
	 * nothing else happens.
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

					// Clearing the flags first means a touch that misses every handle starts no
					// drag.
					resetDrag();
					// Touch radius in dp, scaled to image pixels
					float touchRadius = AppUtils.dpToPx(36.0f,getResources());
					if (imageWidth > 0 && imageHeight > 0) {
						float viewWidth = getWidth();
						float viewHeight = getHeight();
						if (viewWidth > 0 && viewHeight > 0) {
							float viewaspect = viewWidth / viewHeight;
							// Chooses the axis that limits FIT_CENTER scaling. Example: a
							// 1080x1920 view and a 1000x1000 bitmap give 0.5625*1000 = 562.5 <
							// 1000, so the ratio is 1000/1080, about 0.93, and the radius shrinks
							// slightly in bitmap pixels.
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
					PointF topPointPix = toPixels(topPoint,imageWidth,imageHeight);
					PointF bottomPointPix = toPixels(bottomPoint,imageWidth,imageHeight);

					// Handles are tested left, right, top, bottom; each later hit must be strictly
					// nearer, so on a tie the earlier handle keeps the drag.
					if(checkHit(touchX,touchY,leftPointPix.x,leftPointPix.y,touchRadius)) draggingLeft = true;
					if(checkHit(touchX,touchY,rightPointPix.x,rightPointPix.y,touchRadius)) draggingRight = true;
					if(checkHit(touchX,touchY,topPointPix.x,topPointPix.y,touchRadius)) draggingTop = true;
					if(checkHit(touchX,touchY,bottomPointPix.x,bottomPointPix.y,touchRadius)) draggingBottom = true;
					invalidate();
					break;

				case MotionEvent.ACTION_UP:
					resetDrag();
					invalidate();
					break;

				case MotionEvent.ACTION_MOVE:
					boolean dragging = false;
					dragging = draggingLeft || draggingRight || draggingTop || draggingBottom;
					if (dragging) {
						imagePoint = mapToImage(x,y);
						// Deltas are measured from the previous event, and touchX/touchY advance
						// each time, so movement accumulates step by step in bitmap pixels.
						float dx = imagePoint.x-touchX;
						float dy = imagePoint.y-touchY;
						touchX = imagePoint.x;
						touchY = imagePoint.y;
						// After a touch-down at most one flag is set, because each hit clears the
						// others, so a move shifts a single handle.
						if(draggingLeft) {
							leftPoint = movePoint(leftPoint,dx,dy);
						}
						if(draggingRight) {
							rightPoint = movePoint(rightPoint,dx,dy);
						}
						if(draggingTop) {
							topPoint = movePoint(topPoint,dx,dy);
						}
						if(draggingBottom) {
							bottomPoint = movePoint(bottomPoint,dx,dy);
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
        draggingTop = false;
        draggingBottom = false;
	}
	
    /**
     * Returns true when the touch lies inside the square of half-side r around the handle and is
     * nearer than any handle hit so far. The square alone decides whether a touch is in range, and
     * the distance only ranks handles. On a hit it clears all drag flags, so the caller's next
     * assignment leaves only the nearest handle active.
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

	/**
	 * Shifts a normalized point by a delta in bitmap pixels, clamps it to x in [1, width-2] and y
	 * in [1, height-2], and converts it back. Example on a 400x300 bitmap: (0.5, 0.5) is (200,
	 * 150); dx = 250 gives x = 450, which is clamped to 398, returning (0.995, 0.5).
	 */
	private PointF movePoint(PointF normalized_point,float dx, float dy) {
		PointF pt = toPixels(normalized_point,imageWidth,imageHeight);
		pt.x += dx;
		pt.y += dy;
		if (pt.x < 1.0f) pt.x = 1.0f;
		if (pt.x >= imageWidth - 1) pt.x = imageWidth - 2;
		if (pt.y < 1.0f) pt.y = 1.0f;
		if (pt.y >= imageHeight - 1) pt.y = imageHeight - 2;
		return toNormalized(pt,imageWidth,imageHeight);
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
	
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		// Paints are created on the first draw and reused after that.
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
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setARGB(255, 255, 255, 255);
			// Text size is taken in pixels straight from a dimension resource.
			textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.helpFontSize));
		}

		if (bitmap != null) {
			PointF viewLeftPoint = mapToView(toPixels(leftPoint,imageWidth,imageHeight));
			PointF viewRightPoint = mapToView(toPixels(rightPoint,imageWidth,imageHeight));
			PointF viewTopPoint = mapToView(toPixels(topPoint,imageWidth,imageHeight));
			PointF viewBottomPoint = mapToView(toPixels(bottomPoint,imageWidth,imageHeight));
			
			// The upper curve runs through the top handle and the lower one through the bottom
			// handle; both share the two corner handles.
			drawLidCurve(viewLeftPoint,viewTopPoint,viewRightPoint,true,canvas);
			drawLidCurve(viewLeftPoint,viewBottomPoint,viewRightPoint,false,canvas);
			
			String topLabel = getResources().getString(R.string.label_lid_top);
			float topCircleLabelWidth = textPaint.measureText(topLabel,0,topLabel.length());
			// Line height from ascent to descent; all labels use textPaint, so this one value
			// serves for every label.
			float topCircleLabelHeight = textPaint.descent() - textPaint.ascent();
			
			String leftLabel = getResources().getString(R.string.label_lid_left);
			float leftCircleLabelWidth = textPaint.measureText(leftLabel,0, leftLabel.length());
			
			String rightLabel = getResources().getString(R.string.label_lid_right);
			float rightCircleLabelWidth = textPaint.measureText(rightLabel,0, rightLabel.length());

			String bottomLabel = getResources().getString(R.string.label_lid_bottom);
			float bottomCircleLabelWidth = textPaint.measureText(bottomLabel,0, bottomLabel.length());
			
			int rad = (int) AppUtils.dpToPx(5,getResources());

			canvas.drawCircle(viewLeftPoint.x, viewLeftPoint.y, rad, handlePaint);
			canvas.drawCircle(viewLeftPoint.x, viewLeftPoint.y, rad, strokePaint);
			// drawText puts the baseline at y, so each label is centred horizontally and raised
			// rad plus 0.6 line heights above its handle.
			canvas.drawText(leftLabel, viewLeftPoint.x-leftCircleLabelWidth/2.0f,viewLeftPoint.y-rad - 0.6f*topCircleLabelHeight,textPaint);
		
			canvas.drawCircle(viewRightPoint.x, viewRightPoint.y, rad, handlePaint);
			canvas.drawCircle(viewRightPoint.x, viewRightPoint.y, rad, strokePaint);
			canvas.drawText(rightLabel, viewRightPoint.x-rightCircleLabelWidth/2.0f,viewRightPoint.y-rad - 0.6f*topCircleLabelHeight,textPaint);
		
			canvas.drawCircle(viewTopPoint.x, viewTopPoint.y, rad, handlePaint);
			canvas.drawCircle(viewTopPoint.x, viewTopPoint.y, rad, strokePaint);
			canvas.drawText(topLabel, viewTopPoint.x-topCircleLabelWidth/2.0f,viewTopPoint.y-rad - 0.6f*topCircleLabelHeight,textPaint);
		
			canvas.drawCircle(viewBottomPoint.x, viewBottomPoint.y, rad, handlePaint);
			canvas.drawCircle(viewBottomPoint.x, viewBottomPoint.y, rad, strokePaint);
			// The bottom label sits below its handle instead, with its baseline rad plus 1.2 line
			// heights down so the text clears the dot.
			canvas.drawText(bottomLabel, viewBottomPoint.x-bottomCircleLabelWidth/2.0f,viewBottomPoint.y+rad + 1.2f*topCircleLabelHeight,textPaint);
		}
	}

	/**
	 * Builds two curve segments, corner to middle and middle to corner, adding phantom end points
	 * offset vertically from each corner by 0.3 of the corner-to-corner distance. Those points set
	 * the curve's slope at the corners. Example: corners (100, 200) and (300, 200) give a length
	 * of 200; the upper lid uses phantoms at y = 260 and the lower lid, with the sign flipped, at
	 * y = 140.
	 */
	private void drawLidCurve(PointF leftPop, PointF topPop, PointF rightPop, boolean upwards, Canvas canvas) {

		float lineLen = (float)Math.sqrt((rightPop.x-leftPop.x)*(rightPop.x-leftPop.x) + (rightPop.y-leftPop.y)*(rightPop.y-leftPop.y));
		if(!upwards) lineLen *= -1.0f;
		PointF leftShadowPop = new PointF();
		PointF rightShadowPop = new PointF();
		float factor = 0.3f;
		leftShadowPop.x = leftPop.x;
		leftShadowPop.y = leftPop.y + lineLen*factor;
		rightShadowPop.x = rightPop.x;
		rightShadowPop.y = rightPop.y + lineLen*factor;
		drawBezier(leftShadowPop,leftPop,topPop,rightPop,canvas);
		drawBezier(leftPop,topPop,rightPop,rightShadowPop,canvas);
	}
	
	/**
	 * Samples the uniform Catmull-Rom segment that runs from p1 (t = 0) to p2 (t = 1), with p0 and
	 * p3 only shaping its tangents. It draws 101 points at steps of 0.01 in t, each as a dot of
	 * radius 2 in handlePaint.
	 */
	private void drawBezier(PointF p0, PointF p1, PointF p2, PointF p3, Canvas canvas) {
		
		for(int i=0;i<=100;i++) {
			float t = (float)i / 100.0f;
			PointF pixel = new PointF();
			pixel.x = 0.5f * (
					(-p0.x + p2.x) * t 
					+ (2.0f*p0.x - 5.0f*p1.x + 4.0f*p2.x - p3.x) * t*t 
					+ (-p0.x + 3.0f*p1.x - 3.0f*p2.x + p3.x) * t*t*t
					+ 2.0f*p1.x); 
			pixel.y = 0.5f * (
					(-p0.y + p2.y) * t 
					+ (2.0f*p0.y - 5.0f*p1.y + 4.0f*p2.y - p3.y) * t*t 
					+ (-p0.y + 3.0f*p1.y - 3.0f*p2.y + p3.y) * t*t*t
					+ 2.0f*p1.y); 
			canvas.drawCircle(pixel.x, pixel.y, 2.0f, handlePaint);
		}
	}

}
