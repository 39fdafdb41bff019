/*
 * Static decoding helpers that read an image's bounds first and choose a power-of-two inSampleSize
 * before the real decode. decodeFile shrinks until the result fits both a pixel and a byte limit,
 * can decode a sub-rectangle, and reports failures through a BitmapResult status. loadAsset and
 * decodeResource instead shrink only while the result stays at least the requested size, and
 * return the bitmap directly.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.InputStream;

/**
 * Decodes files, regions of files, assets and resources, scaled down by powers of two to fit the
 * size limits that the caller gives.
 */
public final class BitmapLoader
{
    public static final int STATUS_OK = 1000;
    public static final int STATUS_NO_FILE = 1001;
    public static final int STATUS_BAD_SIZE = 1002;
    public static final int STATUS_DECODE_FAILED = 1003;
    public static final int STATUS_OUT_OF_MEMORY = 1004;

    /**
     * Decodes the file at path, or only the region of it when region is not null, sub-sampled so
     * that the result holds at most maxPixels pixels and maxBytes bytes.
     */
    public static BitmapResult decodeFile(final String path, final Rect region, final int maxPixels, final int maxBytes,
                                          final boolean mutable, final Bitmap.Config config)
    {
        final BitmapResult result = new BitmapResult();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled.
        BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file leaves the bounds non-positive, reported as
        // STATUS_NO_FILE.
        if (options.outWidth <= 0 || options.outHeight <= 0)
        {
            result.status = STATUS_NO_FILE;
            return result;
        }
        final int width = (region != null) ? region.width() : options.outWidth;
        final int height = (region != null) ? region.height() : options.outHeight;
        // An empty or inverted region gives a non-positive width or height.
        if (width <= 0 || height <= 0)
        {
            result.status = STATUS_BAD_SIZE;
            return result;
        }
        // Any config other than ARGB_8888 is counted as two bytes per pixel.
        final int bytesPerPixel = (config == Bitmap.Config.ARGB_8888) ? 4 : 2;
        int sample = 1;
        // Example: a 4000 by 3000 file with maxPixels 2,000,000 and ample maxBytes has 12,000,000
        // pixels, 3,000,000 at sample 2 and 750,000 at sample 4, so sample ends at 4. The long
        // casts keep the products from overflowing int.
        while ((long)(width / sample) * (height / sample) > maxPixels
                || (long)(width / sample) * (height / sample) * bytesPerPixel > maxBytes)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        options.inMutable = mutable;
        try
        {
            if (region == null)
                result.bitmap = BitmapFactory.decodeFile(path, options);
            else
            {
                // decodeRegion takes the region in the full image's coordinates, and inSampleSize
                // then shrinks the output.
                final BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
                result.bitmap = decoder.decodeRegion(region, options);
                decoder.recycle();
            }
        }
        catch (OutOfMemoryError e)
        {
            // Out of memory returns at once with no bitmap.
            result.status = STATUS_OUT_OF_MEMORY;
            return result;
        }
        catch (Exception e)
        {
            // Any other exception ends as STATUS_DECODE_FAILED below.
            result.bitmap = null;
        }
        if (result.bitmap == null)
            result.status = STATUS_DECODE_FAILED;
        return result;
    }

    /**
     * Decodes an asset as a mutable bitmap, sub-sampled while it stays at least width x height.
     * Returns null if the asset cannot be read.
     */
    public static Bitmap loadAsset(final Context context, final String assetPath, final int width, final int height,
                                   final Bitmap.Config config)
    {
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getAssets().open(assetPath);
            // The stream is used up by the bounds pass, so the asset is opened again for the real
            // decode.
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            setScaledOptions(options, width, height, config);
            options.inMutable = true;
            in = context.getAssets().open(assetPath);
            final Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        }
        catch (Exception e)
        {
            // Any read or decode exception gives null.
            return null;
        }
    }

    /**
     * Decodes a drawable resource, sub-sampled while it stays at least width x height.
     */
    public static Bitmap decodeResource(final Resources resources, final int resId, final int width, final int height,
                                        final Bitmap.Config config)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        setScaledOptions(options, width, height, config);
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    private static void setScaledOptions(final BitmapFactory.Options options, final int width, final int height,
                                         final Bitmap.Config config)
    {
        int sample = 1;
        // Example: a 1024 by 1024 image with a 256 by 256 target goes to sample 2 (512), then 4
        // (256); sample 8 would give 128, so sample ends at 4.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
    }
}
