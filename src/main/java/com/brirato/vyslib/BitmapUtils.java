/*
 * Gets an image's pixel size by reading only the file's bounds, with no full decode, and turns a
 * usable size into one of BitmapLoader's status codes, so checkImageFile is just getImageSize plus
 * a null test.
 */
package com.brirato.vyslib;

import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * Reads an image file's size, and checks that a file holds a readable image.
 */
public final class BitmapUtils
{
    /**
     * Returns the image's size in pixels, or null if the file is not a readable image.
     */
    public static Point getImageSize(final String path)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is used and decodeFile returns no
        // bitmap; the size arrives in outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Returns 1000 when the file holds an image of a usable size, else BitmapLoader's
     * STATUS_NO_FILE.
     */
    public static int checkImageFile(final String path)
    {
        return (getImageSize(path) != null) ? BitmapLoader.STATUS_OK : BitmapLoader.STATUS_NO_FILE;
    }
}
