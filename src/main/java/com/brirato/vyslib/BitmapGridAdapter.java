package com.brirato.vyslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter used with a GridView to render the specified images in a cell, with optional overlays
 * It keeps a bitmap (plus an optional overlay) for each image
 */
public final class BitmapGridAdapter extends BaseAdapter // simple class extending BaseAdapter, provides image for each item
{	
	private Context context;
	ImageView.ScaleType scaleType;
	int cellWidth; // actual size of each cell (px)
	int cellHeight; // actual size of each cell (px)
	int thumbWidth; // size of thumbnail used in the grid
	int thumbHeight; // size of thumbnail used in the grid
	
	/** The images */
	private Bitmap[] bitmaps; // a bank of bitmaps, one for each image
	/** The optional overlays. If used a null is stored where not required */
	private Bitmap[] overlays; // a bank of bitmaps, one for each overlay, if needed
	
	/**
	 * Both constructors call this before any decoding, because the thumbnail size is set here.
	 */
	private void configure(Context c, int cellWidthDp, int cellHeightDp, ImageView.ScaleType cellScaleType)
	{
		context = c;
		scaleType = cellScaleType;		
		cellWidth  = (int)AppUtils.dpToPx(cellWidthDp, c.getResources()); // convert dp to px
		cellHeight = (int)AppUtils.dpToPx(cellHeightDp, c.getResources()); // convert dp to px		
		thumbWidth = cellWidth; // real size of thumbnails used in this view
		thumbHeight = cellHeight;
		// thumbnails are decoded at most 200px wide and high
		if (thumbWidth>200) thumbWidth=200;
		// Example: a 120dp cell that converts to 240px is decoded at 200px and scaled up by the
		// scale type.
		if (thumbHeight>200) thumbHeight=200;
	}
	
	public BitmapGridAdapter(Context c, int[] bitmapids, int[] overlayids, int cellWidthDp, int cellHeightDp, ImageView.ScaleType cellScaleType) {
		configure(c, cellWidthDp, cellHeightDp, cellScaleType);

		// With no images the adapter stays empty and getCount returns 0, so getView never reads
		// the null array. Overlays are skipped as well.
		if ((bitmapids==null) || (bitmapids.length==0))
			return;
		
		bitmaps = new Bitmap[bitmapids.length];
		for (int i=0; i<bitmapids.length; i++)
		{
			// RGB_565 drops alpha and uses 2 bytes per pixel, so a 200x200 thumbnail takes 80,000
			// bytes instead of 160,000.
			bitmaps[i] = BitmapLoader.decodeResource(context.getResources(), bitmapids[i], thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
		}
		
		if ((overlayids==null) || (overlayids.length==0))
			return;
		
		// render the overlays
		int bitmapwh = (int)AppUtils.dpToPx(25, context.getResources()); // render overlays as the same resolution
		// Overlays are indexed by image position. A negative id leaves that position without an
		// overlay.
		overlays = new Bitmap[overlayids.length];
		for (int i=0; i<overlayids.length; i++)
			if (overlayids[i]>=0) overlays[i] = BitmapLoader.decodeResource(context.getResources(), overlayids[i], bitmapwh, bitmapwh, Bitmap.Config.ARGB_8888);
			else overlays[i] = null;
	}
	
	public BitmapGridAdapter(Context c, String[] bitmapfiles, int[] overlayids, int cellWidthDp, int cellHeightDp, ImageView.ScaleType cellScaleType) {
		configure(c, cellWidthDp, cellHeightDp, cellScaleType);
		
		if ((bitmapfiles==null) || (bitmapfiles.length==0))
			return;
		
		bitmaps = new Bitmap[bitmapfiles.length];
		for (int i=0; i<bitmapfiles.length; i++)
			bitmaps[i] = BitmapLoader.loadAsset(context, bitmapfiles[i], thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
		
		if ((overlayids==null) || (overlayids.length==0))
			return;
				
		// render the overlays
		int bitmapwh = (int)AppUtils.dpToPx(25, context.getResources()); // render overlays as the same resolution
		// Same overlay rules as the resource constructor: negative ids mean no overlay, and
		// ARGB_8888 keeps transparency.
		overlays = new Bitmap[overlayids.length];
		for (int i=0; i<overlayids.length; i++)
			if (overlayids[i]>=0) overlays[i] = BitmapLoader.decodeResource(context.getResources(), overlayids[i], bitmapwh, bitmapwh, Bitmap.Config.ARGB_8888);
			else overlays[i] = null;
		
	}

	public final int getCount() {
		if (bitmaps==null) return 0;
		return bitmaps.length;
	}

	public final Object getItem(int position) {
		return null;
	}

	public final long getItemId(int position) {
		return 0;
	}
	
	@Override
	// create a new ImageView for each item referenced by the Adapter
	public final View getView(int pos, View convertView, ViewGroup parent) {
		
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
		
		imageView.setImageBitmap(bitmaps[pos]);
		if (overlays!=null)
		{
			// The overlay array may be shorter than the image array, so positions past its end are
			// not looked up and get no overlay.
			if (pos<overlays.length)
				imageView.setOverlay(overlays[pos]);
			else
				imageView.setOverlay(null);
		}
		return imageView;
	}
}
