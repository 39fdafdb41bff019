/*
 * Screen where the user marks both eyes on the chosen photo before the iris step. onCreate reads
 * the image path, and onResume starts a LocateEyesTask that decodes the image off the main thread.
 * The task shows a progress dialog only if loading takes longer than half a second. onPostExecute
 * hands the bitmap to onBitmapLoaded, which puts it on the ImageViewLocateEyes canvas and opens
 * the help tips on the first visit. onPause cancels the task and closes dialogs. The Done action
 * reads the marked eye positions from the canvas, orders and checks them, and sends them with the
 * image path to ActivityLocateIris.
 */
package com.brirato.niceeyesfree;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;
import com.brirato.vyslib.TipDialogFragment;

import java.lang.ref.WeakReference;

public class ActivityLocateEyes extends ActivityBase
{
  private final String TAG = "ActivityLocateEyes";

  /**
   * Static and shared with the nested task, which creates it from its timer; dismissProgressDialog
   * always resets it to null.
   */
  static ProgressDialog progressDialog = null;

  private String imagePath = null;
  private ImageViewLocateEyes imageView = null;
  /**
   * Set while a load is pending; onBitmapLoaded and onPause clear it.
   */
  private LocateEyesTask loadTask = null;
  private DialogFragment tipsDialog = null;

  @Override
  protected final int getLayoutResId()
  {
    return R.layout.activity_locate_eyes;
  }

  @Override
  protected final String getLogTagName()
  {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    showHelpMenu = true;

    super.onCreate(savedInstanceState);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    Toolbar bottomToolbar = (Toolbar) findViewById(R.id.toolbar_bottom_eyeloc);
    bottomToolbar.inflateMenu(R.menu.menu_activity_locateeyes);

    imageView = (ImageViewLocateEyes) findViewById(R.id.canvas);

    Intent i = getIntent();
    // Path of the working image file passed by the calling screen.
    imagePath =  i.getStringExtra("iin_imfile");
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // A load that is already running is left alone. Because onPause cancels and clears the task,
    // each return to the foreground decodes the image again.
    boolean startLoadTask = true;
    if( loadTask != null )
    {
      if( loadTask.getStatus().equals(AsyncTask.Status.RUNNING) )
        startLoadTask = false;
    }

    if( startLoadTask )
    {
      //decide size of image canvas from the screen size
      Point size = AppUtils.getScreenSize(this);
      // The screen size bounds the decoded pixel count in doInBackground.
      loadTask = new LocateEyesTask(this);
      loadTask.init(imagePath,size.x,size.y);
      loadTask.execute();
    }
  }

