/*
 * Shows a full-screen activity where a face rectangle and two eye points are set on an image whose
 * path comes from the FILENAME intent extra, with a banner ad above the marking view. onCreate
 * resolves the path, builds and loads the ad, places the marking view below it and hands the view
 * the path. The eye and face values survive recreation through the saved-state bundle, and Next
 * forwards the path and eye points to ActivityLocateIris. Ad and analytics calls follow the
 * lifecycle in pairs (resume/pause, start/stop), and onDestroy releases the ad and the view's
 * bitmap.
 */
package com.brirato.niceeyesfree;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.DeviceConfig;
import com.brirato.vyslib.TipDialogFragment;

public class ActivityLocateFace extends FragmentActivity {
	private String fileName;
	private SurfaceViewLocateFace locateView=null;
	private AdView adView=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		fileName=null;
		Intent intent=getIntent();
		fileName=intent.getStringExtra("FILENAME");
		// The intent extra takes priority; the bundle is only a fallback and holds the path that
		// onSaveInstanceState stored.
		if ((fileName==null)&&(savedInstanceState!=null)) {
			fileName=savedInstanceState.getString("filename");
		}
		// Without a path the user gets an error toast and the activity is asked to finish.
		if (fileName==null) {
			AppUtils.showToast(getString(R.string.error_imagefile), Toast.LENGTH_LONG, ActivityLocateFace.this);
			finish();
		}
		
		setContentView(R.layout.activity_locate_face);

		adView=new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(getString(R.string.google_ads_id_faceloc));
		adView.setBackgroundColor(getResources().getColor(R.color.greybackground));
		RelativeLayout.LayoutParams adParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		adView.setLayoutParams(adParams);
		// The ad is added to the image layout at runtime and aligned to its top; if that layout is
		// absent, the ad is still built and loaded but is never attached.
		RelativeLayout buttonsLayout=(RelativeLayout)findViewById(R.id.locface_imagelayout);
		if (buttonsLayout!=null) {
			buttonsLayout.addView(adView);
		}
		Bundle adextras=new Bundle();
		adextras.putString("color_bg", getResources().getString(R.color.greybackground));
		adextras.putString("color_bg_top", getResources().getString(R.color.greybackground));
		adextras.putString("color_border", "000000");
		adextras.putString("color_link", "FFFFFF");
		adextras.putString("color_text", "FFFFFF");
		adextras.putString("color_url", "FFFFFF");
		AdMobExtras extras=new AdMobExtras(adextras);
		AdRequest adRequest;
		AdRequest.Builder adRequestBuilder=new AdRequest.Builder();
		// Test device ids from resources, plus the emulator, are registered only when DeviceConfig
		// reports debug mode.
		if (DeviceConfig.isDebugMode(this)) {
			String[] testDevices=getResources().getStringArray(R.array.test_device_ids);
			for (int i=0;i<testDevices.length;i++) {
				adRequestBuilder.addTestDevice(testDevices[i]);
			}
			adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		}
		adRequest=adRequestBuilder.addNetworkExtras(extras).build();
		adView.loadAd(adRequest);

