/*
 * Drives the app's editors in Robolectric the way a user reaches them: Home's sample picker opens
 * the cards screen, a card tap opens an editor, and helper methods work each editor's choosers,
 * dialogs and sliders. Renders finish asynchronously, so next and slide poll until the shown
 * drawable changes, and the tests then compare pixels at fixed points of the sample photo. Locked
 * cards are opened by writing an unlock time into shared preferences. Chooser results are handed
 * back by replaying the editor's lifecycle around receiveResult.
 */
package com.brirato.niceeyesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirato.vyslib.ActivityFullScreenAd;
import com.brirato.vyslib.BitmapGridAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The cards screen and the editors behind it, reached from Home's sample the way the app goes. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    // sample 0 (sample1.jpg, 800x600): inside each iris, between pupil and iris edge, and on each cheek
    static final int LX = 326, RX = 506, EY = 260, CY = 470;

    /**
     * Runs every task queued on the main looper; it is called after each action so that dialogs,
     * layouts and results are in place before the next step.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Home, storage permission, Samples, sample 0: the cards screen that Home starts. */
    static ActivityEditorCards openCards() throws Exception {
        // Granted up front, so the flow doesn't stop at a storage permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityHome home = HomeTest.launchHome();
        home.findViewById(R.id.buttonSample).performClick();
        idle();
        // Calls Home's pick callback directly, with position 0 and request code 4000, in the form
        // that ImagePickerDialog's grid tap delivers.
        home.onImagePicked(0, 4000);
        // setup takes the new activity through create, start and resume, using the intent Home
        // started.
        return Robolectric.buildActivity(ActivityEditorCards.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** An unlock that started the given time ago. */
    static void unlockedAgo(long millis) {
        // The stored time is now minus millis, so 0 means an unlock that has just begun and
        // 3601000 means one that is an hour and a second old.
        RuntimeEnvironment.getApplication().getSharedPreferences(NiceEyesApp.getPrefsName(), 0).edit()
                .putLong("lastvideoad", System.currentTimeMillis() - millis).commit();
    }

    /** Touches the card at position; returns the activity the tap started, or null. */
    static Intent tapCard(ActivityEditorCards cards, int position) {
        // Cleared so that a null return means this tap started nothing, rather than that an
        // earlier start was left over.
        shadowOf(cards).clearNextStartedActivities();
        RecyclerView rv = (RecyclerView) cards.findViewById(R.id.cardList);
        // The card must be on screen, because findViewByPosition only returns children that are
        // laid out.
        rv.scrollToPosition(position);
        idle();
        View card = rv.getLayoutManager().findViewByPosition(position);
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the card's centre, the pair a gesture detector reads as
        // a single tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return shadowOf(cards).getNextStartedActivity();
    }

    static String cardAction(ActivityEditorCards cards, int position) {
        RecyclerView rv = (RecyclerView) cards.findViewById(R.id.cardList);
        rv.scrollToPosition(position);
        idle();
        // Reads the card's cardAction label, such as Pro or Pro (locked).
        return ((TextView) rv.getLayoutManager().findViewByPosition(position).findViewById(R.id.cardAction)).getText().toString();
    }

    /** Picks an item (if >= 0) and presses a button of the dialog shown last. */
    static void answer(int item, int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Some dialogs are framework AlertDialogs and others are support-library ones, and each
        // type has its own list and button lookup, so there are two branches.
        if (d instanceof AlertDialog) {
            // performItemClick with a null view selects the list row at that index, as a tap
            // would.
            if (item >= 0) ((AlertDialog) d).getListView().performItemClick(null, item, 0);
            ((AlertDialog) d).getButton(button).performClick();
        } else {
            android.support.v7.app.AlertDialog a = (android.support.v7.app.AlertDialog) d;
            if (item >= 0) a.getListView().performItemClick(null, item, 0);
            a.getButton(button).performClick();
        }
        idle();
    }

    /** Picks one item of the dialog shown last, then another, and presses OK. */
    static void pickThenAnswer(int first, int then) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, first, 0);
        // Only the later pick should count; the tests use this to check that a choice can be
        // changed before OK.
        answer(then, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The editor's current drawable; next compares it by identity to notice a new render.
     */
    static Drawable shown(Activity editor) { return ((ImageView) editor.findViewById(R.id.editor_image)).getDrawable(); }

    /** Waits until the editor shows another image than before (its EditorTask ran); returns a copy. */
    static Bitmap next(Activity editor, Drawable before) throws Exception {
        // Polls up to 1500 times with 10 ms sleeps, about 15 seconds, and idles the looper each
        // time so that a render finished elsewhere can be posted and shown.
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            // The copy keeps these pixels fixed for later comparisons, whatever the editor does
            // next with its own bitmap.
            if (shown(editor) != before) return ((BitmapDrawable) shown(editor)).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            Thread.sleep(10);
        }
        throw new AssertionError("no new render");
    }

    static Bitmap slide(Activity editor, int seekBarId, int progress) throws Exception {
        SeekBar bar = (SeekBar) editor.findViewById(seekBarId);
        Drawable before = shown(editor);
        bar.setProgress(progress);
        // setProgress from code reports only a progress change, so the end of a drag is sent by
        // hand, as a user lifting a finger would send it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return next(editor, before);
    }

    /** The editor's chooser, started for a result and built from that intent. */
    static <T extends Activity> T chooser(Activity editor, Class<T> type) {
        // The editor starts its chooser for a result; the test checks the chooser's class and
        // builds it from that same intent.
        Intent i = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), i.getComponent().getClassName());
        T c = Robolectric.buildActivity(type, i).setup().get();
        idle();
        return c;
    }

    static GridView grid(android.support.v4.app.FragmentActivity chooser) {
        // The pager's current item picks the grid of the visible tab.
        return grid(chooser, ((ViewPager) chooser.findViewById(R.id.pager)).getCurrentItem());
    }

    static GridView grid(android.support.v4.app.FragmentActivity chooser, int tab) {
        // Each page fragment carries its tab index in the tabid argument, so the matching
        // fragment's gridview is the grid of that tab.
        for (Fragment f : chooser.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("tabid") == tab) return (GridView) f.getView().findViewById(R.id.gridview);
        throw new AssertionError("no tab " + tab);
    }

    /** The chooser's result goes back to the editor, which comes to the front again and re-renders. */
    static Bitmap back(ActivityController<? extends Activity> editor, Activity chooser) throws Exception {
        assertTrue(chooser.isFinishing());
        Drawable before = shown(editor.get());
        // Stopping the editor, then delivering the result and bringing the editor back, replays
        // the order Android follows when a covering activity finishes.
        editor.pause().stop();
        shadowOf(editor.get()).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        editor.restart().start().resume();
        return next(editor.get(), before);
    }

    static float scale(ImageView view) {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        // MSCALE_X is the horizontal factor of the image matrix, which is the shown zoom.
        return m[android.graphics.Matrix.MSCALE_X];
    }

    static boolean near(int a, int b) {
        // Each channel may differ by at most 23, which leaves room for JPEG loss and rounding.
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24 && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }

    @Test
    public void cardsOpenTheEditorsTheAppDialogAndHome() throws Exception {
        // A second cards activity, built from the intent of the one that openCards made.
        ActivityController<ActivityEditorCards> c = Robolectric.buildActivity(ActivityEditorCards.class, openCards().getIntent()).setup();
        ActivityEditorCards cards = c.get();
        // Six cards; the taps below use 0 for eye colour, 1 for background, 2 for cheek paint and
        // 3 for another app.
        assertEquals(6, ((RecyclerView) cards.findViewById(R.id.cardList)).getAdapter().getItemCount());
        Intent eye = tapCard(cards, 0);
        assertEquals(ActivityEditorEyeColor.class.getName(), eye.getComponent().getClassName());
        assertEquals(cards.getIntent().getStringExtra("iin_imfile"), eye.getStringExtra("iin_imfile"));
        assertEquals(0.3875f, ((EyePoints) eye.getParcelableExtra("iin_eyepts")).leftEye.center.x, 1e-4);
        // back from the editor, one tap opens one editor
        c.pause().stop().restart().start().resume();
        assertEquals(eye.getComponent(), tapCard(cards, 0).getComponent());
        // Checks that the single tap made no second start.
        assertNull(shadowOf(cards).getNextStartedActivity());

        assertNull(tapCard(cards, 3)); // an app not installed: the download dialog
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        // OK in the download dialog opens a view intent whose data ends with the other app's id.
        assertTrue(shadowOf(cards).getNextStartedActivity().getData().toString().endsWith("id=com.brirato.niceeyeslive"));

        cards.onOptionsItemSelected(new RoboMenuItem(R.id.action_gohome));
        // Going home asks first; OK starts Home with CLEAR_TOP and finishes the cards screen.
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(cards).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(cards.isFinishing());
    }

    @Test
    public void proCardsStayLockedUntilTheUnlockFlowThenOpenForOneHour() throws Exception {
        ActivityEditorCards cards = openCards();
        // premiumUser is false, so the pro cards show as locked.
        assertFalse(cards.premiumUser);
        assertEquals("Pro (locked)", cardAction(cards, 1));
        assertNull(tapCard(cards, 1)); // the reward dialog, no editor
        // OK in the reward dialog starts the ad activity for a result.
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        // the ad stand-in has no interstitial: the full-screen promotion of an app not installed
        Intent ad = shadowOf(cards).getNextStartedActivityForResult().intent;
        ActivityFullScreenAd promo = Robolectric.buildActivity(ActivityFullScreenAd.class, ad).setup().get();
        // No in the promotion still finishes with a result that unlocks the cards, so the editor
        // behind the tapped card opens.
        promo.findViewById(R.id.buttonNo).performClick();
        shadowOf(cards).receiveResult(ad, shadowOf(promo).getResultCode(), shadowOf(promo).getResultIntent());
        assertEquals(ActivityEditorBackground.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());

        // a restart within the hour: the pro cards are open
        cards = Robolectric.buildActivity(ActivityEditorCards.class, cards.getIntent()).setup().get();
        // A fresh cards screen reads the unlock time again, so card 2 now shows Pro and opens
        // cheek paint.
        assertEquals("Pro", cardAction(cards, 2));
        assertEquals(ActivityEditorCheekPaint.class.getName(), tapCard(cards, 2).getComponent().getClassName());

        // after the hour they lock again; Yes in the promotion opens the store listing
        unlockedAgo(3601 * 1000L);
        cards = Robolectric.buildActivity(ActivityEditorCards.class, cards.getIntent()).setup().get();
        assertNull(tapCard(cards, 2));
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        ad = shadowOf(cards).getNextStartedActivityForResult().intent;
        promo = Robolectric.buildActivity(ActivityFullScreenAd.class, ad).setup().get();
        promo.findViewById(R.id.buttonYes).performClick();
        shadowOf(cards).receiveResult(ad, shadowOf(promo).getResultCode(), shadowOf(promo).getResultIntent());
        assertEquals(Uri.parse("market://details?id=com.brirato.niceeyeslive"), shadowOf(cards).getNextStartedActivity().getData());
    }

    @Test
    public void eyeColourChooserSlidersResetAndHeldOriginal() throws Exception {
        ActivityController<ActivityEditorEyeColor> c = Robolectric.buildActivity(ActivityEditorEyeColor.class, tapCard(openCards(), 0)).setup();
        ActivityEditorEyeColor ed = c.get();
        // next with null returns the first render, since any drawable differs from null.
        Bitmap first = next(ed, null);
        // the first result is fitted to the view; a user's zoom then outlives every swap
        ImageView view = (ImageView) ed.findViewById(R.id.editor_image);
        // The fit scale makes the 800 by 600 sample fill the view on its tighter side: a 1080 by
        // 1200 view gives min(1.35, 2.0) = 1.35.
        float fit = Math.min(view.getWidth() / 800f, view.getHeight() / 600f);
        assertEquals(fit, scale(view), 1e-4);
        ed.zoomer.setScale(2f);
        // held, the floating button shows the original photo; released, the edit
        View fab = ed.findViewById(R.id.buttonFloating);
        long t = SystemClock.uptimeMillis();
        // Holding the button swaps in the original photo, yet the scale stays at 2 times fit.
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(2 * fit, scale(view), 1e-4);
        // These two pixels of the original are the baseline: the edit must change the iris point
        // and leave the white unchanged.
        int original = ((BitmapDrawable) shown(ed)).getBitmap().getPixel(LX, EY);
        int outside = ((BitmapDrawable) shown(ed)).getBitmap().getPixel(LX + 30, EY); // the eye's white
        assertTrue(near(Color.rgb(0x20, 0x60, 0xd0), original));
        // Releasing the button restores the edited render, pixel for pixel at the iris point.
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(first.getPixel(LX, EY), ((BitmapDrawable) shown(ed)).getBitmap().getPixel(LX, EY));
        assertNotEquals(original, first.getPixel(LX, EY));
        assertEquals(outside, first.getPixel(LX + 30, EY));

        ed.ButtonColorOnClick(null);
        ActivityChooserEyeColor ch = chooser(ed, ActivityChooserEyeColor.class);
        GridView hues = grid(ch, 0); // natural colours show as the cell's colour
        // Cell 9 of the first tab uses its colour as the background, equal to hue 30, saturation
        // 0.75 and value 0.95.
        assertEquals(Color.HSVToColor(new float[] {30, 0.75f, 0.95f}), ((ColorDrawable) hues.getAdapter().getView(9, null, hues).getBackground()).getColor());
        // The tab row's first child is the strip that holds one title view per preset.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ch.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(EyeDatabase.presetNames.length, tabs.getChildCount());
        // Clicking the third title turns the pager to page 2, and idling lets that page's fragment
        // be created.
        tabs.getChildAt(2).performClick();
        idle();
        GridView grid = grid(ch, 2);
        // The grid shows every eye of category 2.
        assertEquals(new EyeDatabase().categories.get(2).size(), grid.getAdapter().getCount());
        assertTrue(((BitmapDrawable) ((ImageView) grid.getAdapter().getView(3, null, grid)).getDrawable()).getBitmap() != null);
        grid.performItemClick(null, 3, 0);
        // The result names the tab as eyeset and the cell as eyeid.
        assertEquals(2, shadowOf(ch).getResultIntent().getIntExtra("eyeset", -1));
        assertEquals(3, shadowOf(ch).getResultIntent().getIntExtra("eyeid", -1));
        // The new eye changes both irises, since the starting mode edits both eyes.
        Bitmap picked = back(c, ch);
        assertNotEquals(first.getPixel(LX, EY), picked.getPixel(LX, EY));
        assertNotEquals(first.getPixel(RX, EY), picked.getPixel(RX, EY));

        // Full blend moves the iris colour away from the picked render.
        assertNotEquals(picked.getPixel(LX, EY), slide(ed, R.id.seekbar_blend, 100).getPixel(LX, EY));
        // The render made after the slide keeps the user's zoom.
        assertEquals(2 * fit, scale(view), 1e-4);
        // Size 0 changes the point 20 pixels left of LX.
        assertNotEquals(picked.getPixel(LX - 20, EY), slide(ed, R.id.seekbar_size, 0).getPixel(LX - 20, EY));
        Drawable before = shown(ed);
        ed.ButtonResetSlidersOnClick(null);
        // Reset must give back exactly the picked render, and the blend slider must return to 50.
        assertTrue(picked.sameAs(next(ed, before)));
        assertEquals(50, ((SeekBar) ed.findViewById(R.id.seekbar_blend)).getProgress());
    }

    @Test
    public void eyeModeRecoloursOnlyTheEyeItNames() throws Exception {
        ActivityController<ActivityEditorEyeColor> c = Robolectric.buildActivity(ActivityEditorEyeColor.class, tapCard(openCards(), 0)).setup();
        ActivityEditorEyeColor ed = c.get();
        Bitmap first = next(ed, null);
        ed.ButtonModeOnClick(null);
        pickThenAnswer(2, 0); // away and back to the starting "Both eyes"
        assertEquals(0, ed.eyeParams.colorEditMode);
        ed.ButtonModeOnClick(null);
        answer(1, DialogInterface.BUTTON_POSITIVE); // "Right eye": the subject's right, on the image's left
        assertEquals(1, ed.eyeParams.colorEditMode);
        ed.ButtonColorOnClick(null);
        ActivityChooserEyeColor ch = chooser(ed, ActivityChooserEyeColor.class);
        grid(ch).performItemClick(null, 3, 0);
        Bitmap b = back(c, ch);
        // The pick lands only in slot 1 of the left index array, while the right array keeps 8.
        assertEquals(3, ed.eyeParams.leftEyeIndex[1]);
        assertEquals(8, ed.eyeParams.rightEyeIndex[1]);
        // Only the point at LX changes; RX keeps its first colour.
        assertNotEquals(first.getPixel(LX, EY), b.getPixel(LX, EY));
        assertEquals(first.getPixel(RX, EY), b.getPixel(RX, EY));
    }

    @Test
    public void cheekPaintChooserModesBlendAndReset() throws Exception {
        // A fresh unlock, so the pro cheek paint card opens.
        unlockedAgo(0);
        ActivityController<ActivityEditorCheekPaint> c = Robolectric.buildActivity(ActivityEditorCheekPaint.class, tapCard(openCards(), 2)).setup();
        ActivityEditorCheekPaint ed = c.get();
        Bitmap first = next(ed, null);
        ed.ButtonImageOnClick(null);
        ActivityChooserCheekPaint ch = chooser(ed, ActivityChooserCheekPaint.class);
        grid(ch).performItemClick(null, 1, 0);
        // Cell 1 of the current tab returns its asset path as paintasset.
        assertEquals("cheekimages/butterfly/butterfly_purple.png", shadowOf(ch).getResultIntent().getStringExtra("paintasset"));
        Bitmap painted = back(c, ch);
        assertNotEquals(first.getPixel(LX, CY), painted.getPixel(LX, CY));
        assertNotEquals(first.getPixel(RX, CY), painted.getPixel(RX, CY));

        ed.ButtonModeOnClick(null);
        pickThenAnswer(1, 0); // away and back to the starting "Both cheeks"
        assertEquals(0, ed.eyeParams.cheekMode);
        ed.ButtonModeOnClick(null);
        answer(2, DialogInterface.BUTTON_POSITIVE); // "Left cheek": the image's right
        ed.ButtonImageOnClick(null);
        ch = chooser(ed, ActivityChooserCheekPaint.class);
        grid(ch).performItemClick(null, 0, 0); // clear
        Bitmap cleared = back(c, ch);
        // Clearing in Left cheek mode empties rightCheekImage, and only the image's right side
        // goes back to the first render.
        assertEquals("", ed.eyeParams.rightCheekImage);
        assertEquals(first.getPixel(RX, CY), cleared.getPixel(RX, CY));
        assertEquals(painted.getPixel(LX, CY), cleared.getPixel(LX, CY));

        Drawable before = shown(ed);
        // Choosing the overlay blend re-renders without any slider change.
        ed.findViewById(R.id.radiobutton_overlay).performClick();
        assertNotEquals(cleared.getPixel(LX, CY), next(ed, before).getPixel(LX, CY));
        assertNotEquals(cleared.getPixel(LX, CY), slide(ed, R.id.seekbar_blend, 100).getPixel(LX, CY));
        slide(ed, R.id.seekbar_size, 0);
        before = shown(ed);
        ed.ButtonResetSlidersOnClick(null);
        // Reset must bring back the cleared render exactly, so the overlay choice and both sliders
        // return to where they started.
        assertTrue(cleared.sameAs(next(ed, before)));
    }

    /**
     * Measures, lays out and draws a view at exactly 200 by 200 pixels, so that two renders can be
     * compared with sameAs.
     */
    static Bitmap render(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void gridCellPastTheOverlayListDrawsNoOverlayWhenReused() {
        // Two images but only one overlay, so position 1 has no overlay entry.
        BitmapGridAdapter grid = new BitmapGridAdapter(RuntimeEnvironment.getApplication(), new int[] {R.drawable.help_eyes, R.drawable.help_iris},
                new int[] {R.drawable.ic_tick}, 75, 75, ImageView.ScaleType.FIT_XY);
        // Position 1 is drawn into the view that position 0 made, which showed the overlay; the
        // result must equal a fresh view of position 1.
        Bitmap reused = render(grid.getView(1, grid.getView(0, null, null), null));
        assertTrue(render(grid.getView(1, null, null)).sameAs(reused));
    }

    @Test
    public void backgroundGreySepiaBrightnessAndReset() throws Exception {
        unlockedAgo(0);
        ActivityController<ActivityEditorBackground> c = Robolectric.buildActivity(ActivityEditorBackground.class, tapCard(openCards(), 1)).setup();
        ActivityEditorBackground ed = c.get();
        // The untouched background at (50, 50), which is compared with sepia at the end.
        int bg = next(ed, null).getPixel(50, 50);
        Drawable before = shown(ed);
        ed.ButtonBackgroundOnClick(null);
        // Item 1 is grey: red equals blue, and green is within 5 of red.
        answer(1, DialogInterface.BUTTON_POSITIVE);
        int grey = next(ed, before).getPixel(50, 50);
        assertTrue(Color.red(grey) == Color.blue(grey) && Math.abs(Color.green(grey) - Color.red(grey)) < 6);
        before = shown(ed);
        ed.ButtonBackgroundOnClick(null);
        // Item 2 is sepia, with red above green and green above blue.
        answer(2, DialogInterface.BUTTON_POSITIVE);
        Bitmap sepia = next(ed, before);
        ed.ButtonBackgroundOnClick(null);
        pickThenAnswer(1, 2); // away and back to sepia: kept, as the preview shows it
        assertEquals(2, ed.eyeParams.backgroundMode);
        int s = sepia.getPixel(50, 50);
        assertTrue(Color.red(s) > Color.green(s) && Color.green(s) > Color.blue(s));
        // Full brightness raises the blue channel at the sample point.
        assertTrue(Color.blue(slide(ed, R.id.seekbar_brightness, 100).getPixel(50, 50)) > Color.blue(s));
        slide(ed, R.id.seekbar_contrast, 0);
        before = shown(ed);
        ed.ButtonResetSlidersOnClick(null);
        // Reset restores the sepia render exactly after the brightness and contrast changes.
        assertTrue(sepia.sameAs(next(ed, before)));
        assertNotEquals(bg, s);
    }

    @Test
    public void saveWritesTheEditAsJpegAndShareSendsIt() throws Exception {
        ActivityEditorEyeColor ed = Robolectric.buildActivity(ActivityEditorEyeColor.class, tapCard(openCards(), 0)).setup().get();
        Bitmap edit = next(ed, null);
        ed.ButtonSaveOnClick(null);
        // OK in the save dialog writes the file.
        answer(-1, DialogInterface.BUTTON_POSITIVE);
        // The edit is saved in an app folder under the public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NiceEyes");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved JPEG keeps the sample's 800 pixel width, and its iris point is near the
        // edit's.
        assertEquals(800, jpeg.getWidth());
        assertTrue(near(edit.getPixel(LX, EY), jpeg.getPixel(LX, EY)));
        // The save asks the media scanner to index the new file by its file Uri.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals("Photo saved", ((TextView) ed.findViewById(R.id.snackbar_text)).getText().toString());

        HomeTest.freshFileRoots();
        ed.ButtonShareOnClick(null);
        Intent chooser = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser must pass the check for a file Uri leaving the app.
        leavesTheApp(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // The send intent grants read access to its content Uri, which the test then decodes
        // through the content resolver.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        Bitmap sent = BitmapFactory.decodeStream(ed.getContentResolver().openInputStream(shared));
        assertTrue(near(edit.getPixel(RX, EY), sent.getPixel(RX, EY)));
    }

    /** Android's own check as an intent leaves an app that targets SDK 24 or later: no file:// Uri. */
    static void leavesTheApp(Intent intent) throws Exception {
        // Neither method is in the public SDK, so both are reached by reflection; with this policy
        // set, preparing an intent that holds a file Uri throws.
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        try {
            Intent.class.getMethod("prepareToLeaveProcess", boolean.class).invoke(intent, true);
        } finally {
            // The lax policy is put back even on failure, so later tests don't run under it.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }

    /** Each label shown under the view reads whole, on one line. */
    static void assertOneLine(View v) {
        // Each shown TextView must have exactly one line, with its text as the failure message,
        // and children are checked recursively.
        if (v instanceof TextView && v.isShown()) assertEquals(((TextView) v).getText().toString(), 1, ((TextView) v).getLineCount());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) assertOneLine(((ViewGroup) v).getChildAt(i));
    }

    /**
     * A 360 by 640 dp screen at xxhdpi, the size of a common phone.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void labelsShowWholeOnAPhoneScreen() throws Exception {
        unlockedAgo(0);
        ActivityEditorEyeColor eye = Robolectric.buildActivity(ActivityEditorEyeColor.class, tapCard(openCards(), 0)).setup().get();
        assertOneLine(eye.findViewById(R.id.root));
        eye.ButtonColorOnClick(null);
        assertOneLine(chooser(eye, ActivityChooserEyeColor.class).findViewById(R.id.tabs));
        ActivityEditorCheekPaint cheek = Robolectric.buildActivity(ActivityEditorCheekPaint.class, tapCard(openCards(), 2)).setup().get();
        assertOneLine(cheek.findViewById(R.id.root));
        cheek.ButtonImageOnClick(null);
        assertOneLine(chooser(cheek, ActivityChooserCheekPaint.class).findViewById(R.id.tabs));
        assertOneLine(Robolectric.buildActivity(ActivityEditorBackground.class, tapCard(openCards(), 1)).setup().get().findViewById(R.id.root));
        // Done on the indigo bottom bar of the marking screens is white, as on the top bar
        ActivityLocateEyes locate = LocateTest.open(ActivityLocateEyes.class, HomeTest.cameraPhoto(HomeTest.launchHome()), R.id.canvas);
        // The bottom toolbar's first child holds the menu items, and the first of those is Done.
        ViewGroup menu = (ViewGroup) ((ViewGroup) locate.findViewById(R.id.toolbar_bottom_eyeloc)).getChildAt(0);
        assertEquals(Color.WHITE, ((TextView) menu.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void editorSettingsAreStoredAndReadBackByTheNextEditor() throws Exception {
        unlockedAgo(0);
        ActivityEditorCards cards = openCards();
        ActivityController<ActivityEditorEyeColor> eye = Robolectric.buildActivity(ActivityEditorEyeColor.class, tapCard(cards, 0)).setup();
        next(eye.get(), null);
        eye.get().ButtonModeOnClick(null);
        // The eye editor gets mode 2 and blend 80 and then closes; the background editor must
        // start with these settings.
        answer(2, DialogInterface.BUTTON_POSITIVE);
        slide(eye.get(), R.id.seekbar_blend, 80);
        eye.pause().stop().destroy();

        ActivityController<ActivityEditorBackground> bg = Robolectric.buildActivity(ActivityEditorBackground.class, tapCard(cards, 1)).setup();
        assertEquals(2, bg.get().eyeParams.colorEditMode);
        // Blend progress 80 reads back as 0.8.
        assertEquals(0.8f, bg.get().eyeParams.eyeBlend, 1e-6);
        next(bg.get(), null);
        bg.get().ButtonBackgroundOnClick(null);
        answer(1, DialogInterface.BUTTON_POSITIVE);
        slide(bg.get(), R.id.seekbar_brightness, 70);
        bg.pause().stop().destroy();

        // The background mode is stored under BGFX in the versioned preferences.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences(NiceEyesApp.getVersionedPrefsName(cards), 0).getInt("BGFX", 0));
        ActivityEditorEyeColor again = Robolectric.buildActivity(ActivityEditorEyeColor.class, tapCard(cards, 0)).setup().get();
        // A new eye editor shows blend 80 again and takes the background editor's settings:
        // brightness slider 70 reads as 0.1, and the untouched contrast stays 1.0.
        assertEquals(80, ((SeekBar) again.findViewById(R.id.seekbar_blend)).getProgress());
        assertEquals(2, again.eyeParams.colorEditMode);
        assertEquals(1, again.eyeParams.backgroundMode);
        assertEquals(0.1f, again.eyeParams.backgroundBrightness, 1e-6);
        assertEquals(1.0f, again.eyeParams.backgroundContrast, 1e-6);
    }
}
