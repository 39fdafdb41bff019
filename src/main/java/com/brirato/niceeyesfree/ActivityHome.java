/*
 * Home screen where the user picks a face photo from the camera, the gallery, a bundled sample or
 * an image shared by another app, and passes it on for eye marking. Every source ends with the
 * picture in one fixed working file. The camera writes into that file directly, gallery and shared
 * images are copied in by a UriCopyTask that reports to onCopyResult, and samples are copied from
 * assets. Camera, gallery and shared photos then open ActivityLocateEyes, while samples go
 * straight to ActivityEditorCards with their stored eye points. Storage permission is checked
 * first, and its request code also records which source to resume once the permission is granted.
 */
package com.brirato.niceeyesfree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.ImagePickerDialog;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.UriCopyTask;

import java.io.File;

public class ActivityHome extends ActivityBase implements ImagePickerDialog.OnImagePickedListener, UriCopyTask.CopyCallback {

	private final String TAG = "ActivityHome"; 
	
	/**
	 * These request codes tell apart the camera and gallery results in onActivityResult and the
	 * sample pick in onImagePicked.
	 */
	private final int GALLERY_REQUEST_CODE = 2000;
	private final int CAMERA_REQUEST_CODE = 3000;
	private final int SAMPLE_REQUEST_CODE = 4000;
	
	private final int DELAY_MS = 6000;
	
	private final String SAMPLE_DIR = "sampleimages";
	
	/**
	 * Every image source writes to WORKING_FILE_NAME inside this subdirectory, so each new pick
	 * replaces the previous one.
	 */
	private final String WORKING_DIR = "working";
	private final String WORKING_FILE_NAME = "human.jpg";
	
	/**
	 * Static, so every instance of this activity shares it; dismissProgressDialog always resets it
	 * to null.
	 */
	private static ProgressDialog progressDialog = null;
	
	/**
	 * Stays null when the working directory can't be obtained; loadImageFromUri and the camera
	 * result check for this.
	 */
	private File imageFile = null;	
	private ImagePickerDialog samplePicker = null;  
	
	/**
	 * Used both as runtime permission request codes and as the selector that startImageSource uses
	 * to open the camera, the gallery or the samples.
	 */
	private final int PERMISSION_REQUEST_CAMERA = 1001;
	private final int PERMISSION_REQUEST_GALLERY = 1002;
	private final int PERMISSION_REQUEST_SAMPLE = 1003;
	
	@Override
	protected final int getLayoutResId()
	{
		return R.layout.activity_home;
	}
	@Override
	protected final String getLogTagName()
	{
		return TAG;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		 
		showEmailMenu = true;
		showLoveMenu = true;
		
		super.onCreate(savedInstanceState);
		
		//check that the home act is not a duplication of a previously existing instance
		if( !this.isTaskRoot() )
		{
			Intent intent = getIntent();
			String action = intent.getAction();
			// When the launcher starts the app again while a task already exists, this extra copy
			// closes and the existing stack stays in front.
			if( intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN) )
			{
				finish();
				return;
			}
		}

		// Play services problems are only logged, with an R suffix when the user could resolve
		// them; the app carries on either way.
		int gpsAvailability=GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (gpsAvailability != ConnectionResult.SUCCESS)
			if (GooglePlayServicesUtil.isUserRecoverableError(gpsAvailability))
				NiceEyesApp.trackError(logTag,"GPSErrR:"+gpsAvailability,this);
			else
				NiceEyesApp.trackError(logTag,"GPSErr:"+gpsAvailability,this);


