/*
 * Robolectric tests that render eyes through EyeDatabase and call ActivityEditorBase's private
 * static nproc by reflection, judging each result by the colour of one pixel at a known point. The
 * hue of a colour-shifted eye and RGB thresholds for the asset eye and the blended red eye are
 * checked. nproc returns a status code: 3 when the input and output bitmaps differ in size, and 0
 * in the calls here that render. Its inputs are twelve points per eye in pts and the array that
 * EyeParameters.toFloatArray builds.
 */
package com.brirato.niceeyesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brirato.vyslib.BitmapResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The native library through EyeDatabase.renderEye, and nproc's error paths; EditorsTest runs it
 * through the editors.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    /**
     * Returns the hue in degrees, 0 up to 360, of a packed ARGB colour, as the first of the three
     * HSV values that Color.colorToHSV fills.
     */
    static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    @Test
    public void renderEyeMakesBaseDerivedAndAssetEyes() {
        Context context = RuntimeEnvironment.getApplication();
        EyeDatabase db = new EyeDatabase();
        // Colorize 1: base NATURAL0 (brown, hue about 25) shifted by 80 degrees
        BitmapResult base = db.renderEye(context, 6, 1, 100, 100, 1);
        assertEquals(1000, base.status);
        // The centre pixel's hue is checked with a tolerance of 12, so the brown base at about 25
        // shifted by 80 gives 105 and passes anywhere from 93 to 117.
        assertEquals(105, hue(base.bitmap.getPixel(base.bitmap.getWidth() / 2, base.bitmap.getHeight() / 2)), 12);
        // Soft 1: the asset legacy/eye_soft_red.jpg as it is
        BitmapResult asset = db.renderEye(context, 1, 1, 100, 100, 1);
        assertEquals(1000, asset.status);
        int red = asset.bitmap.getPixel(asset.bitmap.getWidth() / 2, asset.bitmap.getHeight() / 2);
        // Thresholds rather than exact values, because the asset is a JPEG and decoding may shift
        // its colours slightly.
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60);
    }

    @Test
    public void nativeErrorsAreReportedAndAMissingEyeIsSkipped() throws Exception {
        // nproc is private, so it is found by its exact parameter list: six bitmaps, the point
        // array, the parameter array and an int. Passing null as the target to invoke works only
        // because the method is static.
        Method nproc = ActivityEditorBase.class.getDeclaredMethod("nproc", Bitmap.class, Bitmap.class, Bitmap.class, Bitmap.class,
                Bitmap.class, Bitmap.class, float[].class, float[].class, int.class);
        nproc.setAccessible(true);
        Bitmap in = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        in.eraseColor(Color.rgb(0, 0, 255));
        float[] pts = new float[24];
        for (int e = 0; e < 2; e++) {
            // Six x,y pairs per eye. For e = 0, the centre is (16,32), three more points lie on y
            // = 32 at x 22, 6 and 26, and two lie above and below at y 24 and 40. For e = 1, every
            // x moves right by 32.
            float[] eye = {16 + 32 * e, 32, 22 + 32 * e, 32, 6 + 32 * e, 32, 26 + 32 * e, 32, 16 + 32 * e, 24, 16 + 32 * e, 40};
            System.arraycopy(eye, 0, pts, 12 * e, 12);
        }
        EyeParameters params = new EyeParameters();
        float[] q = params.toFloatArray();
        // sizes differ: code 3
        assertEquals(3, nproc.invoke(null, in, Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565), null, null, null, null, pts, q, 1));
        // the default eyes are copies of an eye image; without the images the photo is left as it is
        Bitmap out = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        assertEquals(0, nproc.invoke(null, in, out, null, null, null, null, pts, q, 1));
        // (16,32) is the left eye's centre in pts, so an untouched photo keeps the same blue there
        // in both bitmaps.
        assertEquals(in.getPixel(16, 32), out.getPixel(16, 32));
        // a natural eye with the colour of Colorize 8 (hue 0: red) needs no image
        params.leftEyeIndex[0] = 0;
        params.leftEyeIndex[1] = 8;
        // The same out bitmap is reused, so the change asserted next comes from this call.
        assertEquals(0, nproc.invoke(null, in, out, null, null, null, null, pts, params.toFloatArray(), 1));
        assertNotEquals(in.getPixel(16, 32), out.getPixel(16, 32));
        // half blended towards red
        assertTrue(Color.red(out.getPixel(19, 32)) > 100 && Color.blue(out.getPixel(19, 32)) < 200);
    }
}
