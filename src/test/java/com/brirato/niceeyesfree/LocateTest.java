/*
 * Robolectric tests walk the three locating screens in their order (eyes, then iris, then lids),
 * opening each with the extras the one before sends, moving markers with simulated touches and
 * checking the points handed on as fractions of the photo. The photo comes from
 * HomeTest.cameraPhoto, so its eyes, iris radius and size are known. Other tests cover the tip
 * dialog paging and EyePoints' file return codes and its parcel round trip. The helpers share one
 * pattern: open waits for the canvases to load, drag maps bitmap fractions to screen touches, and
 * done presses the toolbar's done item and returns the next started intent.
 */
package com.brirato.niceeyesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.vyslib.TipDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** Locate eyes, iris and lids on sample1.jpg (800x600, eyes at (310,260) and (490,260), iris radius 32). */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {

    /**
     * Photo size in pixels, used to turn pixel positions into fractions, for example 310 / W =
     * 0.3875.
     */
    static final float W = 800, H = 600;

    /** Drags from one point to another, both as fractions of the view's bitmap. */
    static void drag(ImageView v, float fx, float fy, float tx, float ty) {
        // Bitmap coordinates go through the view's image matrix, so the touch lands where that
        // bitmap point is drawn whatever the view's scale and offset; the drag uses a single move
        // step.
        int w = v.getDrawable().getIntrinsicWidth(), h = v.getDrawable().getIntrinsicHeight();
        float[] p = {fx * w, fy * h, tx * w, ty * h};
        v.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    /**
     * A tolerance of 0.002 is 1.6 px across the 800 px width.
     */
    static void assertAt(float x, float y, PointF p) {
        assertEquals(x, p.x, 0.002);
        assertEquals(y, p.y, 0.002);
    }

    /**
     * Returns null when pressing done starts nothing, as when the screen refuses the markers.
     */
    static Intent done(Activity a, int toolbar) {
        ((Toolbar) a.findViewById(toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The tips show on the first load; once closed, the help menu item shows them again. */
    static void assertTips(Activity a, String tag) {
        // The first check needs the tips already shown by the first load; once dismissed they must
        // come back through the help item.
        DialogFragment tips = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        assertTrue(tips.getDialog().isShowing());
        tips.dismiss();
        ShadowLooper.idleMainLooper();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_help).isVisible());
        a.onOptionsItemSelected(menu.findItem(R.id.action_help));
        ShadowLooper.idleMainLooper();
        assertTrue(((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
    }

    /**
     * Starts cleared from setup are dropped so done() sees only its own; each listed canvas loads
     * its image asynchronously and is waited for before touches are sent.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent, int... canvases) throws Exception {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(a).clearNextStartedActivities();
        for (int id : canvases) {
            ImageView v = (ImageView) a.findViewById(id);
            HomeTest.waitFor(() -> v.getDrawable() != null);
        }
        ShadowLooper.idleMainLooper();
        return a;
    }

    static String photo() throws Exception {
        return HomeTest.cameraPhoto(HomeTest.launchHome()).getStringExtra("iin_imfile");
    }

    @Test
    public void locateEyesDragsMarkersAndOpensIris() throws Exception {
        Intent intent = HomeTest.cameraPhoto(HomeTest.launchHome());
        ActivityLocateEyes eyes = open(ActivityLocateEyes.class, intent, R.id.canvas);
        assertTips(eyes, "fragment_eyeloctips");
        ImageViewLocateEyes v = (ImageViewLocateEyes) eyes.findViewById(R.id.canvas);

        // After this drag both markers sit on one spot, so done is refused with err_eyedist and no
        // screen is started.
        drag(v, 0.6f, 0.3f, 0.3f, 0.3f); // right marker onto the left one
        assertAt(0.3f, 0.3f, v.rightEyePos);
        assertNull(done(eyes, R.id.toolbar_bottom_eyeloc));
        assertEquals(eyes.getString(R.string.err_eyedist), ShadowToast.getTextOfLatestToast());

        // Each drag from the shared spot moves one of the two markers; the extras checked below
        // show they are passed on as left eye at 310 and right eye at 490.
        drag(v, 0.3f, 0.3f, 490 / W, 260 / H);
        drag(v, 0.3f, 0.3f, 310 / W, 260 / H);
        Intent iris = done(eyes, R.id.toolbar_bottom_eyeloc);
        assertEquals(ActivityLocateIris.class.getName(), iris.getComponent().getClassName());
        assertEquals(intent.getStringExtra("iin_imfile"), iris.getStringExtra("iin_imfile"));
        assertAt(310 / W, 260 / H, (PointF) iris.getParcelableExtra("iin_leyept"));
        assertAt(490 / W, 260 / H, (PointF) iris.getParcelableExtra("iin_reyept"));
    }

    @Test
    public void locateIrisDragsCentreAndEdgeAndHandsOnPhotoFractions() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLocateIris.class)
                .putExtra("iin_imfile", photo())
                .putExtra("iin_leyept", new PointF(310 / W, 260 / H)).putExtra("iin_reyept", new PointF(490 / W, 260 / H));
        ActivityLocateIris iris = open(ActivityLocateIris.class, intent, R.id.canvas_left, R.id.canvas_right);
        assertTips(iris, "fragment_irisloctips");
        ImageViewLocateIris left = (ImageViewLocateIris) iris.findViewById(R.id.canvas_left);
        ImageViewLocateIris right = (ImageViewLocateIris) iris.findViewById(R.id.canvas_right);
        // each crop is 108x70 px of the photo around its eye; the centre starts mid-crop, the edge at 0.66
        drag(left, 0.5f, 0.5f, 0.5f + 10 / 108f, 0.5f);
        assertAt(0.5f + 10 / 108f, 0.5f, left.leftPoint);
        // Moving the centre moves the edge point by the same amount, so the iris radius is kept.
        assertAt(0.66f + 10 / 108f, 0.5f, left.rightPoint);
        // The right crop starts at 490 - 54 = 436 px, so 86 / 108 puts the edge at 522 px, 32 px
        // from the centre, the iris radius.
        drag(right, 0.66f, 0.5f, 86 / 108f, 0.5f);
        assertAt(86 / 108f, 0.5f, right.rightPoint);

        Intent lids = done(iris, R.id.toolbar_bottom_irisloc);
        assertEquals(ActivityLocateLids.class.getName(), lids.getComponent().getClassName());
        assertEquals(intent.getStringExtra("iin_imfile"), lids.getStringExtra("iin_imfile"));
        assertAt(320 / W, 260 / H, (PointF) lids.getParcelableExtra("iin_leyepc"));
        // The left edge started at 0.66 of the crop and moved 10 px with the centre: 256 + 71.28 +
        // 10 = 337.28 px.
        assertAt((256 + 0.66f * 108 + 10) / W, 260 / H, (PointF) lids.getParcelableExtra("iin_leyepedge"));
        assertAt(490 / W, 260 / H, (PointF) lids.getParcelableExtra("iin_reyepc"));
        assertAt(522 / W, 260 / H, (PointF) lids.getParcelableExtra("iin_reyepedge"));
    }

    @Test
    public void locateLidsOpensCardsWithEyePointsOnTheEyes() throws Exception {
        // The iris centres and edges given here sit 32 px apart, the photo's real iris radius.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLocateLids.class)
                .putExtra("iin_imfile", photo())
                .putExtra("iin_leyepc", new PointF(310 / W, 260 / H)).putExtra("iin_leyepedge", new PointF(342 / W, 260 / H))
                .putExtra("iin_reyepc", new PointF(490 / W, 260 / H)).putExtra("iin_reyepedge", new PointF(522 / W, 260 / H));
        ActivityLocateLids lids = open(ActivityLocateLids.class, intent, R.id.canvas_left, R.id.canvas_right);
        assertTips(lids, "fragment_lidloctips");

        // Done is pressed with no drags, so the lid and corner points checked below are the ones
        // the screen placed on its own.
        Intent cards = done(lids, R.id.toolbar_bottom_lidloc);
        assertEquals(ActivityEditorCards.class.getName(), cards.getComponent().getClassName());
        assertEquals(intent.getStringExtra("iin_imfile"), cards.getStringExtra("iin_imfile"));
        EyePoints pts = cards.getParcelableExtra("iin_eyepts");
        EyePoints.EyeLandmarks[] eye = {pts.leftEye, pts.rightEye};
        for (int i = 0; i < 2; i++) {
            float cx = i == 0 ? 310 : 490;
            assertAt(cx / W, 260 / H, eye[i].center);
            assertAt((cx + 32) / W, 260 / H, eye[i].edge);
            assertTrue(eye[i].leftCorner.x * W < cx && eye[i].rightCorner.x * W > cx);
            assertTrue(eye[i].upperLid.y * H < 260 && eye[i].lowerLid.y * H > 260);
            for (PointF p : new PointF[]{eye[i].leftCorner, eye[i].rightCorner, eye[i].upperLid, eye[i].lowerLid}) {
                // Each point is scaled by half axes of 70 by 40 px around the eye centre; a sum of
                // squares below 1 puts it inside that ellipse.
                float dx = (p.x * W - cx) / 70, dy = (p.y * H - 260) / 40; // the eye's white
                assertTrue(p.toString(), dx * dx + dy * dy < 1);
            }
        }

        ImageViewLocateLid left = (ImageViewLocateLid) lids.findViewById(R.id.canvas_left);
        // Dragging the top marker moves topPoint only along y, and the next drag moves leftPoint
        // in both axes.
        drag(left, 0.5f, 0.3f, 0.5f, 0.25f);
        assertAt(0.5f, 0.25f, left.topPoint);
        drag(left, 0.3f, 0.5f, 0.2f, 0.55f);
        assertAt(0.2f, 0.55f, left.leftPoint);
    }

    @Test
    public void tipsStepOnAndATipWithoutTypeShowsNoOverlay() {
        // A plain Activity is enough to host the dialog fragment.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TipDialogFragment tips = TipDialogFragment.newInstance(new int[] {R.drawable.help_eyes, R.drawable.help_iris},
                new String[] {"one", "two"}, new int[] {1, 0});
        tips.show(host.getFragmentManager(), "tips");
        ShadowLooper.idleMainLooper();
        View overlay = tips.getDialog().findViewById(R.id.imageoverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility()); // the cross
        ((AlertDialog) tips.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("two", ((TextView) tips.getDialog().findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void eyePointsFileCodesAndParcelSlotOrder() throws Exception {
        EyePoints pts = new EyePoints();
        assertEquals(-4, pts.load(null, "/no/such.pts")); // the read error's -2 gives way to "short"
        File shortFile = File.createTempFile("short", ".pts");
        try (FileWriter w = new FileWriter(shortFile)) { w.write("0.1\n0.2\n0.3\n"); }
        // A file with only three values is also rejected with -4.
        assertEquals(-4, pts.load(null, shortFile.getPath()));

        // Given a context, the path is read from the app's assets, and 0 means every point loaded.
        assertEquals(0, pts.load(RuntimeEnvironment.getApplication(), "sampleimages/sample1.jpg.pts"));
        Parcel parcel = Parcel.obtain();
        pts.writeToParcel(parcel, 0);
        // The position is reset to the start so createFromParcel reads what writeToParcel just
        // wrote.
        parcel.setDataPosition(0);
        EyePoints back = (EyePoints) EyePoints.CREATOR.createFromParcel(parcel);
        // sample1's .pts lists, per eye: centre, edge, left corner, right corner, upper lid, lower lid
        assertAt(0.3875f, 0.433333f, back.leftEye.center);
        assertAt(0.4275f, 0.433333f, back.leftEye.edge);
        assertAt(0.3f, 0.433333f, back.leftEye.leftCorner);
        assertAt(0.475f, 0.433333f, back.leftEye.rightCorner);
        assertAt(0.3875f, 0.366667f, back.leftEye.upperLid);
        assertAt(0.3875f, 0.5f, back.leftEye.lowerLid);
        assertAt(0.6125f, 0.433333f, back.rightEye.center);
        assertAt(0.6125f, 0.5f, back.rightEye.lowerLid);
        // The parcel gives a new object, so the checked values come from the parcel and not from
        // the original.
        assertFalse(back == pts);
    }
}
