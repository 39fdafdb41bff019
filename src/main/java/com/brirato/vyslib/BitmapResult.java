/*
 * Mutable holder that BitmapLoader.decodeFile fills; status starts as STATUS_OK and bitmap as
 * null.
 */
package com.brirato.vyslib;

import android.graphics.Bitmap;

/**
 * A decoded bitmap with its status: 1000 on success, else one of BitmapLoader's error codes.
 */
public final class BitmapResult
{
    public int status = BitmapLoader.STATUS_OK;
    public Bitmap bitmap = null;
}
