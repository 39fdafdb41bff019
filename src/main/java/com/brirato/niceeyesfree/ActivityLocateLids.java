/*
 * Receives an image path and a center and edge point for each eye through the launching intent,
 * crops a region around each eye in a background task, and shows the two crops in lid-marking
 * canvases. onResume starts LocateLidsTask unless one is already running. A timer in the task
 * shows a static progress dialog if decoding takes over half a second. onPostExecute hands the
 * bitmaps and crop rects to onLocateResult, which stores the rects for later. When done is
 * pressed, each canvas's four lid points are mapped back to the full image with those rects and
 * sent, with the eye points, to the card editor.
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;
import com.brirato.vyslib.BitmapUtils;
import com.brirato.vyslib.PointUtils;
import com.brirato.vyslib.TipDialogFragment;

import java.lang.ref.WeakReference;

public class ActivityLocateLids extends ActivityBase
{
    // LOGGING
    private final String tag = "ActivityLocateLids";
    /**
     * Supplies the tag under which this activity's errors are reported.
     */
    @Override
    protected final String getLogTagName() { return tag; }

    // Locals
    private String imagePath = null;
    /**
     * Points exactly as read from the intent. The task passes them through
     * ImageViewLocateEyes.scalePoint with the image size before cropping, while ButtonDoneOnClick
     * forwards the centers and edges unchanged.
     */
    private PointF leftEyeCenter = null, rightEyeCenter = null, leftEyeEdge = null, rightEyeEdge = null;
    /**
     * Crop rects in image pixels for each eye, set only by a successful onLocateResult. While
     * either is null, ButtonDoneOnClick refuses to build the result.
     */
    private Rect roiLeft, roiRight;

    // Declare our canvases for the lid points we'll add
    private ImageViewLocateLid canvasLeft = null, canvasRight = null;

    // Locate the lids async task
    private LocateLidsTask locateTask = null;

    // Tips dialog
    private DialogFragment helpDialog = null;

    @Override
    protected final int getLayoutResId() { return R.layout.activity_locate_lids; }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the flag is already in place when the base setup runs.
        showHelpMenu = true;
        super.onCreate(savedInstanceState);

        // Set the action bars and setup the navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar bottomToolBar = (Toolbar) findViewById(R.id.toolbar_bottom_lidloc);
        bottomToolBar.inflateMenu(R.menu.menu_activity_locatelids);

        // Get references to the photos for the left and right eye
        canvasLeft = (ImageViewLocateLid) findViewById(R.id.canvas_left);
        canvasRight = (ImageViewLocateLid)findViewById(R.id.canvas_right);
        // A missing canvas is only reported here; every later use checks the canvases for null
        // again.
        if(canvasLeft == null)
            { NiceEyesApp.trackError(logTag, "CanvasNullL", this); }
        if(canvasRight == null)
            { NiceEyesApp.trackError(logTag, "CanvasNullR", this); }

        // Get the data from the intent that was passed to us
        Intent intent = getIntent();
        imagePath = intent.getStringExtra("iin_imfile");
        leftEyeCenter = intent.getParcelableExtra("iin_leyepc");
        rightEyeCenter = intent.getParcelableExtra("iin_reyepc");
        leftEyeEdge = intent.getParcelableExtra("iin_leyepedge");
        rightEyeEdge = intent.getParcelableExtra("iin_reyepedge");
        // Missing extras are reported but the activity carries on, and the null values travel into
        // the task.
        if(imagePath == null || imagePath.equals(""))
            { NiceEyesApp.trackError(logTag, "IntentNullFile", this); }
        if(leftEyeCenter == null)
            { NiceEyesApp.trackError(logTag, "IntentNullEyeLC", this); }
        if(rightEyeCenter == null)
            { NiceEyesApp.trackError(logTag, "IntentNullEyeRC", this); }
        if(leftEyeEdge == null)
            { NiceEyesApp.trackError(logTag, "IntentNullEyeLE", this); }
        if(rightEyeEdge == null)
            { NiceEyesApp.trackError(logTag, "IntentNullEyeRE", this); }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Start a task to populate the UI bitmaps
        boolean startTask = true;
        // onPause nulls a running task and onLocateResult nulls a finished one, so in practice
        // every resume, including a return from the editor, builds a fresh task and reloads both
        // crops. AsyncTask instances can run only once, so a new one is created each time.
        if(locateTask != null)
        {
            if(locateTask.getStatus().equals(AsyncTask.Status.RUNNING))
                { startTask = false; }
        }
        if(startTask)
        {
            // The screen area sets how many pixels the decoder aims for.
            Point screenSize = AppUtils.getScreenSize(this);
            locateTask = new LocateLidsTask(this);
            locateTask.setData(imagePath, screenSize.x, screenSize.y, leftEyeCenter, rightEyeCenter, leftEyeEdge, rightEyeEdge);
            locateTask.execute();
        }
    }

    @Override
    protected void onPause()
    {
        // Stop the async task if it's running
        if(locateTask != null && locateTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            // Cancelling makes the framework call onCancelled instead of onPostExecute, which
            // stops the timer and closes the progress dialog. Nulling the field lets the next
            // onResume start over.
            locateTask.cancel(true);
            locateTask = null;
        }
        // The state-loss variant avoids the exception a plain dismiss can raise once the activity
        // state has been saved.
        if(helpDialog != null)
            { helpDialog.dismissAllowingStateLoss(); }

        // Dismiss the progress dialog
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Recycle the canvas images
        if(canvasLeft != null)
        {
            // The cast assumes the canvas holds a BitmapDrawable.
            BitmapDrawable imDraw = (BitmapDrawable)(canvasLeft.getDrawable());
            if(imDraw != null)
            {
                Bitmap b = imDraw.getBitmap();
                // The views are cleared before recycling so they never draw a recycled bitmap.
                canvasLeft.setImageDrawable(null);
                canvasLeft.setImageBitmap(null);
                if(b != null)
                    { b.recycle(); }
            }
        }
        if(canvasRight != null)
        {
            BitmapDrawable imDraw = (BitmapDrawable)(canvasRight.getDrawable());
            if(imDraw != null)
            {
                Bitmap b = imDraw.getBitmap();
                canvasRight.setImageDrawable(null);
                canvasRight.setImageBitmap(null);
                if(b != null)
                    { b.recycle(); }
            }
        }

        super.onDestroy();
    }

    /**
     * Builds a one-page tip dialog with a single image and its text. The reference is kept so
     * onPause can dismiss it, and it is also called automatically on the first successful load.
     */
    @Override
    public final void onHelpSelected()
    {         
        // Show the locate lids tips dialog
        helpDialog = 
        	TipDialogFragment.newInstance(
        		new int[] { R.drawable.help_lids }, new String[] { getString(R.string.help_lids) }, new int[] { 0 });

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(helpDialog, "fragment_lidloctips");
        ft.commitAllowingStateLoss();
    }

    //=====================================================================
    // UI
    public void ButtonDoneOnClick(MenuItem item)
    {
        // Needs both canvases and both crop rects from a finished load. The image size is read
        // again from the file so mapToImage can convert canvas points through the crop into full
        // image coordinates.
        if(canvasLeft != null && canvasRight != null)
        {
            if(roiLeft != null && roiRight != null)
            {
            	Point imSize = BitmapUtils.getImageSize(imagePath);
            	if(imSize != null && imSize.x > 0 && imSize.y > 0)
            	{
	                // Only the four lid points of each eye are mapped. Center and edge go out as
	                // received, and iin_sample is false for a user image.
	                EyePoints eyePoints = new EyePoints();
	                eyePoints.leftEye.center = leftEyeCenter;
	                eyePoints.leftEye.edge = leftEyeEdge;
	                eyePoints.leftEye.leftCorner = PointUtils.mapToImage(canvasLeft.leftPoint, roiLeft, imSize);
	                eyePoints.leftEye.rightCorner = PointUtils.mapToImage(canvasLeft.rightPoint, roiLeft, imSize);
	                eyePoints.leftEye.upperLid = PointUtils.mapToImage(canvasLeft.topPoint, roiLeft, imSize);
	                eyePoints.leftEye.lowerLid = PointUtils.mapToImage(canvasLeft.bottomPoint, roiLeft, imSize);
	                eyePoints.rightEye.center = rightEyeCenter;
	                eyePoints.rightEye.edge = rightEyeEdge;
	                eyePoints.rightEye.leftCorner = PointUtils.mapToImage(canvasRight.leftPoint, roiRight, imSize);
	                eyePoints.rightEye.rightCorner = PointUtils.mapToImage(canvasRight.rightPoint, roiRight, imSize);
	                eyePoints.rightEye.upperLid = PointUtils.mapToImage(canvasRight.topPoint, roiRight, imSize);
	                eyePoints.rightEye.lowerLid = PointUtils.mapToImage(canvasRight.bottomPoint, roiRight, imSize);
	
	                Intent intent = new Intent(this, ActivityEditorCards.class);
	                intent.putExtra("iin_imfile", imagePath);
	                intent.putExtra("iin_eyepts", eyePoints);
	                intent.putExtra("iin_sample", false);
	                startActivity(intent);
            	}
            	else
            		{ NiceEyesApp.trackError(logTag, "GetImSizeFail", this); }
            }
            else
                { NiceEyesApp.trackError(logTag, "OnDoneROINull", this); }
        }
        else
            { NiceEyesApp.trackError(logTag, "OnDoneCanvasNull", this); }
    }

    //=====================================================================
    // Populate the UI after the async task finishes

    public final void onLocateResult(
    	Bitmap leftBitmap, Bitmap rightBitmap, Rect left_roi, Rect right_roi)
    {
        // Every branch clears locateTask, whether the result is used or only reported.
        if(leftBitmap != null && rightBitmap != null)
        {
            if(left_roi != null && right_roi != null)
            {
                if(canvasLeft != null && canvasRight != null)
                {
                    // The rects are stored before the canvases load, so done works as soon as the
                    // images show.
                    roiLeft = left_roi;
                    roiRight = right_roi;
                    if(!canvasLeft.loadBitmap(leftBitmap))
                		{ NiceEyesApp.trackError(logTag, "setImageleftnull", this); }
                    if(!canvasRight.loadBitmap(rightBitmap))
                		{ NiceEyesApp.trackError(logTag, "setImagerightnull", this); }
                    locateTask = null;

                    // Check for first time
                    SharedPreferences prefs = getSharedPreferences(NiceEyesApp.getPrefsName(), MODE_PRIVATE);
                    // An absent key counts as a first run. The flag is written before the dialog
                    // opens, so the tips appear automatically only once.
                    if(prefs.getBoolean("bLocLidsFirstTime", true) == true)
                    {
                        // Update the prefs and show the tips dialog
                        prefs.edit().putBoolean("bLocLidsFirstTime", false).apply();
                        onHelpSelected();
                    }
                }
                else
                {
                    NiceEyesApp.trackError(logTag, "ImageCanvasNull", this);
                    locateTask = null;
                }
            }
            else
            {
                NiceEyesApp.trackError(logTag, "ROINull", this);
                locateTask = null;
            }
        }
        else
        {
            NiceEyesApp.trackError(logTag, "BitmapNull", this);
            locateTask = null;
        }
    }

    //=====================================================================
    // Progress dialog shown while the eye regions load

    static ProgressDialog progressDialog = null;

    private void dismissProgressDialog()
    {
        // Dismissing a dialog whose window is already detached can throw. Such errors are only
        // reported, and the reference is still dropped.
        try
        {
            // Dismiss the progress dialog
            if(progressDialog != null && progressDialog.isShowing())
                { progressDialog.dismiss(); }
        }
        catch (IllegalArgumentException ex)
            { NiceEyesApp.trackError(logTag, "DismissProgressDialog", this); }
        catch (Exception ex)
            { NiceEyesApp.trackError(logTag, "DismissProgressDialog2", this); }
        finally
            { progressDialog = null; }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Static nested task that loads the cropped eye regions in the background.
    // It only holds the activity through a weak reference.

    final static class LocateLidsTask extends AsyncTask
    {
        /**
         * Tag under which the task reports its errors, separate from the activity's own tag.
         */
        private final String threadTag = "ActivityLocateLids_Thread";
        /**
         * Only the activity is held weakly. Each callback fetches it anew and skips its work if it
         * has been collected.
         */
        WeakReference<ActivityLocateLids> activityRef = null;
        CountDownTimer timer;
        String imagePath;
        int screenWidth;
        int screenHeight;
        PointF leftEyeCenter, rightEyeCenter, leftEyeEdge, rightEyeEdge;
        /**
         * Written on the background thread and read in onPostExecute on the UI thread. They stay
         * null if the image size check fails.
         */
        private Bitmap leftBitmap = null, rightBitmap = null;
        Rect left_crop, right_crop;

        /**
         * The activity is the only thing the constructor captures; everything else comes from
         * setData.
         */
        public LocateLidsTask(ActivityLocateLids activity)
        {
            // Need to use a WeakReference to ensure we don't leak the Activity context.
            activityRef = new WeakReference<ActivityLocateLids>(activity);
        }

        /**
         * Must be called before execute, because onPreExecute, onCancelled and onPostExecute all
         * use the timer created here.
         */
        public final void setData(
            String imagePath,
            int screenWidth, int screenHeight,
            PointF leftEyeCenter, PointF rightEyeCenter, PointF leftEyeEdge, PointF rightEyeEdge)
        {
            // Pass in the data
            this.imagePath = imagePath;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.leftEyeCenter = leftEyeCenter;
            this.rightEyeCenter = rightEyeCenter;
            this.leftEyeEdge = leftEyeEdge;
            this.rightEyeEdge = rightEyeEdge;

            // Shows the progress dialog if loading takes longer than half a second
            this.timer = new CountDownTimer(500, 501)
            {
                @Override
                public final void onTick(long millisUntilFinished)
                    {  }

                @Override
                public final void onFinish()
                {
                    // The timer fires on the UI thread, so the activity can be touched directly if
                    // it still exists and is not finishing.
                    ActivityLocateLids activity = activityRef.get();
                    // Timer is finished, launch the progress dialog
                    if(activity != null && !activity.isFinishing())
                    {
                        // Processing might already be over and the progress dialog closed
                        if(progressDialog == null || !progressDialog.isShowing())
                        {
                            // Create the 'open image' progress dialog and show it
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setTitle(activity.getString(R.string.dialog_progress_title_openimage));
                            progressDialog.setMessage(activity.getString(R.string.dialog_progress_msg_openimage));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // Cancelling the dialog only closes it. No cancel listener is set, so
                            // the task keeps running.
                            progressDialog.setCancelable(true);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                        }
                    }
                }
            };
        }

        /**
         * Reports nothing once the task is cancelled or the activity has been collected. The
         * numeric value is always 0.
         */
        private void logError(String msg)
        {
            if(!isCancelled())
            {
                ActivityLocateLids activity = activityRef.get();
                if(activity != null)
                    NiceEyesApp.trackErrorValue(threadTag, msg, 0, activity);
            }
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            // RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
            if(!isCancelled())
            {
                //-----------------------------------------------------------------------------
                // Load the bitmaps using settings
                Bitmap.Config config = Bitmap.Config.RGB_565;
                //-----------------------------------------------------------------------------

                if(!isCancelled())
                {
                    if(!isCancelled())
                    {
                        // For a 1080x1920 screen the target is 2,073,600 pixels and stays under
                        // the cap. A 1440x2560 screen gives 3,686,400 pixels and is cut to
                        // 2,250,000.
                        int target_pixels = screenWidth * screenHeight;
                        // The decode target follows the screen area but is capped, so very large
                        // screens do not ask decodeFile for more pixels than this.
                        if(target_pixels > 2250000)
                            target_pixels = 2250000;
                        // Passed to the decoder as its byte budget for both crops.
                        int cache_maxBytes = CacheSize.getMaxCacheSize();

                        // Get the actual image size
                        Point im_size = BitmapUtils.getImageSize(imagePath);
                        // Returning here leaves the bitmaps and crops null, so onLocateResult
                        // reports BitmapNull.
                        if(im_size == null || im_size.x <= 0 || im_size.y <= 0)
                        	{ logError("BadImageSize"); return null; }
                        int im_width = im_size.x;
                        int im_height = im_size.y;

                        // The crop is built around these scaled points, so the rects are in image
                        // pixels.
                        PointF leyec = ImageViewLocateEyes.scalePoint(leftEyeCenter, im_width, im_height);
                        PointF reyec = ImageViewLocateEyes.scalePoint(rightEyeCenter, im_width, im_height);
                        PointF leye_edge = ImageViewLocateEyes.scalePoint(leftEyeEdge, im_width, im_height);
                        PointF reye_edge = ImageViewLocateEyes.scalePoint(rightEyeEdge, im_width, im_height);

                        // Crop box around each eye, 8 times the mean eye radius (center to edge) wide
                        float ldx = leyec.x - leye_edge.x;
                        float ldy = leyec.y - leye_edge.y;
                        float rdx = reyec.x - reye_edge.x;
                        float rdy = reyec.y - reye_edge.y;
                        float w = (float) Math.sqrt(ldy * ldy + ldx * ldx);
                        w += (float) Math.sqrt(rdy * rdy + rdx * rdx); w /= 2f;
                        w *= 8f;
                        float h = w * 0.666f;
                        // The cast applies before the division, so the half sizes are truncated
                        // whole pixels.
                        int halfW = (int)w / 2;
                        int halfH = (int)h / 2;

                        // LEFT: Copy the crop region to our own crop rect.
                        left_crop = new Rect();
                        // With a center at (500, 400) and the example sizes, the rect is 320, 281,
                        // 680, 519.
                        left_crop.left = (int)leyec.x - halfW;
                        left_crop.right = (int)leyec.x + halfW;
                        left_crop.top = (int)leyec.y - halfH;
                        left_crop.bottom = (int)leyec.y + halfH;
                        // Clamping at the image edges makes the crop lopsided, so an eye near a
                        // border is no longer centered in it.
                        if(left_crop.left < 0) { left_crop.left = 0; }
                        if(left_crop.top < 0) { left_crop.top = 0; }
                        // right and bottom are exclusive, so they are clamped to the image size.
                        if(left_crop.right > im_width)
                            { left_crop.right = im_width; }
                        if(left_crop.bottom > im_height)
                            { left_crop.bottom = im_height; }

                        // RIGHT: Copy to our own crop rect.
                        right_crop = new Rect();
                        // Built in the same way as the left crop, from the same halfW and halfH,
                        // so both crops share one size before clamping.
                        right_crop.left = (int)reyec.x - halfW;
                        right_crop.right = (int)reyec.x + halfW;
                        right_crop.top = (int)reyec.y - halfH;
                        right_crop.bottom = (int)reyec.y + halfH;
                        if(right_crop.left < 0) { right_crop.left = 0; }
                        if(right_crop.top < 0) { right_crop.top = 0; }
                        if(right_crop.right > im_width)
                            { right_crop.right = im_width; }
                        if(right_crop.bottom > im_height)
                            { right_crop.bottom = im_height; }

                        // Load the eye regions
                        BitmapResult RresBitmap = BitmapLoader.decodeFile(imagePath, right_crop, target_pixels, cache_maxBytes, false, config);
            			BitmapResult LresBitmap = BitmapLoader.decodeFile(imagePath, left_crop, target_pixels, cache_maxBytes, false, config);

                        // A non-OK status is only logged. Any returned bitmap is still handed on,
                        // and onLocateResult checks only for null.
                        leftBitmap = LresBitmap.bitmap;	
                        rightBitmap = RresBitmap.bitmap;
                        if(leftBitmap == null || LresBitmap.status != BitmapLoader.STATUS_OK)
                            { logError("NullBmpLeft:" + LresBitmap.status); }
                        if(rightBitmap == null || RresBitmap.status != BitmapLoader.STATUS_OK)
                            { logError("NullBmpRight:" + RresBitmap.status); }
                    }
                }
            }
            // The results travel through fields rather than through the return value.
            return null;
        }

        @Override
        protected final void onCancelled(Object result)
        {
            // Stopping the timer keeps the dialog from opening after the task was cancelled.
            timer.cancel();
            // The activity may already be gone when cancellation finishes, in which case there is
            // no dialog to dismiss through it.
            ActivityLocateLids activity = activityRef.get();
            if(activity != null)
            {
	            // Dismiss the progress dialog
	            activity.dismissProgressDialog();
            }
        }

        /**
         * The timer starts on the UI thread just before the background work begins.
         */
        @Override
        protected final void onPreExecute()
        {
            // Start the timer for progress dialog
            timer.start();
            super.onPreExecute();
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // The timer is stopped first, so a slow-starting dialog cannot open after the results
            // have arrived.
            timer.cancel();
            if(!isCancelled())
            {
	            // If the activity has been collected, the results are dropped.
	            ActivityLocateLids activity = activityRef.get();
	            if(activity != null)
	            {
	                // The progress dialog is closed before the results are handed over, so the
	                // first-run tips never open while it is still showing.
	                activity.dismissProgressDialog();		// Dismiss the progress dialog
	            	activity.onLocateResult(leftBitmap, rightBitmap, left_crop, right_crop);
	            }
	            else
	            	{ logError("activityRefNULL"); }
            }
        }
    } // task
} // ActivityLocateLids
