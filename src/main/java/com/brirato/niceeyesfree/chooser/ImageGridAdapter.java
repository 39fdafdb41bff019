package com.brirato.niceeyesfree.chooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brirato.niceeyesfree.EyeDatabase;
import com.brirato.niceeyesfree.R;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.ImageTransform;
import com.brirato.vyslib.OverlayImageView;

/**
 * Adapter used with a GridView to render the eyes in a tab's category
 * It keeps a bitmap for each eye in the category
 */
public final class ImageGridAdapter extends BaseAdapter // simple class extending BaseAdapter, provides image for each item
{
	private final String tag = "AdapterEyeImageGrid";
	
	private Context context;
	ImageView.ScaleType scaleType;
	int cellWidth; // actual size of each cell (px)
	int cellHeight; // actual size of each cell (px)
	int thumbWidth; // size of thumbnail used in this view
	int thumbHeight; // size of thumbnail used in this view
	
	// each eye in the category has a bitmap holding its rendered image
	// eyeId is the index of the eye in the category
	private Bitmap[] bitmaps; // a bank of bitmaps, one for each eye
	
	// HSV colour shown as the cell background for NATURAL eyes, null for the others
	private ImageTransform[] tints;
	
	// whether the cross icon is drawn over each cell
	private boolean[] overlayShown;
	private Bitmap crossIcon;

	/**
	 * Every eye in the category is rendered here, once, so scrolling only reuses bitmaps. The cost
	 * grows with the number of eyes.
	 */
	public ImageGridAdapter(Context c, int tabNum, int cellWidthDp, int cellHeightDp, ImageView.ScaleType cellScaleType) {
		context = c;
		scaleType = cellScaleType;

		cellWidth  = (int)AppUtils.dpToPx(cellWidthDp, c.getResources()); // convert dp to px
		cellHeight = (int)AppUtils.dpToPx(cellHeightDp, c.getResources()); // convert dp to px		
		// Example: if 75dp converts to 150px, cells are 150px but thumbnails render at 100px and
		// the scale type stretches them to fit.
		thumbWidth = cellWidth; // real size of thumbnails used in this view
		thumbHeight = cellHeight;
		// thumbnails are rendered at most 100px wide and high
		if (thumbWidth>100) thumbWidth=100;
		if (thumbHeight>100) thumbHeight=100;
		
		EyeDatabase eDB = new EyeDatabase();
		
		int numBitmaps = eDB.categories.get(tabNum).size();
		 
		bitmaps = new Bitmap[numBitmaps]; // a bank of bitmaps, one for each eye
		overlayShown = new boolean[numBitmaps];
		tints = new ImageTransform[numBitmaps]; // one for each eye
		// ARGB_8888 keeps the icon's transparency when it is drawn over a cell.
		int bitmapwh = (int)AppUtils.dpToPx(25, context.getResources()); // cross icon is 25dp square
	    crossIcon = BitmapLoader.decodeResource(context.getResources(), R.drawable.ic_cross, bitmapwh, bitmapwh, Bitmap.Config.ARGB_8888);	
		
		for (int i=0; i<numBitmaps; i++)
		{
			bitmaps[i] = eDB.renderEye(context, tabNum, i, thumbWidth, thumbHeight, 1).bitmap;
			// NATURAL eyes show a flat colour instead of their bitmap. Every other eye has a null
			// tint.
			if (eDB.categories.get(tabNum).get(i).action!=EyeDatabase.Action.NATURAL)
				tints[i]=null;
			else
				tints[i] = eDB.categories.get(tabNum).get(i).adjusts[0]; // default value
			
			overlayShown[i] = false;
		}
		
	}

	public int getCount() {
		if (bitmaps==null) return 0;
		return bitmaps.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	// create a new ImageView for each item referenced by the Adapter
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		OverlayImageView imageView;
		if (convertView == null) 
		{  
			// if it's not recycled, initialize some attributes
			imageView = new OverlayImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
			imageView.setScaleType(scaleType);
			
			// set padding slightly
			int padding=(int)AppUtils.dpToPx(2, context.getResources());
			imageView.setPadding(padding,padding,padding,padding);
		} else {
			imageView = (OverlayImageView) convertView;
		}
		
		// The tint fields are read as hue, saturation and value, in that order.
		if (tints[pos]!=null) {
			float hsv[]=new float[] {tints[pos].rotation, tints[pos].scaleX, tints[pos].scaleY};
			imageView.setBackgroundColor(Color.HSVToColor(hsv));
			// Cleared so a recycled view does not keep another eye's image in front of the colour.
			imageView.setImageBitmap(null);
		}
		else {
			if (bitmaps[pos]!=null)
			{
				// Clears a background colour left behind by a recycled view.
				imageView.setBackgroundColor(Color.TRANSPARENT);
				imageView.setImageBitmap(bitmaps[pos]);
			}
		}
		// The overlay is set or cleared every time, because a recycled view may still carry the
		// cross from another position.
		if (overlayShown[pos]) {
			imageView.setOverlay(crossIcon);
		} else {
			imageView.setOverlay(null);
		}
		return imageView;
	}
}
