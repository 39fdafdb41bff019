/*
 * Robolectric tests that start the face-locating screen and the editor with the intents they read,
 * on a 360x640 dp xxhdpi screen, and check them by pixel colours and by the intents they start.
 * Both screen tests write the same photo() and share a polling pattern: idle the main looper,
 * check, sleep 10 ms, and repeat, because the photo loads and the pictures render asynchronously.
 * The editor test is one ordered sequence in which each dialog's change is seen on the picture
 * left by the step before it. The last test round-trips FaceEyePoints through a Parcel.
 */
package com.brirato.niceeyesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The screens from other versions, each started by the explicit intent that it reads. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /** A 400x400 grey photo with dark eyes where FaceEyePoints' defaults put them. */
    private static String photo() throws Exception {
        // 400x400, so the circles at (132,132) and (264,132) sit at 0.33 and 0.66 of the width and
        // at 0.33 of the height.
        Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(150, 130, 120));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(60, 40, 30));
        Canvas canvas = new Canvas(bmp);
        canvas.drawCircle(132, 132, 20, paint);
        canvas.drawCircle(264, 132, 20, paint);
        // Every call rewrites the same cache file, so each test gets a fresh photo at the same
        // path.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        FileOutputStream out = new FileOutputStream(f);
        // JPEG at quality 95 is lossy, which is why the checks on this photo use colour
        // thresholds.
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f.getPath();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // downTime, eventTime and metaState are all 0; only the action and the x,y position vary
        // between calls.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void locateFaceLoadsPhotoDragsEyeWithinRulesAndNextOpensLocateIris() throws Exception {
        String path = photo();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLocateFace.class).putExtra("FILENAME", path);
        ActivityLocateFace screen = Robolectric.buildActivity(ActivityLocateFace.class, intent).setup().get();
        SurfaceViewLocateFace view = screen.findViewById(R.id.locface_locateview);
        assertTrue(view.getHeight() > 1000); // the ad banner takes no room
        // No real surface exists, so the size change is sent by hand; 400x400 matches the photo,
        // and the eye positions asserted below are the touch points divided by 400.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 400, 400);
        // touches are taken only once the photo is loaded
        boolean loaded = false;
        // Up to 500 rounds of 10 ms, about five seconds. The ACTION_DOWN that first succeeds also
        // grabs the left eye at (132,132), which the move below drags.
        for (int i = 0; i < 500 && !loaded; i++) {
            ShadowLooper.idleMainLooper();
            loaded = view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 132, 132));
            Thread.sleep(10);
        }
        assertTrue(loaded);
        // the left eye dragged past the right eye stops 0.05 left of it
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 360, 140));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 360, 140));
        assertEquals(0.61f, view.getLeftEye().x, 1e-4);
        assertEquals(0.35f, view.getLeftEye().y, 1e-4);

        screen.findViewById(R.id.locface_help).performClick();
        // Idling lets the pending fragment transaction run before the tag lookup; without it the
        // help fragment would not be found yet.
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("fragment_helpface"));

        // Next passes the path and both eye points on; the right eye still has its starting place,
        // 264/400 = 0.66 and 132/400 = 0.33.
        screen.findViewById(R.id.locface_next).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityLocateIris.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("iin_imfile"));
        PointF left = next.getParcelableExtra("iin_leyept"), right = next.getParcelableExtra("iin_reyept");
        assertEquals(0.61f, left.x, 1e-4);
        assertEquals(0.66f, right.x, 1e-4);
        assertEquals(0.33f, right.y, 1e-4);

        screen.findViewById(R.id.locface_back).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Waits for the editor to show a bitmap other than shown. */
    private static Bitmap nextShown(ActivityEditor editor, Bitmap shown) throws Exception {
        // Polls up to 1000 rounds of 10 ms, about ten seconds. The comparison is by identity, so
        // only a new Bitmap object counts as a render, and passing null as shown accepts the first
        // bitmap.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            FastBitmapDrawable d = (FastBitmapDrawable) ((android.widget.ImageView) editor.findViewById(R.id.editor_image)).getDrawable();
            if (d != null && d.getBitmap() != null && d.getBitmap() != shown)
                return d.getBitmap();
            Thread.sleep(10);
        }
        throw new AssertionError("nothing rendered");
    }

    private static void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A non-negative which picks a list item by position; the DialogInterface.BUTTON_
        // constants are all negative, so those press that button instead. The looper is idled so
        // that the click's handlers run before the caller goes on.
        if (which >= 0)
            shadowOf(dialog).clickOnItem(which);
        else
            dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void editorRendersFaceAndItsDialogsChangeThePictureSaveAndGoHome() throws Exception {
        String path = photo();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditor.class)
                .putExtra("FILENAME", path).putExtra("POINTS", new FaceEyePoints());
        ActivityEditor editor = Robolectric.buildActivity(ActivityEditor.class, intent).setup().get();
        View home = editor.findViewById(R.id.editor_home);
        assertTrue(editor.findViewById(R.id.editor_image).getHeight() > 1000);
        int[] at = new int[2];
        home.getLocationInWindow(at);
        // The home button must be laid out with a height and must end within the root view, so the
        // image above it does not push it off screen.
        assertTrue(home.getHeight() > 0 && at[1] + home.getHeight() <= home.getRootView().getHeight());
        // the face crop (0.1-0.9 of the photo), the left iris at (92,92) painted orange (eye_soft2_tt4)
        Bitmap shown = nextShown(editor, null);
        // 320 = (0.9 - 0.1) x 400. The left iris drawn at (132,132) in the photo lands at 132 - 40
        // = 92 in the crop.
        assertEquals(320, shown.getWidth());
        int eye = shown.getPixel(92, 92);
        assertTrue(Color.red(eye) > 180 && Color.blue(eye) < 100);

        // eye colour: the picker's first template (blue) comes back and is painted
        editor.findViewById(R.id.editor_eyecolour).performClick();
        // The picker is built from the very intent the editor started for a result. Its result
        // intent is handed back to the editor by hand, since Robolectric does not pass it between
        // the two activities.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityEyePicker picker = Robolectric.buildActivity(ActivityEyePicker.class, pick).setup().get();
        // The fragment tagged tabNatural has the grid as its root view; item 0 is the first
        // template.
        GridView eyes = (GridView) picker.getSupportFragmentManager().findFragmentByTag("tabNatural").getView();
        eyes.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shown = nextShown(editor, shown);
        eye = shown.getPixel(92, 92);
        assertTrue(Color.blue(eye) > 150 && Color.red(eye) < 100);

        // background: grey
        editor.findViewById(R.id.editor_background).performClick();
        // Item 2 of the background dialog; the sample at (160,250), below the eyes, must then have
        // equal red, green and blue.
        clickDialog(2);
        shown = nextShown(editor, shown);
        int skin = shown.getPixel(160, 250);
        assertTrue(Color.red(skin) == Color.green(skin) && Color.green(skin) == Color.blue(skin));

        // eye settings: intensity 0 leaves the photo's own (now grey) eye
        editor.findViewById(R.id.editor_eyesettings).performClick();
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBarIntensity)).setProgress(0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        shown = nextShown(editor, shown);
        // The blue eye from the picker step is gone: blue at the iris stays under 90.
        assertTrue(Color.blue(shown.getPixel(92, 92)) < 90);

        // frame: a 5 % red border
        editor.findViewById(R.id.editor_frame).performClick();
        AlertDialog frame = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) frame.findViewById(R.id.seekBarFrameWidth)).setProgress(5000);
        GridView colours = frame.findViewById(R.id.gridviewcolours);
        // Colour item 4 is the red asserted below; the progress of 5000 gives the 5 % width. (2,2)
        // sits in the corner, inside the border.
        colours.performItemClick(null, 4, 4);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        shown = nextShown(editor, shown);
        assertEquals(Color.RED, shown.getPixel(2, 2));

        // collage: the second type puts two faces side by side
        editor.findViewById(R.id.editor_collage).performClick();
        ShadowLooper.idleMainLooper();
        // The collage grid is the dialog's custom view, taken from its shadow; item 1 is the
        // second type.
        GridView collages = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        collages.performItemClick(null, 1, 1);
        shown = nextShown(editor, shown);
        // Two faces side by side make the width twice the height.
        assertEquals(shown.getWidth() / 2, shown.getHeight());

        // save: a JPEG of the shown picture, handed to the media scanner
        editor.findViewById(R.id.editor_save).performClick();
        // Item 0 saves. If several scan broadcasts were sent, the loop keeps the file of the last
        // one, and its width must match the shown picture.
        clickDialog(0);
        Bitmap saved = null;
        for (Intent scan : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(scan.getAction()))
                saved = BitmapFactory.decodeFile(scan.getData().getPath());
        assertEquals(shown.getWidth(), saved.getWidth());
        // share: the same through the app's FileProvider
        HomeTest.freshFileRoots();
        editor.findViewById(R.id.editor_save).performClick();
        // Item 1 shares; the chooser's inner EXTRA_INTENT carries the file as an EXTRA_STREAM Uri,
        // which is read back through the editor's ContentResolver.
        clickDialog(1);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        EditorsTest.leavesTheApp(chooser);
        Uri sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(shown.getWidth(), BitmapFactory.decodeStream(editor.getContentResolver().openInputStream(sent)).getWidth());

        // home: yes opens Home
        editor.findViewById(R.id.editor_home).performClick();
        // Home asks first; only the positive button starts ActivityHome.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivityHome.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faceEyePointsKeepCropAndDistancesThroughParcel() {
        FaceEyePoints points = new FaceEyePoints();
        points.faceBounds.set(0.2f, 0.1f, 0.8f, 0.7f);
        // The bounds and the 1000x500 size feed the crop and distance getters that are compared
        // below.
        points.setImageSize(1000, 500);
        Parcel parcel = Parcel.obtain();
        points.writeToParcel(parcel, 0);
        // The read position is rewound to 0 after writing; otherwise createFromParcel would start
        // at the end of the written data.
        parcel.setDataPosition(0);
        FaceEyePoints back = (FaceEyePoints) FaceEyePoints.CREATOR.createFromParcel(parcel);
        assertEquals(points.getCropRect(), back.getCropRect());
        assertEquals(points.getEyeDistance(), back.getEyeDistance(), 1e-6);
        assertEquals(points.getEyeDistanceNormalized(), back.getEyeDistanceNormalized(), 1e-6);
    }
}
