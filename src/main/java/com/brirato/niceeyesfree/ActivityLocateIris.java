/*
 * Shows the user two crops of a photo, one around each eye, and passes the iris points the user
 * places on them to the next screen. The image path and two eye points come from the intent.
 * onResume starts an IrisLocateTask, which works out a box around each eye and decodes those two
 * regions off the UI thread. Its timer shows a progress dialog only if the load takes over half a
 * second. When the load finishes, setRoiImages stores the boxes and fills the two canvases.
 * ButtonDoneOnClick maps each canvas's two points back through those boxes into full-image
 * coordinates and starts ActivityLocateLids.
 */
package com.brirato.niceeyesfree;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;
import com.brirato.vyslib.BitmapUtils;
import com.brirato.vyslib.PointUtils;
import com.brirato.vyslib.TipDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Missing views, extras or bitmaps are reported through NiceEyesApp.trackError rather than thrown,
 * so each method checks for null itself before using a field.
 */
public class ActivityLocateIris extends ActivityBase {
    private final String tag = "ActivityLocateIris";

    private String imageFile = null;
    private PointF leftEyePoint = null;
    private PointF rightEyePoint = null;
    /**
     * Crop boxes in full-image pixels, set only by setRoiImages; ButtonDoneOnClick needs both to
     * map canvas points back to the image.
     */
    private Rect roiLeft;
    private Rect roiRight;
    private ImageViewLocateIris canvasLeft = null;
    private ImageViewLocateIris canvasRight = null;
    /**
     * Null when no load is in flight: cleared after a load is delivered, and when onPause cancels
     * a running load.
     */
    private IrisLocateTask locateTask = null;
    /**
     * Written by the task's timer and set back to null by dismissProgressDialog.
     */
    static ProgressDialog progressDialog = null;
    private DialogFragment helpFragment = null;

    @Override
    protected final String getLogTagName() {
        return tag;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_locate_iris;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showHelpMenu = true;
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        android.support.v7.widget.Toolbar toolbar_bottom = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar_bottom_irisloc);
        toolbar_bottom.inflateMenu(R.menu.menu_activity_locateiris);

        canvasLeft = (ImageViewLocateIris) findViewById(R.id.canvas_left);
        canvasRight = (ImageViewLocateIris) findViewById(R.id.canvas_right);
        // A missing canvas is only reported; setRoiImages and ButtonDoneOnClick refuse to go on
        // while either canvas is null.
        if (canvasLeft == null)
            NiceEyesApp.trackError(logTag, "CanvasNullL", this);
        if (canvasRight == null)
            NiceEyesApp.trackError(logTag, "CanvasNullR", this);

        Intent intent = getIntent();

        imageFile = intent.getStringExtra("iin_imfile");
        leftEyePoint = intent.getParcelableExtra("iin_leyept");
        rightEyePoint = intent.getParcelableExtra("iin_reyept");

