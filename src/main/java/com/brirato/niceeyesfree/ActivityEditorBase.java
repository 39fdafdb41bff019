/*
 * Loads a photo named by the launching intent and runs native editing on it in a background
 * AsyncTask, showing the result in a zoomable ImageView. onCreate reads the intent extras and the
 * stored settings into eyeParams, and onResume calls startProcessing, which hands the activity's
 * bitmaps and parameters to a new EditorTask. The task reuses or loads the source, output, eye and
 * cheek bitmaps, calls nproc, and returns every bitmap to the UI thread through setResultBitmaps.
 * onPause cancels a running task, onStop writes the settings back, and onDestroy queues the
 * recycling of the bitmaps. Save and share write the output bitmap as a JPEG, and holding the
 * floating button shows the unedited photo.
 */
package com.brirato.niceeyesfree;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;
import com.brirato.vyslib.StorageUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public abstract class ActivityEditorBase extends ActivityBase{

    /**
     * Pinch zoom for editorImage. Its display matrix is read and restored by showKeepingZoom, so
     * the user's zoom survives every image swap.
     */
    PhotoViewAttacher zoomer;
    /**
     * Comes from the "iin_imfile" extra and is copied into each task. A task only reads it when no
     * source bitmap is held yet.
     */
    private String imagePath;
    private ImageView editorImage;
    /**
     * The decoded source photo and the processed result. Between runs the activity holds them;
     * each task receives the same references and hands back the ones it ends with.
     */
    private Bitmap humanBitmap = null;
    private Bitmap outBitmap = null;
    /**
     * These are cached across runs, because a task only loads one of them while it is null. Code
     * that changes the eye or cheek choice must set the matching field to null before the next
     * run, or the old image is used again.
     */
    protected Bitmap leftEyeBitmap = null;
    protected Bitmap rightEyeBitmap = null;
    protected Bitmap leftCheekBitmap = null;
    protected Bitmap rightCheekBitmap = null;
    /**
     * These defaults allow 1024*1024 pixels and 4 bytes each, so maxBytes is 4,194,304. onCreate
     * replaces both values.
     */
    private int maxPixels = 1024 * 1024;
    private int maxBytes = maxPixels * 4;

    /**
     * This field is static, so one dialog is shared by all instances. The timer in startProcessing
     * creates it, and dismissProgress dismisses it and clears it.
     */
    static ProgressDialog progressDialog = null;

    /**
     * Called on the worker thread. A nonzero return is logged with its code, and fill receives
     * runEditing's fillMode.
     */
    private static native int nproc(Bitmap inbmp, Bitmap outbmp, Bitmap lebmp, Bitmap rebmp, Bitmap lwbmp, Bitmap rwbmp, float[] points, float[] params, int fill);
    /**
     * Run once on each newly loaded cheek bitmap, in place. A nonzero return is logged as an error
     * code.
     */
    private static native int nblur(Bitmap inbmp);

    static {
        // Runs when the class is initialised, so the library is loaded before nproc or nblur can
        // be called.
        System.loadLibrary("niceeyes");
    }

    // parameters learned from activity that launched this one
    private EyePoints eyePoints;
    /**
     * Filled from preferences in onCreate and written back in onStop. Tasks get this same object,
     * not a copy, so changes made between runs reach the next run.
     */
    protected EyeParameters eyeParams; //parameters passed to c++ code.

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        adsEnabled = true;
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editorImage = ((ImageView)findViewById(R.id.editor_image));
        // The scale type is only changed when the attacher does not already report FIT_CENTER.
        zoomer = new PhotoViewAttacher(editorImage);
        ImageView.ScaleType imageScaleType =ImageView.ScaleType.FIT_CENTER;
        if (imageScaleType != zoomer.getScaleType()) {
            zoomer.setScaleType(imageScaleType);
        }

        // get parameters passed from calling activity.
        final Intent i = getIntent();
        // A missing extra is only tracked as an error; onCreate carries on with the null value.
        eyePoints = i.getParcelableExtra("iin_eyepts");
        imagePath = i.getStringExtra("iin_imfile");

        if(imagePath==null){
            NiceEyesApp.trackError(logTag, "IntentFileNull", this);
        }

        if(eyePoints==null) {
            NiceEyesApp.trackError(logTag, "IntentPtsNull", this);
        }

        recycleBitmaps();
        try{
            // 2,250,000 pixels is, for example, 1500 x 1500. If getMaxCacheSize throws, maxPixels
            // has already changed but maxBytes keeps its field default of 4,194,304.
            maxPixels = 2250000;
            maxBytes = CacheSize.getMaxCacheSize();
        }catch(Exception ex){
            NiceEyesApp.trackError(logTag, "BMPLimitException", this);
        }


        eyeParams = new EyeParameters();
        final SharedPreferences settings = getSharedPreferences(NiceEyesApp.getVersionedPrefsName(this), MODE_PRIVATE);
        if(eyeParams==null) eyeParams = new EyeParameters();
        // Each index pair is [0] a category and [1] an entry within it, which is how runEditing
        // looks them up in EyeDatabase. When nothing is stored, both eyes default to category 1,
        // entry 8.
        eyeParams.colorEditMode = settings.getInt("ColorEditMode", 0);
        eyeParams.leftEyeIndex[0] = settings.getInt("ColorLESet", 1);
        eyeParams.leftEyeIndex[1] = settings.getInt("ColorLEID", 8);
        eyeParams.rightEyeIndex[0] = settings.getInt("ColorRESet", 1);
        eyeParams.rightEyeIndex[1] = settings.getInt("ColorREID", 8);
        eyeParams.eyeScale = settings.getFloat("ColorEyeWarp", 1.0f);
        eyeParams.eyeBlend = settings.getFloat("ColorEyeBlend", 0.5f);

        eyeParams.backgroundMode = settings.getInt("BGFX", 0);
        eyeParams.backgroundBrightness = settings.getFloat("BGBright", 0.0f);
        eyeParams.backgroundContrast = settings.getFloat("BGContrast", 1.0f);

        // The stored value is read and then overridden below. Since onStop saves useBlend,
        // "TatEnabled" is written back as false unless something turns blending on during the
        // session.
        eyeParams.useBlend = settings.getBoolean("TatEnabled", false);
        eyeParams.blendMode = settings.getInt("TatBlendMode", 1);
        eyeParams.cheekBlend = settings.getFloat("TatBlend", 0.5f);
        eyeParams.cheekSize = settings.getFloat("TatSize", 1.0f);
        eyeParams.leftCheekImage = settings.getString("lcheekim", "");
        eyeParams.rightCheekImage = settings.getString("rcheekim", "");

        // blending always starts disabled, whatever was stored.
        eyeParams.useBlend = false;

        final FloatingActionButton fb = (FloatingActionButton)findViewById(R.id.buttonFloating);
        // Pressing the button shows the source photo and releasing it shows the result again.
        // Returning true consumes every event, so the button never reports a click.
        fb.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(humanBitmap!=null && editorImage!=null) {
                            showKeepingZoom(humanBitmap);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if(outBitmap!=null && editorImage!=null) {
                            showKeepingZoom(outBitmap);
                        }
                        break;
                }
                return true;
            }
        });

        // These are set last in onCreate. onResume, which follows onCreate, only starts processing
        // once initialized is true.
        editorTask = null;
        initialized = true;

        // Get tracker.
        ((NiceEyesApp) getApplication()).getTracker(NiceEyesApp.TrackerId.APP_TRACKER);
    }

    @Override
    protected void onResume(){
        // This runs after onCreate and on every return to the foreground. Each call starts a fresh
        // run unless one is still running.
        super.onResume();
        if (initialized) {
            startProcessing();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The spinner is closed before the activity leaves the screen. The static dialog field is
        // nulled either way.
        dismissProgress();
        // Cancelling here makes onCancelled run instead of onPostExecute. onResume starts a fresh
        // task through startProcessing.
        if (editorTask != null && editorTask.getStatus().equals(AsyncTask.Status.RUNNING)) editorTask.cancel(true);
        // The reference is dropped even when the task had already finished. The next
        // startProcessing then creates a new task without checking any status.
        editorTask = null;
    }

    @Override
    protected void onStop(){
        // Keys and fields must pair exactly as they are read in onCreate, under the same versioned
        // preferences name; for example "TatSize" holds cheekSize and "TatBlend" holds cheekBlend.
        // apply() writes asynchronously.
        final SharedPreferences.Editor editor = getSharedPreferences(NiceEyesApp.getVersionedPrefsName(this), MODE_PRIVATE).edit();

        // When eyeParams is null, apply() still runs, but it writes nothing.
        if(eyeParams!=null){
            editor.putInt("ColorEditMode", eyeParams.colorEditMode);
            editor.putInt("ColorLESet", eyeParams.leftEyeIndex[0]);
            editor.putInt("ColorLEID", eyeParams.leftEyeIndex[1]);
            editor.putInt("ColorRESet", eyeParams.rightEyeIndex[0]);
            editor.putInt("ColorREID", eyeParams.rightEyeIndex[1]);
            editor.putFloat("ColorEyeWarp", eyeParams.eyeScale);
            editor.putFloat("ColorEyeBlend", eyeParams.eyeBlend);

            editor.putInt("BGFX", eyeParams.backgroundMode);
            editor.putFloat("BGBright", eyeParams.backgroundBrightness);
            editor.putFloat("BGContrast", eyeParams.backgroundContrast);

            editor.putBoolean("TatEnabled", eyeParams.useBlend);
            editor.putInt("TatBlendMode", eyeParams.blendMode);
            editor.putFloat("TatBlend", eyeParams.cheekBlend);
            editor.putFloat("TatSize", eyeParams.cheekSize);
            editor.putString("lcheekim", eyeParams.leftCheekImage);
            editor.putString("rcheekim", eyeParams.rightCheekImage);
        }
        editor.apply();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // A run cancelled in onPause may still be inside nproc with these bitmaps. AsyncTask runs
        // one task at a time, so the recycling is queued behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                recycleBitmaps();
            }
        });
        // Detaches the zoom handling from editorImage. It must not be used after this point.
        zoomer.cleanup();

        editorTask = null;
        super.onDestroy();
    }

    /**
     * Confirms before saving. The tracked event value looks like "1:8;1:8", the left eye's
     * category and entry followed by the right eye's.
     */
    public void ButtonSaveOnClick(final View v){
        NiceEyesApp.trackEvent(logTag, "SaveOrShare", "Save", this);
        NiceEyesApp.trackEvent(logTag, "Save_EyeColor", eyeParams.leftEyeIndex[0] + ":" + eyeParams.leftEyeIndex[1] + ";" + eyeParams.rightEyeIndex[0] + ":" + eyeParams.rightEyeIndex[1], this);

        // On null, createSaveFile has already shown a toast, so no dialog opens.
        final File f = createSaveFile();
        if (f != null) {
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            if(saveBitmapToFile(f)) { // returns when save is done.
                                AppUtils.showSnackbar(findViewById(R.id.root), ActivityEditorBase.this.getString(R.string.msg_photosaved), true);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            // The dialog shows the full path of the file about to be written.
            final String confirmMessage = getString(R.string.dialog_save_msg)+f.getAbsolutePath();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_save_title);
            builder.setMessage(confirmMessage);
            builder.setPositiveButton(R.string.dialog_btn_save, dialogClickListener);
            builder.setNegativeButton(R.string.dialog_btn_savecancel, dialogClickListener);
            builder.create().show();
        }
    }

    public void ButtonShareOnClick(final View v){
        NiceEyesApp.trackEvent(logTag, "SaveOrShare", "Share", this);
        NiceEyesApp.trackEvent(logTag, "Share_EyeColor", eyeParams.leftEyeIndex[0] + ":" + eyeParams.leftEyeIndex[1] + ";" + eyeParams.rightEyeIndex[0] + ":" + eyeParams.rightEyeIndex[1], this);

        // Unlike save, share writes the file straight away with no confirmation, then offers it
        // through a chooser.
        final File f = createSaveFile();

        if (f != null) {
            final boolean saveOK = saveBitmapToFile(f);
            if(saveOK) {
                final Intent i = shareIntent(this, f);
                // When no app can take the intent, a snackbar is shown and startActivity is not
                // called.
                if(AppUtils.isIntentResolvable(i, this)) {
                    try {
                        startActivity(Intent.createChooser(i, getString(R.string.dialog_shareintent_title)));
                    } catch (final ActivityNotFoundException anfe) {
                        NiceEyesApp.trackError(logTag, "ShareException", this);
                        AppUtils.showToast(getString(R.string.error_shareexception), Toast.LENGTH_LONG, this);
                    }
                }else{
                    AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.error_share_nointent), true);
                }
            }
        }
    }

    /**
     * The intent that sends a saved JPEG on. The app's FileProvider hands the picture on with read
     * permission, as a file:// Uri may not leave the app. ActivityEditor's share uses it too.
     */
    static Intent shareIntent(final Context context, final File f){
        // The authority must match the one declared for the app's FileProvider, and the file must
        // lie under a path that provider exposes, or getUriForFile throws
        // IllegalArgumentException.
        final Uri uri = FileProvider.getUriForFile(context, "com.brirato.niceeyesfree.provider", f);
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/jpeg");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag, the receiving app could not open the content Uri.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    /**
     * Back or a tap outside the editors' option dialogs answers as their Cancel button does, which
     * restores the starting choice.
     */
    static void cancelAsNegative(final android.support.v7.app.AlertDialog.Builder builder, final DialogInterface.OnClickListener listener){
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The listener receives BUTTON_NEGATIVE with the dialog that was cancelled, so one
                // negative branch serves both Cancel and back or an outside tap.
                listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
    }

    private File createSaveFile() {
        // Asks for a new .jpg file in the app's folder under the shared Pictures directory. A null
        // result is tracked and shown as a toast, and every caller checks for null.
        File r = StorageUtils.createMediaFile(this, getString(R.string.app_name), Environment.DIRECTORY_PICTURES, "jpg");
        if(r==null) {
            NiceEyesApp.trackError(logTag, "OnSave_PicSaveFileIsNull", this);
            AppUtils.showToast(getString(R.string.error_savefailed_sd), Toast.LENGTH_LONG, this);
        }
        return r;
    }

    /**
     * Returns true only when outBitmap existed and compressing and closing the stream threw
     * nothing. A null file gets one more creation attempt before giving up.
     */
    private boolean saveBitmapToFile(File f) {
        boolean result = false;

        if(f==null){
            NiceEyesApp.trackError(logTag, "SaveFileNull2", this);
            f = createSaveFile();
        }
        if(f==null){
            NiceEyesApp.trackError(logTag, "SaveFileStillNull", this);
            return false;
        }
        try {
            // Reads the field at the moment of the call. While a run is still going, this is the
            // previous result, or null before the first run finishes.
            final Bitmap bmp = outBitmap;

            if (bmp != null) {
                final FileOutputStream fos = new FileOutputStream(f);
                // Saved as JPEG at quality 90; JPEG keeps no alpha channel.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
                result = true;
            } else{
                NiceEyesApp.trackError(logTag, "OnSave_BmpSaveIsNull", this);
            }

        } catch (Exception e) {
            NiceEyesApp.trackError(logTag, "OnSave_Exception1", this);
            AppUtils.showToast(getString(R.string.error_savefailed_ex)+f.toString(), Toast.LENGTH_LONG, this);
        }
        if(result){
            final Uri uriFile = Uri.fromFile(f);
            // Tells the media scanner about the new file, so galleries can list it without a
            // rescan.
            final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriFile);
            sendBroadcast(mediaScanIntent);
        }
        return result;
    }

    /**
     * Static, with only a weak reference to the activity, so an activity that has finished can be
     * collected while a run is still going. startProcessing must set every field, including timer,
     * before execute().
     */
    private static final class EditorTask extends AsyncTask<Void, Void, Void> {
        WeakReference<ActivityEditorBase> activityRef;
        private final String tag = "ActivityEditorThread";
        String imagePath;
        int maxPixels, maxBytes;
        Bitmap humanBitmap, outBitmap;
        Bitmap leftEyeBitmap;
        Bitmap rightEyeBitmap;
        Bitmap leftCheekBitmap;
        Bitmap rightCheekBitmap;
        EyePoints eyePoints;
        EyeParameters eyeParams;

        public EditorTask(ActivityEditorBase activity) {
            activityRef = new WeakReference<ActivityEditorBase>(activity);
        }

        /**
         * Runs on a worker thread, so nothing in runEditing may touch views.
         */
        @Override protected final Void doInBackground(final Void... params){
            return runEditing();
        }
        /**
         * Runs on the UI thread. Cancelling the timer here means a run that finishes within 500 ms
         * never shows the spinner. Even a run that bailed out hands back its bitmaps, null ones
         * included, and setResultBitmaps tracks those again.
         */
        @Override protected final void onPostExecute(final Void result){
            super.onPostExecute(result);
            timer.cancel();
            if(!isCancelled()) {
                ActivityEditorBase activity = activityRef.get();

                if(activity!=null) {
                    activity.dismissProgress();
                    if (humanBitmap == null) logErrorWithCode("PostExecNullBMPH", 0);
                    if (outBitmap == null) logErrorWithCode("PostExecNullBMPOut", 0);

                    activity.setResultBitmaps(humanBitmap,outBitmap, leftEyeBitmap, rightEyeBitmap, leftCheekBitmap, rightCheekBitmap);
                }
            }
        }

        /**
         * Starts the half-second timer on the UI thread, so timer must be assigned before
         * execute() is called.
         */
        @Override protected final void onPreExecute(){
            super.onPreExecute();
            timer.start();
        }
        /**
         * A cancelled run stops the timer and closes the spinner. None of its bitmaps reach the
         * activity, which keeps the references it had before the run.
         */
        @Override protected final void onCancelled(final Void result){ timer.cancel(); ActivityEditorBase activity = activityRef.get(); if(activity!=null){activity.dismissProgress();}}
        // Display a "please wait" message for long-running operations
        CountDownTimer timer;
        private final void logError(final String errMsg){
            logErrorWithCode(errMsg, 0);
        }
        /**
         * Nothing is tracked once the task is cancelled or the activity has been collected,
         * because tracking needs it as the Context.
         */
        private void logErrorWithCode(final String errMsg, final Integer code){
            if(!isCancelled()) {
                Context context = null;
                ActivityEditorBase activity = activityRef.get();
                if(activity!=null) {
                    context = activity;
                }
                if(context!=null) {
                    NiceEyesApp.trackErrorValue(tag, errMsg, code, context);
                }
            }
        }
        /**
         * A zero code means success and is dropped. Others are tracked under "NativeCall" as, for
         * example, "nproc:3".
         */
        private void logNativeError(final String errMsg, final int code){
            if(!isCancelled()) {
                if(code!=0) {
                    Context context = null;
                    ActivityEditorBase activity = activityRef.get();
                    if(activity!=null) {
                        context = activity;
                    }
                    if (context != null) {
                        NiceEyesApp.trackError("NativeCall", errMsg+":"+code, context);
                    }
                }
            }
        }

        /**
         * Each stage first checks isCancelled, so a cancel from onPause skips any work that has
         * not yet started. The stages are: load the source if needed, size the output, render the
         * eye bitmaps, load the cheek bitmaps, then call nproc.
         */
        private Void runEditing(){
            // 1 when the source image was loaded in this run
            int fillMode = 0;
            if(!isCancelled()) {
                // The source is decoded only once and reused by later runs. The decoder is limited
                // by maxPixels and maxBytes and uses RGB_565, which takes 2 bytes per pixel.
                if (humanBitmap == null) {
                    fillMode = 1;
                    int loadStatus;
                    final BitmapResult r = BitmapLoader.decodeFile(
                            imagePath,
                            null,
                            maxPixels,
                            maxBytes,
                            false,
                            Bitmap.Config.RGB_565);
                    loadStatus = r.status;
                    humanBitmap = r.bitmap;
                    if (loadStatus == BitmapLoader.STATUS_OK && humanBitmap != null) {
                    } else {
                        // On failure the run ends here. The task still hands back whatever
                        // humanBitmap now holds, which may be null.
                        logError("NullHumanBMP:" + loadStatus);
                        // bail out
                        return null;
                    }
                }
                final int w = humanBitmap.getWidth(), h = humanBitmap.getHeight();

                if (!isCancelled()) {
                    // An output of the right size is reused as is. A 2000 x 1500 source with a
                    // held 1000 x 750 output gets the old one recycled and a new 2000 x 1500
                    // RGB_565 bitmap.
                    if (outBitmap != null) {
                        if (outBitmap.getWidth() != w || outBitmap.getHeight() != h) {
                            outBitmap.recycle();
                            outBitmap = null;
                        }
                    }
                    if (outBitmap == null) {
                        outBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    }
                    if (outBitmap == null) {
                        if (humanBitmap == null) {
                            logError("NullBmpOut");
                        } else {
                            logError("NullBmpOut:" + w + "," + h);
                        }
                    } else {
                        if (!isCancelled()) {
                            // Built again on every run. Only settings whose action is COPY need a
                            // rendered 300 x 300 eye bitmap; other actions leave the field as it
                            // was.
                            EyeDatabase eyeDatabase = new EyeDatabase();
                            EyeDatabase.EyeSetting leftEyeSetting = eyeDatabase.categories.get(eyeParams.leftEyeIndex[0]).get(eyeParams.leftEyeIndex[1]);
                            EyeDatabase.EyeSetting rightEyeSetting = eyeDatabase.categories.get(eyeParams.rightEyeIndex[0]).get(eyeParams.rightEyeIndex[1]);
                            if (leftEyeBitmap == null && leftEyeSetting.action == EyeDatabase.Action.COPY) {
                                try {
                                    ActivityEditorBase activity = activityRef.get();
                                    if(activity!=null){
                                        final BitmapResult lr = eyeDatabase.renderEye(activity, eyeParams.leftEyeIndex[0], eyeParams.leftEyeIndex[1], 300, 300, 0);
                                        if(lr.status!=BitmapLoader.STATUS_OK){
                                            logError("ErrBmpLEye:" + lr.status);
                                        }
                                        if(lr.bitmap==null){
                                            logError("ErrBmpLEye:NULL");
                                        }
                                        // The bitmap is kept even when the status was not OK; only
                                        // a null result leaves the field null.
                                        leftEyeBitmap = lr.bitmap;
                                    }else{
                                        logError("NullContextLEye");
                                    }
                                } catch (Exception e) {
                                    logError("BMPEyeLOpenEx");
                                    leftEyeBitmap = null;
                                }
                            }
                            if (!isCancelled()) {
                                if (rightEyeBitmap == null && rightEyeSetting.action == EyeDatabase.Action.COPY) {
                                    try {
                                        ActivityEditorBase activity = activityRef.get();
                                        if(activity!=null){
                                            final BitmapResult rr = eyeDatabase.renderEye(activity, eyeParams.rightEyeIndex[0], eyeParams.rightEyeIndex[1], 300, 300, 0);
                                            if(rr.status!=BitmapLoader.STATUS_OK){
                                                logError("ErrBmpREye:"+rr.status);
                                            }
                                            if(rr.bitmap==null){
                                                logError("ErrBmpREye:NULL");
                                            }
                                            rightEyeBitmap = rr.bitmap;
                                        }else{
                                            logError("NullContextREye");
                                        }
                                    } catch (Exception e) {
                                        logError("BMPEyeROpenEx");
                                        rightEyeBitmap = null;
                                    }
                                }

                                // load the cheek images
                                if (eyeParams.useBlend) {
                                    final String leftImFile = eyeParams.leftCheekImage;
                                    final String rightImFile = eyeParams.rightCheekImage;
                                    final ActivityEditorBase activity = activityRef.get(); // could be null
                                    int nblurResult;
                                    if (leftCheekBitmap == null && leftImFile != null && !leftImFile.isEmpty()) {
                                        leftCheekBitmap = BitmapLoader.loadAsset(activity, leftImFile, 300, 300, Bitmap.Config.ARGB_8888);
                                        if (leftCheekBitmap != null) {
                                            nblurResult = nblur(leftCheekBitmap);
                                            if (nblurResult != 0) {
                                                logNativeError("nblur", nblurResult);
                                            }
                                        }else{
                                            logError("BmpLCNull");
                                        }
                                    }

                                    if (rightCheekBitmap == null && rightImFile != null && !rightImFile.isEmpty()) {
                                        rightCheekBitmap = BitmapLoader.loadAsset(activity, rightImFile, 300, 300, Bitmap.Config.ARGB_8888);
                                        if (rightCheekBitmap != null) {
                                            nblurResult = nblur(rightCheekBitmap);
                                            if (nblurResult != 0) {
                                                logNativeError("nblur", nblurResult);
                                            }
                                        }else{
                                            logError("BmpRCNull");
                                        }
                                    }
                                }

                                if(!isCancelled()) {
                                    // The array holds 24 floats: two eyes, six points each (in
                                    // EyePoints' order), x then y. The native side reads them by position, so the
                                    // order left then right, each in EyePoints' order, must stay. Points are scaled
                                    // by the image size; for example x = 0.4 on a 2000 px wide
                                    // image becomes 800.
                                    final float ptsAr[] = new float[24];
                                    int pindex = 0;
                                    ptsAr[pindex++] = eyePoints.leftEye.center.x * w;
                                    ptsAr[pindex++] = eyePoints.leftEye.center.y * h;
                                    ptsAr[pindex++] = eyePoints.leftEye.edge.x * w;
                                    ptsAr[pindex++] = eyePoints.leftEye.edge.y * h;
                                    ptsAr[pindex++] = eyePoints.leftEye.leftCorner.x * w;
                                    ptsAr[pindex++] = eyePoints.leftEye.leftCorner.y * h;
                                    ptsAr[pindex++] = eyePoints.leftEye.rightCorner.x * w;
                                    ptsAr[pindex++] = eyePoints.leftEye.rightCorner.y * h;
                                    ptsAr[pindex++] = eyePoints.leftEye.upperLid.x * w;
                                    ptsAr[pindex++] = eyePoints.leftEye.upperLid.y * h;
                                    ptsAr[pindex++] = eyePoints.leftEye.lowerLid.x * w;
                                    ptsAr[pindex++] = eyePoints.leftEye.lowerLid.y * h;

                                    ptsAr[pindex++] = eyePoints.rightEye.center.x * w;
                                    ptsAr[pindex++] = eyePoints.rightEye.center.y * h;
                                    ptsAr[pindex++] = eyePoints.rightEye.edge.x * w;
                                    ptsAr[pindex++] = eyePoints.rightEye.edge.y * h;
                                    ptsAr[pindex++] = eyePoints.rightEye.leftCorner.x * w;
                                    ptsAr[pindex++] = eyePoints.rightEye.leftCorner.y * h;
                                    ptsAr[pindex++] = eyePoints.rightEye.rightCorner.x * w;
                                    ptsAr[pindex++] = eyePoints.rightEye.rightCorner.y * h;
                                    ptsAr[pindex++] = eyePoints.rightEye.upperLid.x * w;
                                    ptsAr[pindex++] = eyePoints.rightEye.upperLid.y * h;
                                    ptsAr[pindex++] = eyePoints.rightEye.lowerLid.x * w;
                                    ptsAr[pindex++] = eyePoints.rightEye.lowerLid.y * h;

                                    // The order of this array is fixed by
                                    // EyeParameters.toFloatArray, which the native code reads by
                                    // position.
                                    float[] paramsAr = eyeParams.toFloatArray();

                                    // The source and output are the same size here, w x h. The eye
                                    // and cheek bitmaps may each be null when their setting did
                                    // not need one or their load failed.
                                    final int nprocResult = nproc(
                                            humanBitmap,
                                            outBitmap,
                                            leftEyeBitmap,
                                            rightEyeBitmap,
                                            leftCheekBitmap,
                                            rightCheekBitmap,
                                            ptsAr,
                                            paramsAr,
                                            fillMode);
                                    if (nprocResult != 0) {
                                        logNativeError("nproc", nprocResult);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
    }
    /**
     * Only one task runs at a time. A call made while a run is in progress does nothing, so
     * changes made in the meantime wait for the next call.
     */
    protected final void startProcessing(){
        // start the editing task and show a progress dialog if it takes more than about half a second.
        boolean canStartNewTask = true;
        if(editorTask!=null){
            canStartNewTask = !editorTask.getStatus().equals(AsyncTask.Status.RUNNING);
        }
        if(canStartNewTask) {
            editorTask = new EditorTask(this);
            final EditorTask task = editorTask;
            task.imagePath = this.imagePath;
            task.maxPixels = this.maxPixels;
            task.maxBytes = this.maxBytes;
            // The task gets the same bitmap references, not copies. The activity must leave them
            // alone until setResultBitmaps or onCancelled runs.
            task.humanBitmap = this.humanBitmap;
            task.outBitmap = this.outBitmap;
            task.leftEyeBitmap = this.leftEyeBitmap;
            task.rightEyeBitmap = this.rightEyeBitmap;
            task.leftCheekBitmap = this.leftCheekBitmap;
            task.rightCheekBitmap = this.rightCheekBitmap;
            task.eyePoints = this.eyePoints;
            task.eyeParams = this.eyeParams;
            // The timer lasts 500 ms and onTick is empty, so only onFinish matters. If the run has
            // not ended by then, the spinner opens.
            editorTask.timer = new CountDownTimer(500, 501) {
                @Override public final void onTick(final long millisUntilFinished) {}
                @Override public final void onFinish() {
                    final ActivityEditorBase activity = task.activityRef.get();
                    // The dialog can be cancelled, but that only closes it; the task keeps
                    // running.
                    if(activity!=null && !activity.isFinishing()) {
                        // A dialog that is already showing is left open rather than stacked.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setTitle(activity.getString(R.string.dialog_progress_title_editimage));
                            progressDialog.setMessage(activity.getString(R.string.dialog_progress_msg_editimage));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(true);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                        }
                    }
                }
            };
            // AsyncTask.execute runs tasks one after another on the serial executor. onDestroy
            // relies on this to queue the recycling behind a run.
            editorTask.execute();
        }
    }

    /**
     * Null when no run is pending, after a delivered result, and after onPause.
     */
    private EditorTask editorTask = null;
    protected boolean initialized = false;

    // receive the images from the worker thread in the UI thread.
    public final void setResultBitmaps(final Bitmap h, final Bitmap o, final Bitmap le, final Bitmap re, final Bitmap lc, final Bitmap rc){
        humanBitmap = h;
        outBitmap = o;
        leftEyeBitmap = le;
        rightEyeBitmap = re;
        leftCheekBitmap = lc;
        rightCheekBitmap = rc;
        if(humanBitmap==null || outBitmap==null) {
            // For example, ".human.out" when both bitmaps are missing.
            String msg = "";
            if(humanBitmap == null) {
                msg += ".human";
            }
            if(outBitmap==null) {
                msg += ".out";
            }
            NiceEyesApp.trackError(logTag, "NullRetFromThread:"+msg, this);
        }
        // Every image swap, including in the touch listener, goes through showKeepingZoom.
        if(editorImage!=null) showKeepingZoom(outBitmap);
        // Clearing the task lets the next startProcessing start a new run without checking its
        // status.
        editorTask = null;
    }
    /**
     * Shows the bitmap fitted to the view with the user's own zoom kept. The display matrix is the
     * zoom applied after the fit (base) matrix of the picture shown; update() resets the zoom and
     * fits the picture, so the old picture's fit is read that way and taken out before the swap.
     */
    private void showKeepingZoom(final Bitmap bitmap){
        // The display matrix equals the zoom applied after the old fit. Example: an old fit of 0.5
        // with a 2x zoom gives a display scale of 1.0.
        final Matrix zoom = new Matrix(zoomer.getDisplayMatrix());
        // update() drops the zoom, so the display matrix is now only the old picture's fit (0.5 in
        // the example).
        zoomer.update();
        final Matrix baseInverse = new Matrix();
        zoomer.getDisplayMatrix().invert(baseInverse);
        // The zoom times the inverse fit leaves the zoom alone: 1.0 x 2.0 gives back the 2x of the
        // example.
        zoom.preConcat(baseInverse);
        editorImage.setImageBitmap(bitmap);
        // Computes the fit for the new picture before the zoom is put back on top of it.
        zoomer.update();
        zoomer.setDisplayMatrix(zoom);
    }
    /**
     * Frees the pixel memory of every held bitmap and nulls the fields, so the next run decodes
     * the source again. It must not run while a task is still using them, which is why onDestroy
     * queues it on the serial executor.
     */
    private void recycleBitmaps(){
        if(humanBitmap!=null){
            humanBitmap.recycle();
            humanBitmap = null;
        }
        if(outBitmap!=null){
            outBitmap.recycle();
            outBitmap = null;
        }
        if(leftEyeBitmap!=null){
            leftEyeBitmap.recycle();
            leftEyeBitmap = null;
        }
        if(rightEyeBitmap!=null){
            rightEyeBitmap.recycle();
            rightEyeBitmap = null;
        }
        if(leftCheekBitmap!=null){
            leftCheekBitmap.recycle();
            leftCheekBitmap = null;
        }
        if(rightCheekBitmap!=null){
            rightCheekBitmap.recycle();
            rightCheekBitmap = null;
        }
    }
    /**
     * Dismissing fails when the dialog's window is already gone. Either way, finally clears the
     * static field, so the next timer creates a new dialog.
     */
    private void dismissProgress(){
        try{
            if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
        }catch(IllegalArgumentException iaex){
            NiceEyesApp.trackError(logTag, "DismissProgressDialog", this);
        } catch(Exception ex) {
            NiceEyesApp.trackError(logTag, "DismissProgressDialog2", this);
        }finally{
            progressDialog = null;
        }
    }
}
