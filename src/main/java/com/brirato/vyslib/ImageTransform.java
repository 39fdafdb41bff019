/*
 * Plain holder for a rotation and separate X and Y scale factors, all public and mutable; without
 * arguments it starts at rotation 360 with both scales 1.
 */
package com.brirato.vyslib;

public final class ImageTransform
{
    public ImageTransform()
    {
        rotation = 360;
        scaleX = 1;
        scaleY = 1;
    }

    public ImageTransform(final int rotation, final float scaleX, final float scaleY)
    {
        this.rotation = rotation;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public int rotation;
    public float scaleX, scaleY;
}