		// Give the ad view the first unused view id so the locate view can be placed below it
		int id=1;
		do {
			if (findViewById(id)==null) {
				adView.setId(id);
				break;
			}
			id++;
		} while (true);

		
		// The locate view is anchored BELOW the ad by that id, so this step must follow the id
		// search; with id 1, for example, the rule points at view 1, the ad.
		View tmp=findViewById(R.id.locface_locateview);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)tmp.getLayoutParams();
		params.addRule(RelativeLayout.BELOW,id);
		tmp.setLayoutParams(params);
		
		locateView=(SurfaceViewLocateFace)findViewById(R.id.locface_locateview);
		locateView.setImagePath(fileName);

		((NiceEyesApp) getApplication()).getTracker(NiceEyesApp.TrackerId.APP_TRACKER);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resume the AdView in onResume().
		if (adView!=null) {
			adView.resume();
		}
	}	
	@Override
	protected void onPause() {
		// The ad is paused before super.onPause, which mirrors onResume, where it resumes after
		// super.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	@Override
	protected void onDestroy() {
		// The ad is detached from its parent and destroyed before the view's bitmap is recycled;
		// setting adView to null makes the onResume and onPause guards skip it.
		if (adView!=null) {
			RelativeLayout buttonsLayout=(RelativeLayout)findViewById(R.id.locface_imagelayout);
			if (buttonsLayout!=null) {
				buttonsLayout.removeView(adView);
			}
			adView.destroy();
			adView=null;
		}
		if (locateView!=null) {
			locateView.recycleBitmap();
		}
		super.onDestroy();
	}

	/**
	 * This runs after onCreate, so locateView is already set. Missing keys fall back to the same
	 * defaults FaceEyePoints uses: eyes a third of the way down at 0.33 and 0.66 across, face from
	 * 0.1 to 0.9.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState!=null) {
			PointF lEye=new PointF(0,0);
			PointF rEye=new PointF(0,0);
			RectF faceRect=new RectF(0,0,0,0);
			
			lEye.x=savedInstanceState.getFloat("l_eye_x",0.33f);
			lEye.y=savedInstanceState.getFloat("l_eye_y",0.33f);
			rEye.x=savedInstanceState.getFloat("r_eye_x",0.66f);
			rEye.y=savedInstanceState.getFloat("r_eye_y",0.33f);

			faceRect.left=savedInstanceState.getFloat("face_l",0.1f);
			faceRect.right=savedInstanceState.getFloat("face_r",0.9f);
			faceRect.top=savedInstanceState.getFloat("face_t",0.1f);
			faceRect.bottom=savedInstanceState.getFloat("face_b",0.9f);

			if (locateView!=null) {
				locateView.setLeftEye(lEye);
				locateView.setRightEye(rEye);
				locateView.setFaceRect(faceRect);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The path is saved only when the view exists. Each float group is written only if its
		// getter returned non-null, and onRestoreInstanceState fills any absent group with
		// defaults.
		if (locateView!=null) {
			PointF lEye=locateView.getLeftEye();
			PointF rEye=locateView.getRightEye();
			RectF faceRect=locateView.getFaceRect();
			savedInstanceState.putString("filename", fileName);
			if (lEye!=null) {
				savedInstanceState.putFloat("l_eye_x", lEye.x);
				savedInstanceState.putFloat("l_eye_y", lEye.y);
			}
			if (rEye!=null) {
				savedInstanceState.putFloat("r_eye_x", rEye.x);
				savedInstanceState.putFloat("r_eye_y", rEye.y);
			}
			
			if (faceRect!=null) {
				savedInstanceState.putFloat("face_l",faceRect.left);
				savedInstanceState.putFloat("face_t", faceRect.top);
				savedInstanceState.putFloat("face_r", faceRect.right);
				savedInstanceState.putFloat("face_b", faceRect.bottom);
			}
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void buttonBackOnClick(View view) {
		finish();	// Activity finishes and result code RESULT_CANCELED is returned
	}

	/**
	 * The tip is built from parallel one-element arrays: one image, one message and one int.
	 */
	public void buttonHelpOnClick(View view) {
        TipDialogFragment dialogFragment=TipDialogFragment.newInstance(new int[] {R.drawable.helpface},
                new String[] {getString(R.string.dialog_msg_helpface)}, new int[] {0});
        dialogFragment.show(getFragmentManager(),"fragment_helpface");
	}

	public void buttonNextOnClick(View view) {
		// These extra names differ from the saved-state keys: they are the ones ActivityLocateIris
		// reads, the eyes as fractions of the image.
		Intent intent=new Intent(getApplicationContext(),ActivityLocateIris.class);
		PointF lEye=locateView.getLeftEye();
		PointF rEye=locateView.getRightEye();
		intent.putExtra("iin_imfile", fileName);
		intent.putExtra("iin_leyept", lEye);
		intent.putExtra("iin_reyept", rEye);
		startActivity(intent);		
	}

}