		//log the install source and block the app for flagged installers
		if (!AppUtils.isInstalledFromPlayStore(getApplicationContext())) {
			NiceEyesApp.trackEvent(logTag,"InstallSrc", "Bad", this);
			String installerName = AppUtils.getInstallerPackage(getApplicationContext());
			NiceEyesApp.trackEvent(logTag,"BadInstallSrc",installerName, this);

			// Only installers that isFromAlternativeMarket flags get the blocking dialog; other
			// installs from outside the Play Store are only logged.
			if (AppUtils.isFromAlternativeMarket(installerName)) {
				NiceEyesApp.trackEvent(logTag,"BadInstallExit",installerName, this);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setMessage(R.string.dialog_msg_illegalinstall)
						.setPositiveButton(R.string.dialog_btn_exitapp, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_NEGATIVE:
										ActivityHome.this.finish();
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityHome.this.finish();
										break;
								}
							}
						});
				dialogBuilder.setTitle(R.string.dialog_title_illegalinstall);
				// Not cancelable, so the only way out is the exit button, which finishes the
				// activity.
				dialogBuilder.setCancelable(false);
				dialogBuilder.create().show();
			}
		}
		else
			NiceEyesApp.trackEvent(logTag,"InstallSrc", "Good", this);


		Point size = AppUtils.getScreenSize(this);
		
		//scale the cover bitmap to the screen size
		ImageView iv = (ImageView) findViewById(R.id.imageViewHome);
		// Decoded to screen size in RGB_565 (2 bytes per pixel) to keep the cover image small;
		// onDestroy recycles it.
		Bitmap bmp = BitmapLoader.decodeResource(getResources(), R.drawable.bg, size.x,size.y, Bitmap.Config.RGB_565);
		if(bmp == null)
			NiceEyesApp.trackError(logTag,"BgBmpNull", this);
		else
			iv.setImageBitmap(bmp);
		
		//set up the working image file
		initWorkingImageFile();
		
		//check for a photo from another app
		Intent intent = getIntent();
	    String action = intent.getAction();
	    String type   = intent.getType();
	    // Only ACTION_SEND with an image MIME type is handled: image/png passes, while text/plain
	    // is logged as BadIntentType.
	    if (Intent.ACTION_SEND.equals(action) && type != null) 
	    {
	        if (type.startsWith("image/")) 
	        {
	        	NiceEyesApp.trackEvent(logTag,"SelectInput","App", this);
	            Uri imUri =  (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
	            if(imUri != null)
	            {
	            	loadImageFromUri(imUri);
	            }
	            else
	    			NiceEyesApp.trackError(logTag,"NullImURI", this);
	        }
	        else
    			NiceEyesApp.trackError(logTag,"BadIntentType:"+type, this);
	    }
	}

	@Override
	public void onPause() 
	{
		// Dropping the reference makes openSamplePicker build a fresh dialog next time, and
		// releaseDlgImages is called while the screen is hidden.
		if(samplePicker != null)
		{
			samplePicker.dismissAllowingStateLoss();
			ImagePickerDialog.releaseDlgImages();
			samplePicker = null;
		}
		
		// The progress dialog is attached to this window, so it is closed before the activity
		// leaves the screen.
		dismissProgressDialog();
		
		super.onPause();
	}
	@Override
	public void onResume()
    {
    	super.onResume();
    }
	@Override
	public void onDestroy()
	{
		// Detaches the cover bitmap before recycling it, so the view never draws a recycled
		// bitmap.
		ImageView iv = (ImageView) findViewById(R.id.imageViewHome);
		if(iv != null)
		{
			Drawable drawable =  iv.getDrawable();
			if(drawable instanceof BitmapDrawable) 
			{
				Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
			    iv.setImageDrawable(null);
			    if(bm != null)
			    	bm.recycle();
			}
		}
			
	
		super.onDestroy();
	}
	@Override
	protected void onStart() 
	{
        super.onStart();
    }
	/**
	 * Always builds the same path, so calling it again after imageFile was lost gives the same
	 * working file.
	 */
	private void initWorkingImageFile()
	{
		File wdir = StorageUtils.getSubDirectory(WORKING_DIR, this);
		if(wdir == null)
		{
			NiceEyesApp.trackError(logTag,"GetStorage_WorkingDirIsNull", this);
		}
		else
		{
			imageFile = new File(wdir, WORKING_FILE_NAME);
		}
	}
	/**
	 * Clears the previous pick before a new source writes to the file; a failed delete is only
	 * logged.
	 */
	private void deleteWorkingImageFile()
	{
		if(imageFile != null && imageFile.exists())
		{
			if( !imageFile.delete() )
				NiceEyesApp.trackError(logTag,"DeleteWorkingImFAIL",this);
		}
	}

	public void buttonCameraOnClick(View v)
	{
		NiceEyesApp.trackEvent(logTag,"SelectInput","Camera", this);
		startImageSource(PERMISSION_REQUEST_CAMERA);
	}

	public void buttonGalleryOnClick(View v)
	{
		NiceEyesApp.trackEvent(logTag,"SelectInput","Gallery", this);
		
		startImageSource(PERMISSION_REQUEST_GALLERY);
	}

	public void buttonSampleOnClick(View v)
	{
		NiceEyesApp.trackEvent(logTag,"SelectInput","Samples", this);
		startImageSource(PERMISSION_REQUEST_SAMPLE);
	}

	/**
	 * On Android 6.0 and later without storage write permission, it requests the permission and
	 * returns, and onRequestPermissionsResult resumes with the same code. On older versions, or
	 * when the permission is already granted, it opens the source at once.
	 */
	private void startImageSource(final int permCode)
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// The rationale snackbar is shown alongside the request, not instead of it.
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.needwritepermission2), false);
				}

				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permCode);

				return;
			}
		}
		
		if(permCode == PERMISSION_REQUEST_CAMERA)
			openCamera();
		else if(permCode == PERMISSION_REQUEST_GALLERY)
			openGallery();
		else if(permCode == PERMISSION_REQUEST_SAMPLE)
			openSamplePicker();
	}
    @Override
    public void onRequestPermissionsResult(int requestCode,	String[] permissions, int[] grantResults) {
        // Only the first result is read because each request asks for a single permission; a
        // denial or an empty result array shows the snackbar.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_REQUEST_CAMERA:
                    openCamera();
                    break;
                case PERMISSION_REQUEST_GALLERY:
                    openGallery();
                    break;
                case PERMISSION_REQUEST_SAMPLE:
                    openSamplePicker();
                    break;
            }
        } else {
            AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.needwritepermission), true);
        }
    }
	private void openSamplePicker()
	{
		// Filtered to .jpg. onImagePicked lists the assets again and indexes by position, so both
		// lists must come back in the same order.
		String [] samplesArray = AssetUtils.listAssets(SAMPLE_DIR, ".jpg", this);
		if(samplesArray == null || samplesArray.length <= 0)
			NiceEyesApp.trackError(logTag,"nosampleimages", this);
	  
    	if(samplePicker == null)
    		samplePicker = ImagePickerDialog.newInstance(this, samplesArray, getString(R.string.dialog_title_samples), SAMPLE_REQUEST_CODE);
    	
    	FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Stops the same fragment from being added twice when the button is tapped while the
        // picker is still open.
        if( !samplePicker.isAdded() )
        {
        	ft.add(samplePicker, "fragment_sampleimpick");   
            ft.commitAllowingStateLoss();
        }
	}
	@Override
	public final void onImagePicked(int which, int reqCode)
	{
		if(reqCode==SAMPLE_REQUEST_CODE)
		{
			String [] samplesArray = AssetUtils.listAssets(SAMPLE_DIR, ".jpg", this);
			if(samplesArray==null || samplesArray.length <= 0)
			{
				NiceEyesApp.trackError(logTag,"nosampleimages", this);
				return;
			}
			
			// which is the tapped position in the list that was handed to the picker.
			String sampleImageRelPath = samplesArray[which];
			NiceEyesApp.trackEvent(logTag,"SampleImage",sampleImageRelPath, this);
			 
			// The old working file is removed first, so a failed copy cannot leave the previous
			// image in place.
			deleteWorkingImageFile();
			//copy the sample image to working dir			
			int result = AssetUtils.copyAsset(sampleImageRelPath, imageFile.getAbsolutePath(), this);
			// copyAsset returns 0 on success; any other value is logged and nothing opens.
			if(result != 0)
				NiceEyesApp.trackError(logTag,"samplecopy_im_fail:"+result, this);
			else //success
			{				
		  		//open the sample's .pts file and load it into eyePoints
			    String samplePTS = samplesArray[which]+".pts";		  		 

		  		EyePoints ePts = new EyePoints();
		  		// A failed load is only logged; the editor still opens with these points.
		  		int ret = ePts.load(this, samplePTS);
		  		if(ret != 0)
		  			NiceEyesApp.trackError(logTag,"load_samplepts_fail:"+ret, this);
		  		
		  		//check the working image file exists
		  		if( !imageFile.exists() )
		  			NiceEyesApp.trackError(logTag,"SampleImFileMissing", this);
		  		
		  		Intent intent = new Intent(this, ActivityEditorCards.class);

		  		// Samples skip ActivityLocateEyes and go straight to ActivityEditorCards with
		  		// their eye points.
		  		intent.putExtra("iin_sample", true);		  		
		  		intent.putExtra("iin_imfile", imageFile.getAbsolutePath());
		  		intent.putExtra("iin_eyepts", ePts);

		  		startActivity(intent);
			}			
		}
		
		// Runs for any request code, so the picker closes after every pick.
		if(samplePicker != null)
			samplePicker.dismissAllowingStateLoss();
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////

	private void openGallery()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		if( !AppUtils.isIntentResolvable(intent, this) )
		{
			NiceEyesApp.trackError(logTag,"NoGalleryIntent", this);
			AppUtils.showSnackbar( findViewById(R.id.root),getString(R.string.err_no_gallery),true );
		}
		else
		{
			// An intent that resolves can still fail to start, so the exception path shows the
			// same error.
			try {
				startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_title_choosegallery)), GALLERY_REQUEST_CODE);
			}
			catch(ActivityNotFoundException e) {
				NiceEyesApp.trackError(logTag, "NoGalleryIntent2", this);
				AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_no_gallery), true);
			}
		}  
	}
	private void openCamera()
	{
		deleteWorkingImageFile();
		
		Uri u;
		//Android 7.0+
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			u = FileProvider.getUriForFile(this, "com.brirato.niceeyesfree.provider", imageFile);
		else
			u = Uri.fromFile(imageFile);
		  
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// EXTRA_OUTPUT makes the camera write the full photo into imageFile, which is why the
		// camera result checks only the file and not the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
		if( !AppUtils.isIntentResolvable(intent,this) )
		{
			NiceEyesApp.trackError(logTag,"NoCameraIntent", this);
			AppUtils.showSnackbar( findViewById(R.id.root), getString(R.string.err_no_camera),true );
		}
		else
		{
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
        if (requestCode == GALLERY_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK && data != null)
            {
            	// getData gives the picked content URI, which is copied into the working file in
            	// the same way as a shared image.
            	Uri imUri = data.getData();

            	loadImageFromUri(imUri);
            	return;
            }
            // A cancel is normal and stays silent; any other result code that isn't OK is logged.
            if (resultCode != RESULT_CANCELED) 
            {
            	NiceEyesApp.trackError(logTag,"galleryfail", this);
        	}
        }
        if (requestCode == CAMERA_REQUEST_CODE) 
        {
            if (resultCode == RESULT_OK)
            {   
               	// imageFile can be null here if initWorkingImageFile failed earlier. Retrying
               	// rebuilds the fixed path, and if storage is still unavailable the capture is
               	// reported as failed.
               	if( imageFile == null )
               	{
               		NiceEyesApp.trackError(logTag,"im_path_null_on_camera", this);
               		initWorkingImageFile();
               		if( imageFile == null )
               		{
               			AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture), true);
               			return;
               		}
               	}
	                
               	// The camera can return OK without having written the file, so the file's
               	// existence is checked before moving on.
               	if( imageFile.exists() )
               	{
           			openLocateEyes();
               	}
	            else
	            {
	            	NiceEyesApp.trackError(logTag,"CameraCapture1_"+ imageFile.getAbsolutePath(), this);
	            	AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture), true);
	            }
            }
            else if (resultCode != RESULT_CANCELED) 
            {
            	NiceEyesApp.trackError(logTag,"CameraCapture2_Failed", this);
            	AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.err_image_capture), true);
            }
        }   
	}
	/**
	 * A missing file is logged, but ActivityLocateEyes still starts with the path.
	 */
	private void openLocateEyes()
	{
		if( !imageFile.exists() )
  			NiceEyesApp.trackError(logTag,"ImFileMissing", this);
		
		String workingImPath = imageFile.getAbsolutePath();
		
		Intent intent = new Intent(this, ActivityLocateEyes.class);
		intent.putExtra("iin_imfile", workingImPath);
    	startActivity(intent);
	}
	/**
	 * Copies the URI's content into the working file on a UriCopyTask; the result arrives in
	 * onCopyResult on this activity.
	 */
	private void loadImageFromUri(Uri uri)
	{
		deleteWorkingImageFile();
		if( imageFile == null )
		{
			AppUtils.showToast(getString(R.string.faileddownload),2,this);
			return;
		}
		
		// No dialog is shown for a finishing activity, because showing a window for it fails; the
		// copy still runs.
		if( !this.isFinishing() )
	    {
			// show progress dialog unless one is already showing
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(getString(R.string.dialog_progress_title_getimage));
				progressDialog.setMessage(getString(R.string.dialog_progress_msg_getimage));
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			}
	    }
		 
		UriCopyTask task = new UriCopyTask(this,uri, imageFile.getAbsolutePath(),this);
		task.execute();
	}
	/**
	 * An error of 0 means success. On failure, any partial file at savePath is deleted and a toast
	 * is shown. On success, the copied image goes to ActivityLocateEyes.
	 */
	@Override
	public final void onCopyResult(int error, Uri uri, String savePath)
	{
		dismissProgressDialog();
		
		//did download run into an error?
		if (error != 0)
		{
			File f = new File(savePath);
			if (f.exists())
				f.delete();

			NiceEyesApp.trackError(logTag, "DownloadImage:" + error,this);
			NiceEyesApp.trackError(logTag, "DownloadImage:" + uri + "#" + savePath,this);
			AppUtils.showToast(getString(R.string.faileddownload),2,this);
		} else
			openLocateEyes();
	}

	/**
	 * Dismissing can throw if the dialog's window is already gone. Such errors are logged, and the
	 * finally block always clears progressDialog so the next load creates a new one.
	 */
	private void dismissProgressDialog()
	{
		try
		{
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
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

}