  @Override
  protected void onPause()
  {
    // cancel(true) interrupts the decode; onCancelled then stops the timer and closes the dialog.
    if(loadTask!=null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
      loadTask.cancel(true);
    loadTask = null;

    if(tipsDialog!=null)
      tipsDialog.dismissAllowingStateLoss();

    dismissProgressDialog();

    super.onPause();
  }
  @Override
  public void onDestroy()
  {
    if(imageView != null)
    {
      // Detaches the bitmap before recycling it, so the view never draws a recycled bitmap.
      BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
      if(drawable != null)
      {
        Bitmap bm = drawable.getBitmap();
        imageView.setImageDrawable(null);
        imageView.setImageBitmap(null);
        if(bm != null)
          bm.recycle();
      }
    }

    super.onDestroy();
  }
  @Override
  public final void onHelpSelected()
  {
    // Shows a single help tip; onBitmapLoaded also calls this on the first successful load.
    tipsDialog = TipDialogFragment.newInstance(
        new int[] { R.drawable.help_eyes },
        new String[] { getString(R.string.help_eyes) },
        new int[] { 0 });

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(tipsDialog, "fragment_eyeloctips");
    ft.commitAllowingStateLoss();
  }

  public void ButtonDoneOnClick(MenuItem v)
  {
    if(imageView==null)
    {
      NiceEyesApp.trackError(logTag, "OnDoneCanvasNull", this);
      return;
    }

    PointF leftEye = imageView.leftEyePos;
    PointF rightEye = imageView.rightEyePos;

    if( leftEye==null||rightEye==null )
    {
      NiceEyesApp.trackError(logTag, "OnDoneEyesNull", this);
      return;
    }

    //swap required?
    if(leftEye.x > rightEye.x)
    { PointF temp = leftEye;leftEye = rightEye;rightEye=temp; }

    //test for eye distance
    boolean err_eyedist = false;
    // The distance check runs only once the image size is known; otherwise the points pass
    // unchecked.
    if(imageView.imageWidth>0 && imageView.imageHeight>0)
    {
      PointF scaledEyePtLeft = ImageViewLocateEyes.scalePoint(imageView.leftEyePos, imageView.imageWidth, imageView.imageHeight);
      PointF scaledEyePtRight = ImageViewLocateEyes.scalePoint(imageView.rightEyePos, imageView.imageWidth, imageView.imageHeight);
      float dx = scaledEyePtLeft.x - scaledEyePtRight.x;
      float dy = scaledEyePtLeft.y - scaledEyePtRight.y;
      // Scaled points 10 units apart or less are rejected with the eye-distance toast: dx=6 and
      // dy=8 give exactly 10 and fail, while dx=6 and dy=9 give about 10.8 and pass.
      if( Math.sqrt(dx*dx+dy*dy) > 10.0 )
        err_eyedist = false;
      else
        err_eyedist = true;
    }

    if(err_eyedist==true)
    {
      String msg = "EyeDist:"+leftEye.x+","+rightEye.x+","+leftEye.y+","+rightEye.y;
      NiceEyesApp.trackError(logTag, msg, this);
      AppUtils.showToast( getString(R.string.err_eyedist),2,this);
      return;
    }

    Intent intent = new Intent(this, ActivityLocateIris.class);
    intent.putExtra("iin_imfile", imagePath);
    // PointF is Parcelable, so the ordered points travel in the intent.
    intent.putExtra("iin_leyept", leftEye);
    intent.putExtra("iin_reyept", rightEye);
    startActivity(intent);
  }
  /**
   * Runs on the main thread from onPostExecute. A null bitmap or a null canvas stops here without
   * showing help, and a false from setBitmap is only logged.
   */
  public final void onBitmapLoaded(Bitmap bmp)
  {
    boolean err_canvas = false;
    if(bmp==null)
    {
      err_canvas = true;
      NiceEyesApp.trackError(logTag, "BitmapNull", this);
    }
    else
    {
      if(imageView == null)
      {
        err_canvas = true;
        NiceEyesApp.trackError(logTag, "ImageCanvasNull", this);
      }
    }

    if(err_canvas==false)
    {
      boolean ok=imageView.setBitmap(bmp);
      if(ok==false)
        NiceEyesApp.trackError(logTag, "setImagenull", this);
    }

    //cleanup
    loadTask = null;

    if(err_canvas)
      return;

    //launch help first time
    SharedPreferences settings = getSharedPreferences(NiceEyesApp.getPrefsName(), MODE_PRIVATE);
    // The flag defaults to true, so help opens on the first load; it is written as false before
    // the help is shown, so help appears only once.
    if(settings.getBoolean("bLocEyeFirstTime", true))
    {
      settings.edit().putBoolean("bLocEyeFirstTime", false).apply();
      onHelpSelected();
    }
  }
  private void dismissProgressDialog()
  {
    try
    {
      if (progressDialog != null
          && progressDialog.isShowing())
        progressDialog.dismiss();
    }
    catch(IllegalArgumentException e)
    {
      NiceEyesApp.trackError(logTag,"DismissProgressDialog",this);
    }
    catch(Exception e)
    {
      NiceEyesApp.trackError(logTag,"DismissProgressDialog2",this);
    }
    finally
    {
      progressDialog = null;
    }
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////////
  static final class LocateEyesTask extends AsyncTask<Void, Void, Bitmap>
  {
    /**
     * A weak reference, so a running task doesn't keep a destroyed activity in memory; every
     * callback checks it.
     */
    WeakReference<ActivityLocateEyes> eyesRef=null;
    String imagePath=null;
    int width=0, height=0;
    CountDownTimer timeoutTimer;

    private final String LOG_TAG = "ActivityLocateEyes_Thread";
    public LocateEyesTask(ActivityLocateEyes act)
    {
      eyesRef=new WeakReference<ActivityLocateEyes>(act);
    }
    public final void init(String imgPath, int w, int h)
    {
      imagePath=imgPath;
      width=w;
      height=h;

      // onFinish fires 500 ms after start, and because the interval is longer than the total, the
      // countdown simply waits. Loads that finish sooner cancel the timer in onPostExecute, so the
      // dialog never flashes.
      timeoutTimer = new CountDownTimer(500, 501) {

        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish()
        {
          ActivityLocateEyes eyes=eyesRef.get();
          if(eyes==null) return;
          // Showing a dialog for a finishing activity would fail, so it is skipped.
          if(eyes.isFinishing()) return;

          // show progress dialog unless one is already showing
          if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(eyes);
            progressDialog.setTitle(eyes.getString(R.string.dialog_progress_title_openimage));
            progressDialog.setMessage(eyes.getString(R.string.dialog_progress_msg_openimage));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
          }
        }
      };
    }
    @Override
    protected final void onPreExecute() {
      // Started on the main thread before the decode begins.
      timeoutTimer.start();
      super.onPreExecute();
    }
    @Override
    protected final Bitmap doInBackground(Void... noparams)
    {
      Bitmap bmp=null;

      if (isCancelled()) return null;

      Bitmap.Config config=Bitmap.Config.RGB_565;
      //cap the pixel count of the loaded image
      int screenPixels= width*height;
      // A 1080x1920 screen gives 2,073,600 pixels, which is under the cap, while 1440x2560 gives
      // 3,686,400, which is reduced to 2,250,000.
      int maxNumOfPixels = 2250000;
      if(screenPixels > maxNumOfPixels)
        screenPixels = maxNumOfPixels;


      if (isCancelled()) return null;
      // The limit from CacheSize goes to the decoder together with the pixel cap.
      int cacheSize = CacheSize.getMaxCacheSize();
      BitmapResult loadResult = BitmapLoader.decodeFile(imagePath, null,
          screenPixels, cacheSize, false, config);
      // report anything but a clean load
      if (loadResult.bitmap == null || loadResult.status != BitmapLoader.STATUS_OK)
        reportError("NullBmp:" + loadResult.status);
      bmp = loadResult.bitmap;

      return bmp;
    }

    @Override
    protected final void onCancelled(Bitmap bmp)
    {
      // Stops the pending timer so that no dialog appears after cancelling.
      timeoutTimer.cancel();
      ActivityLocateEyes eyes=eyesRef.get();
      if(eyes==null) return;
      eyes.dismissProgressDialog();
    }

    @Override
    protected final void onPostExecute(Bitmap bmp)
    {
      super.onPostExecute(bmp);
      timeoutTimer.cancel();

      if (isCancelled()) return;

      ActivityLocateEyes eyes=eyesRef.get();
      if(eyes!=null)
      {
        eyes.dismissProgressDialog();
        eyes.onBitmapLoaded(bmp);
      }
      else
        reportError("activityRefNULL");
    }

    /**
     * Logging needs the activity as its context, so errors are dropped once the task is cancelled
     * or the activity is gone.
     */
    private void reportError(String msg)
    {
      if (isCancelled())
        return;

      ActivityLocateEyes eyes = eyesRef.get();
      if (eyes == null)
        return;

      NiceEyesApp.trackErrorValue(LOG_TAG, msg, 0, eyes);
    }
  }
  ///////////////////////////////////////////////////////////////////////////////////////////////////
}
