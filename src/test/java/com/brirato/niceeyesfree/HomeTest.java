/*
 * Robolectric tests drive the home screen through each way a photo arrives (camera, gallery, an
 * incoming share, the sample picker) plus the permission refusal and the options menu, and check
 * which screen it starts next and with what extras. The static helpers are shared with LocateTest:
 * launchHome starts the launcher activity, installAppFor and freshFileRoots set up a handling app,
 * the storage permission and FileProvider roots, and cameraPhoto runs a whole capture so later
 * screens get a real working image. Results are read from Robolectric's queue of started
 * activities, where getNextStartedActivity consumes an entry and peekNextStartedActivity leaves
 * it.
 */
package com.brirato.niceeyesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Starts the app the way the launcher does: the MAIN/LAUNCHER activity of the package. */
    static ActivityHome launchHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest rather than being named here, so the cast through
        // asSubclass fails if the launcher is ever not an ActivityHome; setup() runs create, start
        // and resume so the views exist.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        return (ActivityHome) Robolectric.buildActivity(launcher.asSubclass(ActivityHome.class), launch).setup().get();
    }

    /** Installs an app that handles the intent, and grants the storage permission. */
    static void installAppFor(Intent intent) throws Exception {
        // Must run before any FileProvider URI is built in this test, or a root cached from an
        // earlier test's folders would be used.
        freshFileRoots();
        // With the permission already granted, the button starts the intent at once instead of
        // asking; cameraPhotoOpensLocateEyes installs only after its click so it can exercise the
        // request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        // Registers this handler for intents equal to the given one, so the package manager
        // reports an app that can take it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * FileProvider keeps its roots in a static cache; each test here has new folders. As on a
     * device, the public Pictures folder is put inside external storage (Robolectric keeps two roots).
     */
    static void freshFileRoots() throws Exception {
        // Reads a private static field by reflection; clearing the map makes the next
        // getUriForFile parse the provider's paths again against this test's folders.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Puts the external storage root at the directory returned for public folders, so files
        // saved under the Pictures folder lie inside a root FileProvider knows.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    /**
     * Loads the bundled sample JPEG into memory; tests compare its length with the working copy to
     * check that the whole image was copied.
     */
    static byte[] sample1() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sampleimages/sample1.jpg")) {
            byte[] b = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
            // never returns 0.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** Takes sample1.jpg with the camera: the camera app writes it to EXTRA_OUTPUT. Returns Locate eyes' intent. */
    static Intent cameraPhoto(ActivityHome home) throws Exception {
        // Installing and granting first means the click starts the capture intent directly, with
        // no permission dialog in between.
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        home.findViewById(R.id.buttonCamera).performClick();
        // Taken as a for-result start so the result can later be delivered to the same request.
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the image through the content resolver to the URI the home screen put in
        // EXTRA_OUTPUT, as a camera app would; the data has to be there before the result is sent,
        // because the result opens Locate eyes on that file.
        try (OutputStream os = home.getContentResolver().openOutputStream(output)) {
            os.write(sample1());
        }
        // Null data, since the photo is already in the output file.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        // The capture intent was consumed above, so this returns the screen started in reaction to
        // the result.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The class of the last screen started, null for another app's intent. */
    static String opened(Activity a) {
        // Peeking does not consume, so a later getNextStartedActivity still sees this intent; an
        // empty queue also gives null.
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /**
     * Depth-first search of the view tree; isShown also needs every ancestor visible, so a label
     * that exists but is hidden does not count.
     */
    static boolean showsText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, draining the main looper each
     * round so work posted from background threads gets delivered; on timeout it just returns and
     * the next assertion reports the failure.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void cameraPhotoOpensLocateEyes() throws Exception {
        ActivityHome home = launchHome();
        View root = home.getWindow().getDecorView();
        String noPhoto = home.getString(R.string.err_image_capture);
        // Clicked before the permission exists so the home screen requests it; the handler is
        // installed afterwards, and the grant is delivered by calling onRequestPermissionsResult
        // with the request code the activity used.
        home.findViewById(R.id.buttonCamera).performClick();
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        // A cancelled capture is the user's own choice and must not show the capture error.
        shadowOf(home).receiveResult(capture, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(showsText(root, noPhoto));
        // Any result other than OK or cancelled, here RESULT_FIRST_USER, shows err_image_capture
        // and opens no screen.
        shadowOf(home).receiveResult(capture, Activity.RESULT_FIRST_USER, null);
        ShadowLooper.idleMainLooper();
        assertTrue(showsText(root, noPhoto));
        assertNull(opened(home));

        // capture still holds the first request's intent, so the URI check shows that the earlier
        // capture and this one both target the file handed to Locate eyes.
        Intent eyes = cameraPhoto(home);
        File working = new File(eyes.getStringExtra("iin_imfile"));
        assertEquals(ActivityLocateEyes.class.getName(), eyes.getComponent().getClassName());
        assertEquals(FileProvider.getUriForFile(home, "com.brirato.niceeyesfree.provider", working),
                capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(sample1().length, working.length());
    }

    /**
     * The same content URI is picked twice: first it holds the real JPEG, then a few text bytes,
     * so one test covers the accepted copy and the refused one.
     */
    @Test
    public void galleryPhotoIsCopiedAndABadOneRefused() throws Exception {
        ActivityHome home = launchHome();
        installAppFor(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        Uri photo = Uri.parse("content://gallery/photo/1");
        String[] contents = {"photo", "not an image"};
        File working = null;
        for (String content : contents) {
            // A stream can be read only once, so each round registers a new one for the same URI.
            shadowOf(home.getContentResolver()).registerInputStream(photo,
                    new ByteArrayInputStream(content.equals("photo") ? sample1() : content.getBytes()));
            home.findViewById(R.id.buttonGallery).performClick();
            Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
            // The copy finishes off the main thread; either a started screen or a toast ends the
            // wait.
            waitFor(() -> opened(home) != null || ShadowToast.shownToastCount() > 0);
            // Only the first, valid round keeps a working file; the second copy targets that same
            // path, so afterwards the file is expected to be gone.
            if (working == null) {
                Intent eyes = shadowOf(home).getNextStartedActivity();
                assertEquals(ActivityLocateEyes.class.getName(), eyes.getComponent().getClassName());
                working = new File(eyes.getStringExtra("iin_imfile"));
                assertEquals(sample1().length, working.length());
            }
        }
        // the copy that is no image: file deleted, toast, no screen opened
        assertEquals(home.getString(R.string.faileddownload), ShadowToast.getTextOfLatestToast());
        assertFalse(working.exists());
        assertNull(opened(home));
    }

    @Test
    public void sharedPhotoTakesTheGalleryPath() throws Exception {
        Uri photo = Uri.parse("content://otherapp/shared.jpg");
        // The stream is registered before the activity exists, because the share is read during
        // its creation.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(sample1()));
        // setPackage limits resolution to this app, so the next check shows the manifest routes
        // image shares to ActivityHome.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(ActivityHome.class.getName(), target.activityInfo.name);
        // Built straight from the share intent: no click is made, and the copy and the start of
        // Locate eyes follow from the launch intent alone.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, share).setup().get();
        waitFor(() -> opened(home) != null);
        Intent eyes = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityLocateEyes.class.getName(), eyes.getComponent().getClassName());
        assertEquals(sample1().length, new File(eyes.getStringExtra("iin_imfile")).length());
    }

    @Test
    public void samplePickOpensCardsWithItsPoints() throws Exception {
        ActivityHome home = launchHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.buttonSample).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is a DialogFragment found by its tag; its grid lives in the dialog's window,
        // not in the activity's view tree.
        DialogFragment picker = (DialogFragment) home.getFragmentManager().findFragmentByTag("fragment_sampleimpick");
        GridView grid = findGrid(picker.getDialog().getWindow().getDecorView());
        assertEquals(2, grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
        // Clicking the first sample opens the cards editor directly, skipping the three locate
        // screens.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        Intent cards = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityEditorCards.class.getName(), cards.getComponent().getClassName());
        assertTrue(cards.getBooleanExtra("iin_sample", false));
        // sample1 is 800 px wide, so the image file passed on is that sample at full width.
        assertEquals(800, com.brirato.vyslib.BitmapUtils.getImageSize(cards.getStringExtra("iin_imfile")).x);
        EyePoints pts = cards.getParcelableExtra("iin_eyepts");
        // The points come from the sample's .pts asset; 0.3875 is 310 / 800, the left eye's
        // centre, as eyePointsFileCodesAndParcelSlotOrder also checks.
        assertEquals(0.3875f, pts.leftEye.center.x, 1e-5);
        assertEquals(0.5f, pts.rightEye.lowerLid.y, 1e-5);
    }

    /**
     * Depth-first search that returns the first GridView found, or null when there is none.
     */
    static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        return null;
    }

    @Test
    public void refusedPermissionFlaggedStoreAndMenu() throws Exception {
        ActivityHome home = launchHome();
        home.findViewById(R.id.buttonCamera).performClick();
        // A denied grant must leave a visible needwritepermission message instead of starting the
        // camera.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(showsText(home.getWindow().getDecorView(), home.getString(R.string.needwritepermission)));

        // A RoboMenu is built by hand because the test calls onCreateOptionsMenu and
        // onOptionsItemSelected directly.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_email).isVisible() && menu.findItem(R.id.action_love).isVisible());
        home.onOptionsItemSelected(menu.findItem(R.id.action_email));
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        home.onOptionsItemSelected(menu.findItem(R.id.action_love));
        // The rating item opens the app's own store details page, built from the package name.
        assertEquals(Uri.parse("market://details?id=" + home.getPackageName()), shadowOf(home).getNextStartedActivity().getData());

        // Sets a given installer package for the app; a later launch shows an alert whose positive
        // button finishes that new activity.
        home.getPackageManager().setInstallerPackageName(home.getPackageName(), "cm.aptoide.pt");
        ActivityHome flagged = launchHome();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(flagged.isFinishing());
    }
}
