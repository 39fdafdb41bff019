/*
 * Shows a full-screen offer built from the launching intent's title, text and image resource, then
 * hands the user's choice back to the caller. A yes tap returns RESULT_OK with the intent's URL
 * under "iout_url". A no tap returns RESULT_CANCELED with no data, and both finish the activity.
 */
package com.brirato.vyslib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityFullScreenAd extends android.support.v7.app.AppCompatActivity {
	
	private String title;
	private String text;
	private String url;
	private int imageResId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreenad);
		
		Intent anAd=getIntent();
		title=anAd.getStringExtra("iin_title");
		text=anAd.getStringExtra("iin_text");
		// Defaults to 0 when the intent has no image extra.
		imageResId=anAd.getIntExtra("iin_image", 0);
		// Kept only so YesOnClick can hand it back.
		url=anAd.getStringExtra("iin_url");
		
		TextView titleView = (TextView)findViewById(R.id.tvTitle);
		TextView descView = (TextView)findViewById(R.id.tvDesc);
		ImageView image = (ImageView)findViewById(R.id.ivImage);
		titleView.setText(title);
		descView.setText(text);
		image.setImageResource(imageResId);
		
	}
	
	@Override
    public void onResume() {
    	// immersive sticky fullscreen: hide status and navigation bars
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// The flags above are set on every resume, so they are applied again each time the
		// activity returns to the foreground; before KitKat only the action bar is hidden.
		ActionBar ab = getActionBar();
        if (ab != null) {
        	ab.hide();
        }
		super.onResume();
	}

	public void YesOnClick(View v) {
	  // setResult is called before finish so the caller receives the URL.
	  Intent out = new Intent();
	  out.putExtra("iout_url", url);
	  setResult(Activity.RESULT_OK, out);
	  finish();
	}
		
	public void NoOnClick(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
}
