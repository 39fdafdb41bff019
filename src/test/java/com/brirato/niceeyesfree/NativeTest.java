package com.brirato.niceeyesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.BitmapResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The native library through its callers: EyeDatabase.renderEye and the editors' EditorTask.
 * sample1.jpg (800 x 600) has blue irises of radius 32 at (310, 260) and (490, 260).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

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
        assertEquals(105, hue(base.bitmap.getPixel(base.bitmap.getWidth() / 2, base.bitmap.getHeight() / 2)), 12);
        // Soft 1: the asset legacy/eye_soft_red.jpg as it is
        BitmapResult asset = db.renderEye(context, 1, 1, 100, 100, 1);
        assertEquals(1000, asset.status);
        int red = asset.bitmap.getPixel(asset.bitmap.getWidth() / 2, asset.bitmap.getHeight() / 2);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60);
    }

    /** Starts an editor on sample1 as the cards screen does; returns the photo and the edited bitmap. */
    static Bitmap[] runEditor(Class<? extends Activity> editor) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getFilesDir(), "photo.jpg");
        assertEquals(0, AssetUtils.copyAsset("sampleimages/sample1.jpg", photo.getPath(), context));
        EyePoints points = new EyePoints();
        assertEquals(0, points.load(context, "sampleimages/sample1.jpg.pts"));
        Intent intent = new Intent(context, editor).putExtra("iin_imfile", photo.getPath()).putExtra("iin_eyepts", points);
        Activity activity = Robolectric.buildActivity(editor, intent).setup().get();
        ImageView view = (ImageView) activity.findViewById(R.id.editor_image);
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getDrawable());
        BitmapFactory.Options rgb565 = new BitmapFactory.Options();
        rgb565.inPreferredConfig = Bitmap.Config.RGB_565;
        return new Bitmap[] {BitmapFactory.decodeFile(photo.getPath(), rgb565), ((BitmapDrawable) view.getDrawable()).getBitmap()};
    }

    @Test
    public void editorPaintsTheChosenEyeIntoEachIrisOnly() throws Exception {
        // default eye: set 1 entry 8, the green legacy/eye_soft2_green.jpg, half blended
        Bitmap[] r = runEditor(ActivityEditorEyeColor.class);
        for (int cx : new int[] {310, 490}) {
            int before = r[0].getPixel(cx + 18, 260), after = r[1].getPixel(cx + 18, 260);
            assertTrue(Color.blue(before) > Color.green(before) + 60);
            assertTrue(Color.green(after) > Color.green(before) + 20 && Color.blue(after) < Color.blue(before) - 40);
            assertEquals(r[0].getPixel(cx + 40, 260), r[1].getPixel(cx + 40, 260));
        }
        assertEquals(r[0].getPixel(20, 20), r[1].getPixel(20, 20));
    }

    @Test
    public void greyBackgroundAndCheekPaint() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(NiceEyesApp.getVersionedPrefsName(context), 0).edit()
                .putInt("BGFX", 1).putString("lcheekim", "cheekimages/love/heart_red.png").commit();
        Bitmap[] r = runEditor(ActivityEditorCheekPaint.class);
        int corner = r[1].getPixel(20, 20);
        // grey, within RGB_565's steps
        assertEquals(Color.red(corner), Color.green(corner), 8);
        assertEquals(Color.blue(corner), Color.green(corner), 8);
        // the left cheek, about 1.5 eye widths below the left eye, is painted red on grey
        int cheek = r[1].getPixel(310, 260 + 210);

        assertTrue(Color.red(cheek) > Color.green(cheek) + 40);
        int otherCheek = r[1].getPixel(490, 260 + 210);
        assertEquals(Color.red(otherCheek), Color.green(otherCheek), 8);
    }

    @Test
    public void nativeErrorsAreReportedAndAMissingEyeIsSkipped() throws Exception {
        Method nproc = ActivityEditorBase.class.getDeclaredMethod("nproc", Bitmap.class, Bitmap.class, Bitmap.class, Bitmap.class,
                Bitmap.class, Bitmap.class, float[].class, float[].class, int.class);
        nproc.setAccessible(true);
        Bitmap in = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        in.eraseColor(Color.rgb(0, 0, 255));
        float[] pts = new float[24];
        for (int e = 0; e < 2; e++) {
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
        assertEquals(in.getPixel(16, 32), out.getPixel(16, 32));
        // a natural eye with the colour of Colorize 8 (hue 0: red) needs no image
        params.leftEyeIndex[0] = 0;
        params.leftEyeIndex[1] = 8;
        assertEquals(0, nproc.invoke(null, in, out, null, null, null, null, pts, params.toFloatArray(), 1));
        assertNotEquals(in.getPixel(16, 32), out.getPixel(16, 32));
        // half blended towards red
        assertTrue(Color.red(out.getPixel(19, 32)) > 100 && Color.blue(out.getPixel(19, 32)) < 200);
    }
}
