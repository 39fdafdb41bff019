/*
 * Holds a face rectangle and eye geometry as fractions of an image and converts them to pixel
 * values in a cropped copy. Values start at defaults or are filled by loadFromAssets from an
 * 18-line text asset. setImageSize and setCropSize must run before the pixel getters, because they
 * supply the image size, aspect ratio and crop size. getCropRect maps faceBounds to source pixels,
 * the eye getters rescale by crop-rect size over crop size, and the Y getters add an offset times
 * the eye radius to the eye center. The whole state, sizes included, travels as a Parcelable.
 */
package com.brirato.niceeyesfree;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.brirato.util.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FaceEyePoints implements Parcelable {
	// Face bounds are [0,1]x[0,1] coordinates relative to the full image
	public RectF faceBounds;	// Face bounds used to compute the crop rect
	public RectF faceRect;		// Face rect, loaded from assets and parcelled
	// Eye positions are also [0,1]x[0,1] coordinates
	public PointF leftEye, rightEye;	// Centers of left and right eye respectively
	// Eye radius
	public float leftEyeRadius, rightEyeRadius;
	// Left eye up/down
	public float leftEyeUpperOffset, leftEyeLowerOffset;
	// Left face top/Bottom
	public float leftFaceTopOffset, leftFaceBottomOffset;
	// Right eye up/down
	public float rightEyeUpperOffset, rightEyeLowerOffset;
	// Right face top/Bottom
	public float rightFaceTopOffset, rightFaceBottomOffset;
	// Aspect ratio, i.e. width/height
	public float aspectRatio;	
	int cropWidth, cropHeight;	// Crop image size
	int imageWidth, imageHeight;	// Image dimensions
	/**
	 * Both distances need setImageSize first, because aspectRatio is 0 until then. Dividing dy by
	 * width/height turns a height fraction into width units, so the result is in image widths; for
	 * example, on a 400x200 image with eyes at x 0.33 and 0.66 and the same y, it is 0.33.
	 */
	public float getEyeDistance() { float dx=leftEye.x-rightEye.x, dy=(leftEye.y-rightEye.y)/aspectRatio; return (float)Math.sqrt(dx*dx+dy*dy); }	// Eye distance calculated from eye centers
	/**
	 * Here dx is scaled into height units instead, so the same eyes give 0.66 image heights, which
	 * is 132 px of 200.
	 */
	public float getEyeDistanceNormalized() { float dx=(leftEye.x-rightEye.x)*aspectRatio, dy=(leftEye.y-rightEye.y); return (float)Math.sqrt(dx*dx+dy*dy); }	// Eye distance with x scaled by the aspect ratio

	/**
	 * By default the face spans 0.1 to 0.9 on both axes. The -0.5 offsets put the upper and lower
	 * lines half a radius above each eye center, and the 0.5 offsets put the top and bottom lines
	 * half a radius below it.
	 */
	public FaceEyePoints() {
		faceBounds=new RectF(); faceBounds.left=0.1f; faceBounds.right=0.9f; faceBounds.top=0.1f; faceBounds.bottom=0.9f;
		faceRect=new RectF(); faceRect.left=0.1f; faceRect.right=0.9f; faceRect.top=0.1f; faceRect.bottom=0.9f;
		leftEye=new PointF(); leftEye.x=0.33f; leftEye.y=0.33f;
		rightEye=new PointF(); rightEye.x=0.66f; rightEye.y=0.33f;
		leftEyeRadius=0.05f; rightEyeRadius=0.05f;
		leftEyeUpperOffset=-0.5f; leftEyeLowerOffset=-0.5f; leftFaceTopOffset=0.5f; leftFaceBottomOffset=0.5f;
		rightEyeUpperOffset=-0.5f; rightEyeLowerOffset=-0.5f; rightFaceTopOffset=0.5f; rightFaceBottomOffset=0.5f;
		aspectRatio=0.0f;
	}
	/**
	 * A height of zero gives an infinite or NaN ratio.
	 */
	public void setImageSize(int width, int height) { imageWidth=width; imageHeight=height; aspectRatio=(float)imageWidth/imageHeight; }
	public void setCropSize(int width, int height) { cropWidth=width; cropHeight=height; }
	/**
	 * Fractions are truncated to source pixels, and right and bottom are clamped to the last
	 * pixel; for example, a 1000x800 image with bounds 0.1 to 0.9 gives (100,80)-(900,720), while
	 * a right bound of 1.0 gives 1000, clamped to 999. Left and top are not clamped.
	 */
	public Rect getCropRect() {
		Rect cropRect=new Rect();
		cropRect.left = (int)(faceBounds.left*imageWidth);
		cropRect.right = (int)(faceBounds.right*imageWidth);
		cropRect.bottom = (int)(faceBounds.bottom*imageHeight);
		cropRect.top = (int)(faceBounds.top*imageHeight);
		if (cropRect.right>=imageWidth) { cropRect.right=imageWidth-1; }
		if (cropRect.bottom>=imageHeight) { cropRect.bottom=imageHeight-1; }
		return cropRect;
	}

	/**
	 * fw is source pixels per crop pixel, so dividing the radius in source pixels by it gives crop
	 * pixels; for example, a crop rect 800 wide into a cropWidth of 400 makes fw 2, so a radius of
	 * 0.05 on a 1000 px image (50 px) becomes 25.
	 */
	public float getLeftEyeRadiusPx() { float fw=(float)getCropRect().width()/cropWidth; return leftEyeRadius*(float)imageWidth/fw; }
	public float getRightEyeRadiusPx() { float fw=(float)getCropRect().width()/cropWidth; return rightEyeRadius*(float)imageWidth/fw; }
	/**
	 * The eye fraction is shifted to the crop origin, turned into source pixels, then divided by
	 * that axis's scale; for example, x 0.33 with left 0.1, a width of 1000 px and scale 2 gives
	 * 0.23*1000/2 = 115. Each axis scales separately.
	 */
	public PointF getLeftEyeCenter() { 
		Rect cropRect=getCropRect();
		float sx=(float)cropRect.width()/cropWidth, sy=(float)cropRect.height()/cropHeight, xc=(leftEye.x-faceBounds.left)*(float)imageWidth/sx, yc=(leftEye.y-faceBounds.top)*(float)imageHeight/sy;
		return new PointF(xc,yc);
	}
	public PointF getRightEyeCenter() { 
		Rect cropRect=getCropRect();
		float sx=(float)cropRect.width()/cropWidth, sy=(float)cropRect.height()/cropHeight, xc=(rightEye.x-faceBounds.left)*(float)imageWidth/sx, yc=(rightEye.y-faceBounds.top)*(float)imageHeight/sy;
		return new PointF(xc,yc);
	}
	/**
	 * Each value is the eye center's y plus its offset in eye radii, with y growing downward; an
	 * offset of -0.5 at center y 115 with radius 25 gives 102.5.
	 */
	public float getLeftEyeUpperY() { return getLeftEyeCenter().y+leftEyeUpperOffset*getLeftEyeRadiusPx(); }
	public float getLeftEyeLowerY() { return getLeftEyeCenter().y+leftEyeLowerOffset*getLeftEyeRadiusPx(); }
	public float getLeftFaceTopY() { return getLeftEyeCenter().y+leftFaceTopOffset*getLeftEyeRadiusPx(); }
	public float getLeftFaceBottomY() { return getLeftEyeCenter().y+leftFaceBottomOffset*getLeftEyeRadiusPx(); }
	public float getRightEyeUpperY() { return getRightEyeCenter().y+rightEyeUpperOffset*getRightEyeRadiusPx(); }
	public float getRightEyeLowerY() { return getRightEyeCenter().y+rightEyeLowerOffset*getRightEyeRadiusPx(); }
	public float getRightFaceTopY() { return getRightEyeCenter().y+rightFaceTopOffset*getRightEyeRadiusPx(); }
	public float getRightFaceBottomY() { return getRightEyeCenter().y+rightFaceBottomOffset*getRightEyeRadiusPx(); }

	
	/**
	 * Expects one float per line in this order: left eye x and y, right eye x and y, the two
	 * radii, face left, right, top and bottom, then four left and four right offsets. Only the
	 * first 18 lines are parsed. A read or parse failure is logged and leaves the remaining slots
	 * null. faceBounds and the sizes are left unchanged.
	 */
	void loadFromAssets(String fileName, Context context) {
		Float tmp[] = new Float[18]; 
		try {
			BufferedReader textReader=new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
			int i=0;
			String line;
			do {
				line=textReader.readLine();
				if (i<18) {
					tmp[i]=Float.parseFloat(line);
				}
				i++;
			} while (line!=null);
			textReader.close();
		} catch(Exception e) {
			AppLog.error("FaceEyePoints", e.getMessage());
		};
		// Every one of the 18 slots must hold a value, since each is unboxed into a float field.
		int i=0;
		leftEye.x=tmp[i++];
		leftEye.y=tmp[i++];
		rightEye.x=tmp[i++];
		rightEye.y=tmp[i++];
		leftEyeRadius=tmp[i++];
		rightEyeRadius=tmp[i++];
		faceRect.left=tmp[i++];
		faceRect.right=tmp[i++];
		faceRect.top=tmp[i++];
		faceRect.bottom=tmp[i++];
		leftEyeUpperOffset=tmp[i++]; leftEyeLowerOffset=tmp[i++]; leftFaceTopOffset=tmp[i++]; leftFaceBottomOffset=tmp[i++];
		rightEyeUpperOffset=tmp[i++]; rightEyeLowerOffset=tmp[i++]; rightFaceTopOffset=tmp[i++]; rightFaceBottomOffset=tmp[i++];
	}

	// Parcel implementation
	public FaceEyePoints(Parcel in) { readFromParcel(in); }
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(faceRect.left); out.writeFloat(faceRect.right); out.writeFloat(faceRect.top); out.writeFloat(faceRect.bottom); 
		out.writeFloat(leftEye.x); out.writeFloat(leftEye.y); out.writeFloat(rightEye.x); out.writeFloat(rightEye.y); 
		out.writeFloat(leftEyeRadius); out.writeFloat(rightEyeRadius);
		out.writeFloat(leftEyeUpperOffset); out.writeFloat(leftEyeLowerOffset); out.writeFloat(leftFaceTopOffset); out.writeFloat(leftFaceBottomOffset);
		out.writeFloat(rightEyeUpperOffset); out.writeFloat(rightEyeLowerOffset); out.writeFloat(rightFaceTopOffset); out.writeFloat(rightFaceBottomOffset);		
		out.writeInt(imageWidth); out.writeInt(imageHeight); out.writeInt(cropWidth); out.writeInt(cropHeight); 
		out.writeFloat(faceBounds.left); out.writeFloat(faceBounds.right); out.writeFloat(faceBounds.top); out.writeFloat(faceBounds.bottom); out.writeFloat(aspectRatio);
	}
	/**
	 * The rect and points are allocated here because the Parcel constructor does not run the
	 * default constructor, which leaves these fields null.
	 */
	private void readFromParcel(Parcel in) {
		faceRect=new RectF(); leftEye=new PointF(); rightEye=new PointF(); 
		// Face rect and eye points 
		faceRect.left=in.readFloat(); faceRect.right=in.readFloat(); faceRect.top=in.readFloat(); faceRect.bottom=in.readFloat(); 
		leftEye.x=in.readFloat(); leftEye.y=in.readFloat(); rightEye.x=in.readFloat(); rightEye.y=in.readFloat(); 
		leftEyeRadius=in.readFloat(); rightEyeRadius=in.readFloat();
		leftEyeUpperOffset=in.readFloat(); leftEyeLowerOffset=in.readFloat(); leftFaceTopOffset=in.readFloat(); leftFaceBottomOffset=in.readFloat();
		rightEyeUpperOffset=in.readFloat(); rightEyeLowerOffset=in.readFloat(); rightFaceTopOffset=in.readFloat(); rightFaceBottomOffset=in.readFloat();
		// Image width, height and crop width, height
		imageWidth=in.readInt(); imageHeight=in.readInt(); cropWidth=in.readInt(); cropHeight=in.readInt(); 
		// Crop bounds and aspect ratio
		faceBounds=new RectF(); faceBounds.left=in.readFloat(); faceBounds.right=in.readFloat(); faceBounds.top=in.readFloat(); faceBounds.bottom=in.readFloat(); aspectRatio=in.readFloat();
	}
	/**
	 * Parcelable requires this public static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR=new FaceEyePointsCreator();
}