        // Missing extras are reported but not acted on here; an empty path later fails the
        // image-size check in the task.
        if (imageFile == null || imageFile.equals(""))
            NiceEyesApp.trackError(logTag, "IntentNullFile", this);
        if (leftEyePoint == null)
            NiceEyesApp.trackError(logTag, "IntentNullEyeL", this);
        if (rightEyePoint == null)
            NiceEyesApp.trackError(logTag, "IntentNullEyeR", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean bLoad = false;
        // A new load starts when there is no task, or its task is pending or finished; only a
        // running task is left alone. setRoiImages clears the field after each load, so every
        // resume decodes the crops again.
        if (locateTask != null) {
            if (!locateTask.getStatus().equals(AsyncTask.Status.RUNNING))
                bLoad = true;
            if (locateTask.getStatus().equals(AsyncTask.Status.PENDING))
                bLoad = true;
        }
        else
            bLoad = true;
        if (bLoad) {
            // The screen area sets the decoder's pixel budget, which the task caps at 2,250,000.
            Point size = AppUtils.getScreenSize(this);
            locateTask = new IrisLocateTask(this);

            locateTask.setOptions(imageFile, size.x, size.y, leftEyePoint, rightEyePoint);
            locateTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // Each drawable is assumed to be a BitmapDrawable. The view lets go of it before recycle
        // so it never draws a recycled bitmap.
        BitmapDrawable img = null;
        if (canvasLeft != null) {
            img = (BitmapDrawable) canvasLeft.getDrawable();
            if (img != null) {
                Bitmap bmp = img.getBitmap();
                canvasLeft.setImageDrawable(null);
                canvasLeft.setImageBitmap(null);
                if (bmp != null)
                    bmp.recycle();
            }
        }
        if (canvasRight != null) {
            img = (BitmapDrawable) canvasRight.getDrawable();
            if (img != null) {
                Bitmap bmp = img.getBitmap();
                canvasRight.setImageDrawable(null);
                canvasRight.setImageBitmap(null);
                if (bmp != null)
                    bmp.recycle();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onHelpSelected() {
        final int[] resList = {R.drawable.help_iris};
        final String[] descList = {getString(R.string.help_iris)};
        // One image with one caption; the third array holds a single entry, 0, for that page.
        helpFragment = TipDialogFragment.newInstance(resList,descList, new int[]{0});
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(helpFragment, "fragment_irisloctips");
        // Allowing state loss lets this run when it is triggered from setRoiImages after the
        // activity state may already be saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        if (locateTask != null) {
            // Cancelling with interrupt stops a decode still in progress; onCancelled then stops
            // the timer so no dialog appears later.
            if (locateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                locateTask.cancel(true);
                locateTask = null;
            }
        }

        if (helpFragment != null)
            helpFragment.dismissAllowingStateLoss();

        // Dismissed before the activity leaves the foreground, so the dialog window does not
        // outlive it.
        dismissProgressDialog();
        super.onPause();
    }

    /**
     * Handler for the bottom toolbar's done item. It needs both canvases, both crop boxes from a
     * finished load, and all four points set on the canvases.
     */
    public void ButtonDoneOnClick (MenuItem v_item) {
        if (canvasLeft == null || canvasRight == null)
            NiceEyesApp.trackError(logTag, "OnDoneCanvasNull", this);
        else if (roiLeft == null || roiRight == null) {
            if (locateTask == null)
                NiceEyesApp.trackError(logTag, "OnDoneROINull:null", this);
            else
                NiceEyesApp.trackError(logTag, "OnDoneROINull:" + locateTask.getStatus(), this);
        }
        else {
            // Each canvas's leftPoint is treated as the iris centre and its rightPoint as a point
            // on the iris edge.
            PointF leftEyeCenter = canvasLeft.leftPoint;
            PointF leftEyeEdge = canvasLeft.rightPoint;
            PointF rightEyeCenter = canvasRight.leftPoint;
            PointF rightEyeEdge = canvasRight.rightPoint;
            if (leftEyeCenter == null || rightEyeCenter == null || leftEyeEdge == null || rightEyeEdge == null)
                NiceEyesApp.trackError(logTag, "OnDonePtsNull", this);
            else {
                PointF leftEyeCenterIm = new PointF();
                PointF leftEyeEdgeIm = new PointF();
                PointF rightEyeCenterIm = new PointF();
                PointF rightEyeEdgeIm = new PointF();

                Point imSize = BitmapUtils.getImageSize(imageFile);
                // A bad size is only reported; the points are still mapped and sent.
                if (imSize == null || imSize.x <= 0 || imSize.y <= 0)
                    NiceEyesApp.trackError(logTag, "GetImSizeFail", this);

                // Each point is relative to its canvas, so it is mapped through its own eye's crop
                // box to get full-image coordinates.
                leftEyeCenterIm = PointUtils.mapToImage(leftEyeCenter, roiLeft, imSize);
                leftEyeEdgeIm = PointUtils.mapToImage(leftEyeEdge, roiLeft, imSize);
                rightEyeCenterIm = PointUtils.mapToImage(rightEyeCenter, roiRight, imSize);
                rightEyeEdgeIm = PointUtils.mapToImage(rightEyeEdge, roiRight, imSize);

                Intent intent = new Intent(this, ActivityLocateLids.class);
                intent.putExtra("iin_imfile", imageFile);
                intent.putExtra("iin_leyepc", leftEyeCenterIm);
                intent.putExtra("iin_reyepc", rightEyeCenterIm);
                intent.putExtra("iin_leyepedge", leftEyeEdgeIm);
                intent.putExtra("iin_reyepedge", rightEyeEdgeIm);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. Every branch clears locateTask, so the next
     * onResume starts a fresh load whether this one worked or not.
     */
    public final void setRoiImages (Bitmap leftImage, Bitmap rightImage, Rect leftRoi, Rect rightRoi) {
        if (leftImage == null || rightImage == null) {
            NiceEyesApp.trackError(logTag, "BitmapNull", this);
            locateTask = null;
        }
        else if (leftRoi == null || rightRoi == null) {
            NiceEyesApp.trackError(logTag, "ROINull", this);
            locateTask = null;
        }
        else if (canvasLeft == null || canvasRight == null) {
            NiceEyesApp.trackError(logTag, "ImageCanvasNull", this);
            locateTask = null;
        }
        else {
            roiLeft = leftRoi;
            roiRight = rightRoi;
            // A failed load into a canvas is only reported; the boxes are already stored, so Done
            // can still go on.
            if (!canvasLeft.loadBitmap(leftImage))
                NiceEyesApp.trackError(logTag, "setImageleftnull", this);
            if (!canvasRight.loadBitmap(rightImage))
                NiceEyesApp.trackError(logTag, "setImagerightnull", this);
            locateTask = null;
            //show help if first time
            SharedPreferences prefs = getSharedPreferences(NiceEyesApp.getPrefsName(), MODE_PRIVATE);
            // The flag is written as false before the help is shown, so the tips open on the first
            // successful load only.
            boolean bFirstTime = prefs.getBoolean("bLocIrisFirstTime", true);
            if (bFirstTime) {
                prefs.edit().putBoolean("bLocIrisFirstTime", false).apply();
                onHelpSelected();
            }
        }
    }

    /**
     * The dialog is static, so this also clears one shown by an earlier instance. The finally
     * block clears the field even if dismiss throws, for example when its window is already gone.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        catch (IllegalArgumentException e) {
            NiceEyesApp.trackError(logTag, "DismissProgressDialog", this);
        }
        catch (Exception e) {
            NiceEyesApp.trackError(logTag, "DismissProgressDialog2", this);
        }
        finally {
            progressDialog = null;
        }
    }
    /**
     * Static nested class with only a weak reference to the activity, so a pending load does not
     * keep a destroyed activity alive. setOptions must be called before execute, because it
     * creates the timer that onPreExecute starts.
     */
    static final class IrisLocateTask extends AsyncTask<Void, Void, Void> {
        WeakReference<ActivityLocateIris> activityRef;
        private final String threadTag = "ActivityLocateIris_Thread";
        private Bitmap leftBitmap = null;
        private Bitmap rightBitmap = null;
        String imagePath = null;
        int width;
        int height;
        PointF leftEyePoint;
        PointF rightEyePoint;
        Rect leftRoi;
        Rect rightRoi;
        CountDownTimer timer;

        public IrisLocateTask(ActivityLocateIris context) {
            activityRef = new WeakReference<ActivityLocateIris>(context);
        }

        @Override
        protected final void onPreExecute() {
            // Starts the half-second delay for the progress dialog. This throws if setOptions was
            // not called first.
            timer.start();
            super.onPreExecute();
        }

        @Override
        protected final Void doInBackground(Void... pParams) {
            if (isCancelled())
                return null;

            // This is a pixel budget for the decode. For example, a 1080x1920 screen gives
            // 2,073,600, under the cap, while 1440x2560 gives 3,686,400, which is cut to
            // 2,250,000.
            int numPixels = width * height;
            if (numPixels > 2250000)
                numPixels = 2250000;
            int cacheSize = CacheSize.getMaxCacheSize();

            Point imSize = BitmapUtils.getImageSize(imagePath);
            boolean bRet = true;
            if (imSize == null || imSize.x <= 0 || imSize.y <= 0) {
                logError("BadImageSize");
                bRet = false;
            }
            else {
                //map the eye positions to image coordinates and check their distance
                PointF mappedLeft = ImageViewLocateEyes.scalePoint(leftEyePoint, imSize.x, imSize.y);
                PointF mappedRight = ImageViewLocateEyes.scalePoint(rightEyePoint, imSize.x, imSize.y);
                // Straight-line distance between the two eyes in image pixels. Both boxes are
                // sized from it.
                float eyeDist = (float) Math.sqrt((mappedLeft.x - mappedRight.x) * (mappedLeft.x - mappedRight.x) + (mappedLeft.y - mappedRight.y) * (mappedLeft.y - mappedRight.y));
                // Eyes closer than 10 pixels are only logged; the boxes are still built, just very
                // small.
                if (eyeDist < 10) {
                    String err = "BadEyeDist:" + leftEyePoint.x + "," + rightEyePoint.x + "," + leftEyePoint.y + "," + rightEyePoint.y + "," + imSize.x + "," + imSize.y;
                    logError(err);
                }

                final float cropWidthRatio = 0.6f;
                final float cropHeightRatio = 0.666f;

                //compute region of interest (left eye)
                int roiSizeWidth = (int) (cropWidthRatio * eyeDist / 2);
                int roiSizeHeight = (int) (cropHeightRatio * (cropWidthRatio * eyeDist) / 2);
                leftRoi = new Rect();
                leftRoi.left = (int) mappedLeft.x - roiSizeWidth;
                leftRoi.right = (int) mappedLeft.x + roiSizeWidth;
                leftRoi.top = (int) mappedLeft.y - roiSizeHeight;
                leftRoi.bottom = (int) mappedLeft.y + roiSizeHeight;
                // Clamping keeps the box inside the image (right and bottom are exclusive), so a box
                // near the border shrinks instead of moving and is no longer centred on the eye.
                if (leftRoi.left < 0) //out of image region
                    leftRoi.left = 0;
                if (leftRoi.top < 0) //out of image region
                    leftRoi.top = 0;
                if (leftRoi.right > imSize.x) //out of image region
                    leftRoi.right = imSize.x;
                if (leftRoi.bottom > imSize.y) //out of image region
                    leftRoi.bottom = imSize.y;

                //compute region of interest (right eye)
                roiSizeWidth = (int) (cropWidthRatio * eyeDist / 2);
                roiSizeHeight = (int) (cropHeightRatio * (cropWidthRatio * eyeDist) / 2);
                rightRoi = new Rect();
                rightRoi.left = (int) mappedRight.x - roiSizeWidth;
                rightRoi.right = (int) mappedRight.x + roiSizeWidth;
                rightRoi.top = (int) mappedRight.y - roiSizeHeight;
                rightRoi.bottom = (int) mappedRight.y + roiSizeHeight;
                if (rightRoi.left < 0) //out of image region
                    rightRoi.left = 0;
                if (rightRoi.top < 0) //out of image region
                    rightRoi.top = 0;
                if (rightRoi.right > imSize.x) //out of image region
                    rightRoi.right = imSize.x;
                if (rightRoi.bottom > imSize.y) //out of image region
                    rightRoi.bottom = imSize.y;
            }

            // When the image size is bad, the boxes and bitmaps stay null, and setRoiImages
            // reports BitmapNull.
            if (bRet) {
                //get bitmaps
                BitmapResult dbRight = BitmapLoader.decodeFile(imagePath, rightRoi, numPixels, cacheSize, false, Bitmap.Config.RGB_565);
                BitmapResult dbLeft = BitmapLoader.decodeFile(imagePath, leftRoi, numPixels, cacheSize, false, Bitmap.Config.RGB_565);

                leftBitmap = dbLeft.bitmap;
                rightBitmap = dbRight.bitmap;

                // A failed decode is only logged; a null bitmap reaches setRoiImages, which
                // reports it and keeps nothing.
                if (leftBitmap == null || dbLeft.status != BitmapLoader.STATUS_OK) {
                    String err = "NullBmpLeft:" + dbLeft.status;
                    logError(err);
                }
                if (rightBitmap == null || dbRight.status != BitmapLoader.STATUS_OK) {
                    String err = "NullBmpRight:" + dbRight.status;
                    logError(err);
                }
            }

            return null;
        }

        @Override
        protected final void onCancelled(Void nothing) {
            // Stopping the timer keeps a dialog from appearing after a cancel. Any dialog already
            // shown is dismissed here.
            timer.cancel();
            ActivityLocateIris activityLocateIris = activityRef.get();
            if (activityLocateIris != null)
                activityLocateIris.dismissProgressDialog();
        }
        @Override
        protected final void onPostExecute (Void nothing) {
            super.onPostExecute(nothing);
            timer.cancel();
            // Results are handed over only if the activity still exists. A cancelled task delivers
            // nothing.
            if (!isCancelled()) {
                ActivityLocateIris activityLocateIris = activityRef.get();
                if (activityLocateIris != null) {
                    activityLocateIris.dismissProgressDialog();
                    activityLocateIris.setRoiImages(leftBitmap, rightBitmap, leftRoi, rightRoi);
                }
                else
                    logError("activityRefNULL");
            }
        }

        void setOptions(String imageFile, int screenwidth, int screenheight, PointF eyePointLeft, PointF eyePointRight) {
            imagePath = imageFile;
            width = screenwidth;
            height = screenheight;
            leftEyePoint = eyePointLeft;
            rightEyePoint = eyePointRight;
            // The 501 ms interval is longer than the 500 ms run, so no ticks happen and only
            // onFinish matters. The dialog appears only when the load has not finished or been
            // cancelled within half a second.
            timer = new CountDownTimer(500, 501) {
                @Override
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    ActivityLocateIris activityLocateIris = activityRef.get();
                    // No dialog is opened for an activity that is already finishing.
                    if (activityLocateIris != null && !activityLocateIris.isFinishing()) {
                        // The dialog is held in a static field so that dismissProgressDialog on any
                        // instance can dismiss it. A new dialog is not stacked over one that is
                        // already showing.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = new ProgressDialog(activityLocateIris);
                            progressDialog.setTitle(activityLocateIris.getString(R.string.dialog_progress_title_openimage));
                            progressDialog.setMessage(activityLocateIris.getString(R.string.dialog_progress_msg_openimage));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // The dialog can be cancelled with back, but that only hides it; the
                            // load keeps running.
                            progressDialog.setCancelable(true);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                        }
                    }
                }
            };
        }

        /**
         * Errors from a cancelled task, or after the activity is gone, are dropped. Each one is
         * sent with the value 0 under the thread tag.
         */
        private void logError(final String errMsg) {
            if (!isCancelled()) {
                ActivityLocateIris activityLocateIris = activityRef.get();
                if (activityLocateIris != null)
                    NiceEyesApp.trackErrorValue(threadTag, errMsg, 0, activityLocateIris);
            }
        }

    }
}
