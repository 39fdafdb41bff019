/*
 * Shows one photo with per-eye effects and lets the user adjust them, re-rendering after every
 * change. The launching intent supplies a file name and face points, which become a FaceModel.
 * Per-eye settings come from saved instance state or from shared preferences. startProcessing
 * clamps the settings and hands them, with any earlier source bitmap, to a ProcessImageTask, whose
 * output comes back through setProcessedBitmaps. Toolbar buttons open dialogs whose listener
 * objects receive this activity and edit the shared arrays at selectedIndex; the eye picker
 * answers through onActivityResult. Settings are written to preferences in onStop, and banner and
 * interstitial ads are set up in onCreate.
 */
package com.brirato.niceeyesfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brirato.util.AppLog;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.DeviceConfig;
import com.brirato.vyslib.ImagePickerDialog;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityEditor extends FragmentActivity implements ImagePickerDialog.OnImagePickedListener {
    static {
        // Loads the native code behind processimage when the class is initialised, before any
        // native call can run.
        System.loadLibrary("niceeyes");
    }

    /**
     * Static, so one progress dialog slot is shared by every instance of this activity;
     * dismissProgressDialog always sets it back to null.
     */
    static ProgressDialog progressDialog = null;
    
    /**
     * Holds only the most recently started task, because each startProcessing call replaces it.
     */
    ProcessImageTask editTask;
    
    /**
     * Asset folder that listCollageImages scans for collage images.
     */
    String collageAssetDir = "collagetypes";
    int defaultCollageType = 0;
    
    /**
     * Holds six entries, of which resetSettings uses the first eyeSlotCount (4), one per slot.
     * Entry 0 is also the fallback template when a preference or intent extra is missing.
     */
    int[] defaultEyeTemplates = {
            R.raw.eye_soft2_tt4,
            R.raw.eye_soft2_red, 
            R.raw.eye_soft2_blue, 
            R.raw.eye_soft2_green, 
            R.raw.eye_soft2_tt4, 
            R.raw.eye_soft2_tt4 };
    
    int defaultWarpAmount = 0;
    int defaultBackground = 0;
    int defaultEyeIntensity = 8;
    int defaultBorderColor = Color.DKGRAY;
    float defaultBorderWidth = 0.0f;

    /**
     * Fallback for eyeChangeCount when a restored bundle lacks the key.
     */
    int initialCount = 0;
    /**
     * validateSettings clamps collageType to the range 0..COLLAGE_TYPE_COUNT-1.
     */
    int maxCollageType = FaceModel.COLLAGE_TYPE_COUNT - 1;
    /**
     * The min/max pairs below are the inclusive ranges validateSettings enforces. Border width is
     * a float, so its seek bar works in thousandths: maxBorderWidth 5.0 gives a maximum progress
     * of 5000.
     */
    int minBackground = 0;
    int maxBackground = 4;
    int minWarpAmount = 0;
    int maxWarpAmount = 9;
    int minEyeIntensity = 0;
    int maxEyeIntensity = 9;
    float minBorderWidth = 0.0f;
    float maxBorderWidth = 5.0f;
    
    String fileName;
    /**
     * Passed into each new ProcessImageTask and replaced by setProcessedBitmaps. recycleBitmaps
     * recycles it and sets it to null.
     */
    private Bitmap sourceBitmap;
    
    Bitmap displayBitmap;
    private ImageViewTouch imageView;
    /**
     * Null until the first result arrives. After that it holds the view's current matrix, so later
     * results keep the user's zoom and pan.
     */
    private Matrix displayMatrix;
    private FaceEyePoints facePoints;
    FaceModel faceModel;
    /**
     * Per-eye settings indexed by eye slot, eyeSlotCount long after resetSettings. restoreState
     * may replace them with whatever the bundle holds, including null, and validateSettings
     * repairs that.
     */
    int[] warpAmounts;
    int[] eyeTemplates;
    int[] backgrounds;
    int[] eyeIntensities;
    /**
     * Slot edited by the dialogs and by the eye picker result; selectEyeIndex sets it before each
     * use.
     */
    int selectedIndex;
    private final int eyeSlotCount = 4;
    private int collageType;
    int borderColor;
    float borderWidth;
    /**
     * Kept so that onPause and onImagePicked can dismiss the collage picker.
     */
    private DialogFragment collageDialog = null;
    private AdView adView = null;
    private InterstitialAd interstitialAd = null;
    /**
     * Counts eye template changes to time the interstitial ad. It survives rotation through the
     * instance bundle but is not written to preferences.
     */
    private int eyeChangeCount = 0;
    /**
     * Gates showing the interstitial; onCreate sets it to false.
     */
    boolean interstitialEnabled = false;
    
    final int getMaxImageSize() {
        return 4000000;
    }
    
    final int getHeapBudgetBytes() {
        // Maximum heap in whole megabytes; integer division drops any remainder.
        int mbs = (int) (Runtime.getRuntime().maxMemory() / 1048576);
        AppLog.info("ActivityEditor", "HeapMB:" + mbs);
        // The starting value is always overwritten by one of the branches below.
        int result = 2;
        if( mbs <24 ) {
            result = 2;
        } else if( mbs <48 ) {
            result = 3;
        } else if( mbs <64 ) {
            result = 4;
        } else if( mbs <256 ) {
            result = 5;
        } else {
            result = 6;
        }
        
        // Converts the chosen megabyte count to bytes. For example, a 128 MB heap falls in the
        // <256 band and gives 5 * 1048576 = 5,242,880 bytes, while 512 MB gives 6 MB.
        return result * 1048576;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_editor);
        imageView = (ImageViewTouch)findViewById(R.id.editor_image);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        
        // Setup Interstitial Ad:
        interstitialEnabled = false;
        eyeChangeCount = 0;
        // Created and loaded here, so an ad can be ready by the time eyeChangeCount reaches a
        // trigger value.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_ads_id_editorfull));
        interstitialAd.setAdListener(new InterstitialAdListener(this));
        loadInterstitialAd();
        
        // Setup top/bottom ads:
        adView = (AdView)this.findViewById(R.id.Editor_adView);

        // Colour extras for the banner ad, passed through AdMobExtras as network extras.
        Bundle extras = new Bundle();
        extras.putString("color_bg", getResources().getString(R.color.greybackground));
        extras.putString("color_bg_top", getResources().getString(R.color.greybackground));
        extras.putString("color_border", "000000");
        extras.putString("color_link", "FFFFFF");
        extras.putString("color_text", "FFFFFF");
        extras.putString("color_url", "FFFFFF");
        AdMobExtras adextras = new AdMobExtras(extras);
        
        AdRequest.Builder builder = new AdRequest.Builder();
        // In debug mode, every configured test device id plus the emulator is registered, so the
        // ad requests get test ads.
        if(DeviceConfig.isDebugMode(getApplicationContext())) {
            String[] testdevices = getResources().getStringArray(R.array.test_device_ids);
            for(int t = 0; t < testdevices.length; ++t) {
                builder = builder.addTestDevice(testdevices[t]);
            }
            builder = builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }

        
        AdRequest req = builder.addNetworkExtras(adextras).build();
        adView.loadAd(req); 

        Intent intent = getIntent();
        fileName = intent.getStringExtra("FILENAME");
        // The face points feed both the FaceModel and every ProcessImageTask.
        facePoints = intent.getParcelableExtra("POINTS");
        
        faceModel = new FaceModel(facePoints);
        
        // resetSettings runs first so the arrays exist with eyeSlotCount slots. loadSettings
        // writes into them and caps its loop at their length, while restoreState replaces them
        // wholesale.
        resetSettings();
        if( savedInstanceState !=null ){
            restoreState(savedInstanceState);
        } else {
            loadSettings();
        }
        
        // The collage type must be on the model before the first startProcessing below.
        faceModel.setCollageType(collageType);
        // The model receives touches on the image view, and getSelectedEye reads its result later.
        imageView.setOnTouchListener(faceModel);
        if ( faceModel != null ) {
            faceModel.setBorderWidth(borderWidth);
        }
        
        // Makes the first task start with a null sourceBitmap.
        recycleBitmaps();

        NiceEyesApp app = (NiceEyesApp) getApplication();
        // The tracker is only fetched here; later handlers fetch it again when they send events.
        app.getTracker(NiceEyesApp.TrackerId.APP_TRACKER);

        // First render, run with the loaded or restored settings.
        startProcessing();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // The collage picker is dismissed and its images are released so they are not held while
        // paused.
        if ( collageDialog != null ) {
            collageDialog.dismiss();
            ImagePickerDialog.releaseDlgImages();
        }
        // Dismisses the progress dialog and resets the static slot to null.
        dismissProgressDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persisting in onStop lets a fresh launch pick the settings up in loadSettings.
        saveSettings();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        // Frees both bitmaps before the activity goes away.
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match those in restoreState exactly, or values come back as null or
        // as defaults.
        super.onSaveInstanceState(outState);
        final String keyWarpAmounts = "warpamounts";
        final String keyEyeTemplates = "eyetemplates";
        final String keyBackgrounds = "backgrounds";
        final String keyEyeIntensities = "eyeintensities";
        final String keyEyeChangeCount = "eyechangecount";
        final String keyCollageType = "collagetype";
        final String keyBorderWidth = "borderwidth";
        final String keyBorderColor = "bordercolor";
        
        outState.putIntArray(keyWarpAmounts, warpAmounts);
        outState.putIntArray(keyEyeTemplates, eyeTemplates);
        outState.putIntArray(keyBackgrounds, backgrounds);
        outState.putIntArray(keyEyeIntensities, eyeIntensities);    
        outState.putInt(keyEyeChangeCount, eyeChangeCount);
        outState.putInt(keyCollageType, collageType);
        outState.putInt(keyBorderColor, borderColor);
        outState.putFloat(keyBorderWidth, borderWidth);
    }
    
    public void restoreState(Bundle savedInstanceState) {
        final String keyWarpAmounts = "warpamounts";
        final String keyEyeTemplates = "eyetemplates";
        final String keyBackgrounds = "backgrounds";
        final String keyEyeIntensities = "eyeintensities";
        final String keyEyeChangeCount = "eyechangecount";
        final String keyCollageType = "collagetype";
        final String keyBorderWidth = "borderwidth";
        final String keyBorderColor = "bordercolor";

        // A missing array key yields null. validateSettings, called from startProcessing, then
        // resets every setting.
        warpAmounts = savedInstanceState.getIntArray(keyWarpAmounts);
        eyeTemplates = savedInstanceState.getIntArray(keyEyeTemplates);
        backgrounds = savedInstanceState.getIntArray(keyBackgrounds);
        eyeIntensities = savedInstanceState.getIntArray(keyEyeIntensities);
        eyeChangeCount = savedInstanceState.getInt(keyEyeChangeCount, initialCount);
        collageType = savedInstanceState.getInt(keyCollageType, defaultCollageType);
        borderWidth = savedInstanceState.getFloat(keyBorderWidth, defaultBorderWidth);
        borderColor = savedInstanceState.getInt(keyBorderColor, defaultBorderColor);
    }

    /**
     * Writes the frame settings, the slot count under "array_length", and one key per slot formed
     * as base plus index, such as "warpamounts0" to "warpamounts3". The count comes from
     * warpAmounts, so the other three arrays must be at least as long.
     */
    private void saveSettings() {
        final String prefsRef = "NiceEyesPrefsV13";
        final String keyWarpAmounts = "warpamounts";
        final String keyEyeTemplates = "eyetemplates";
        final String keyBackgrounds = "backgrounds";
        final String keyEyeIntensities = "eyeintensities";
        final String keyCollageType = "collagetype";
        final String keyArrayLen = "array_length";
        final String keyBorderWidth = "borderwidth";
        final String keyBorderColor = "bordercolor";
        
        SharedPreferences prefs = getSharedPreferences(prefsRef, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Frame setting preferences:
        editor.putFloat(keyBorderWidth, borderWidth);
        editor.putInt(keyBorderColor, borderColor);
        editor.putInt(keyCollageType, collageType);

        // Eye setting preferences:
        int count = warpAmounts.length;
        editor.putInt(keyArrayLen, count);
        for (int thiseye = 0; thiseye < count; ++thiseye) {
            String stringBase = keyWarpAmounts;
            int value = warpAmounts[thiseye];
            editor.putInt(stringBase + thiseye, value);
            stringBase = keyEyeTemplates;
            value = eyeTemplates[thiseye];
            editor.putInt(stringBase + thiseye, value);
            stringBase = keyBackgrounds;
            value = backgrounds[thiseye];
            editor.putInt(stringBase + thiseye, value);
            stringBase = keyEyeIntensities;
            value = eyeIntensities[thiseye];
            editor.putInt(stringBase + thiseye, value);
        }
        // commit writes synchronously, so the values are stored before onStop returns.
        editor.commit();
    }

    private void loadSettings() {
        final String prefsRef = "NiceEyesPrefsV13";
        final String keyWarpAmounts = "warpamounts";
        final String keyEyeTemplates = "eyetemplates";
        final String keyBackgrounds = "backgrounds";
        final String keyEyeIntensities = "eyeintensities";
        final String keyCollageType = "collagetype";
        final String keyArrayLen = "array_length";
        final String keyBorderWidth = "borderwidth";
        final String keyBorderColor = "bordercolor";

        try {
            // Get stored eye and frame settings from preferences. If not saved yet uses defaults.
            SharedPreferences prefs = getSharedPreferences(prefsRef, Activity.MODE_PRIVATE);

            // Frame setting preferences:
            borderWidth = prefs.getFloat(keyBorderWidth, defaultBorderWidth);
            borderColor = prefs.getInt(keyBorderColor, defaultBorderColor);
            collageType = prefs.getInt(keyCollageType, defaultCollageType);

            // Eye setting preferences:
            int count = prefs.getInt(keyArrayLen, 0);
            // Use the smaller of the saved and the predefined length:
            if (count > warpAmounts.length) count = warpAmounts.length;

            for (int thiseye = 0; thiseye < count; ++thiseye) {
                String stringBase = keyWarpAmounts;
                int defaultValue = defaultWarpAmount;
                int value = prefs.getInt(stringBase + thiseye, defaultValue);
                warpAmounts[thiseye] = value;
                stringBase = keyEyeTemplates;
                // A missing template key falls back to template 0 for every slot, not to that
                // slot's own default.
                defaultValue = defaultEyeTemplates[0];
                value = prefs.getInt(stringBase + thiseye, defaultValue);
                eyeTemplates[thiseye] = value;
                stringBase = keyBackgrounds;
                defaultValue = defaultBackground;
                value = prefs.getInt(stringBase + thiseye, defaultValue);
                backgrounds[thiseye] = value;
                stringBase = keyEyeIntensities;
                defaultValue = defaultEyeIntensity;
                value = prefs.getInt(stringBase + thiseye, defaultValue);
                eyeIntensities[thiseye] = value;
            }
        } catch (Exception ex) {
            // A failed read, such as a key stored with another type (SharedPreferences throws
            // ClassCastException), discards everything loaded so far and restores defaults.
            resetSettings();
        }
    }

    private void recycleBitmaps() {
        if ( sourceBitmap != null ) {
            // Each bitmap is recycled and then nulled, so it is never recycled twice or handed to
            // a task afterwards.
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if ( displayBitmap != null ) {
            displayBitmap.recycle();
            displayBitmap = null;
        }
    }
    
    final void loadInterstitialAd() {
        // Builds the same test-device setup as the banner request, but without the colour extras.
        AdRequest.Builder builder = new AdRequest.Builder();
        if(DeviceConfig.isDebugMode(getApplicationContext())) {
            String[] testdevices = getResources().getStringArray(R.array.test_device_ids);
            for(int t = 0; t < testdevices.length; ++t) {
                builder = builder.addTestDevice(testdevices[t]);
            }
            builder = builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }
        AdRequest req = builder.build();
        interstitialAd.loadAd(req); 
    }

    private void showInterstitialAd() {
        // Shows the ad only when it has finished loading; otherwise it logs a warning and the user
        // carries on.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            AppLog.warning("ActivityEditor", "Interstitial ad was not ready to be shown.");
        }
    }

    private boolean selectEyeIndex() {
        // With a single eye, slot 0 is used. Otherwise the model's selection is used, and a
        // negative value (nothing selected) falls back to slot 0 and clears the selection. Both
        // branches return true, so callers always continue.
        boolean result = false;
        if ( faceModel.getEyeCount()==1 ) {
            selectedIndex = 0;
            result = true;
        } else {
            int sel = faceModel.getSelectedEye();
            if ( sel<0 ) {
                selectedIndex = 0;
                faceModel.clearSelection();
            } else {
                selectedIndex = sel;
            }
            result = true;
        }
        return result;
    }
    
    // ********* Editor Buttons *************
    
    public void buttonEyeSettingsOnClick( View srcButton ) { 
        if (selectEyeIndex()) {
            showEyeSettingsDialog();
        }
    }
    
    public void buttonEyeColorOnClick( View srcButton ) {
        if (selectEyeIndex()) {
            Intent startIntent = new Intent( this, ActivityEyePicker.class );
            // Request code 301 is matched in onActivityResult.
            startActivityForResult( startIntent, 301 );
        }
    }
   
    public void buttonChangeBackgroundOnClick( View srcButton ) {
        if (selectEyeIndex()) {
            showBackgroundDialog();
        }
    }
    
    public void buttonCollageOnClick( View srcButton ) {
        showCollageDialog();
    }
    
    public void buttonFrameSettingsOnClick( View srcButton ) {
        showFrameSettingsDialog();
    }
    
    public void buttonSaveOnClick( View srcButton ) {
        showSaveDialog();
    }

    public void buttonHomeOnClick( View srcButton ) {
        confirmGoHome();
    }
    
    // ********* Dialogs *************
    
    private void showCollageDialog() {
        // Request code 302 is matched in onImagePicked. listCollageImages returns null when no
        // collage image is found.
        collageDialog = ImagePickerDialog.newInstance(this, listCollageImages(), getString(R.string.dialog_title_collages), 302);
        collageDialog.show(getFragmentManager(), "fragment_collageimpick" );
    }
    
    private void showFrameSettingsDialog () {
        FrameSettingsOkListener frameSettingsOkListener = new FrameSettingsOkListener(this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_framesettings, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setPositiveButton( getString(R.string.dialog_btn_ok), frameSettingsOkListener );
        
        SeekBar seek = (SeekBar)dialogView.findViewById(R.id.seekBarFrameWidth);
        // The seek bar is integer-only, so width is scaled by 1000: a width of 1.25 shows as
        // progress 1250.
        seek.setMax( (int)(this.maxBorderWidth*1000) );
        seek.setProgress( (int)(this.borderWidth*1000) );
        seek.setOnSeekBarChangeListener(new FrameWidthSeekListener(this));
        
        GridView colourGrid = (GridView) dialogView.findViewById(R.id.gridviewcolours);
        colourGrid.setAdapter(new ColourAdapter(this));
        colourGrid.setOnItemClickListener(new FrameColourClickListener(this));
        
        AlertDialog theDialog = builder.create();
        
        // Place the dialog at a fixed position near the bottom of the screen:
        WindowManager.LayoutParams layoutParams = theDialog.getWindow().getAttributes();
        // Sits 10 dp above the bottom with no dimming, so the image stays fully visible while it
        // is being adjusted.
        layoutParams.y = (int) AppUtils.dpToPx(10, getResources());
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.dimAmount = 0.0f;
        theDialog.getWindow().setAttributes(layoutParams);
        theDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        theDialog.show();
    }
    
    private void showEyeSettingsDialog () {
        EyeSettingsOkListener eyeSettingsOkListener = new EyeSettingsOkListener(this);
        
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_eyesettings, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setPositiveButton( getString(R.string.dialog_btn_ok), eyeSettingsOkListener );
        
        SeekBar seek = (SeekBar)dialogView.findViewById(R.id.seekBarEyeSize);
        // Both bars use 0..9 directly as values for the selected slot, matching maxWarpAmount and
        // maxEyeIntensity.
        seek.setMax(maxWarpAmount);
        seek.setProgress(warpAmounts[selectedIndex]);
        seek.setOnSeekBarChangeListener(new EyeSizeSeekListener(this));
        
        seek = (SeekBar)dialogView.findViewById(R.id.seekBarIntensity);
        seek.setMax(maxEyeIntensity);
        seek.setProgress(eyeIntensities[selectedIndex]);
        seek.setOnSeekBarChangeListener(new EyeIntensitySeekListener(this));

        AlertDialog theDialog = builder.create();
        // Place the dialog at a fixed position near the bottom of the screen:
        WindowManager.LayoutParams layoutParams = theDialog.getWindow().getAttributes();
        layoutParams.y = (int) AppUtils.dpToPx(10, getResources());
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.dimAmount = 0.0f;
        theDialog.getWindow().setAttributes(layoutParams);
        theDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        theDialog.show();
        
    }
    
    private void showBackgroundDialog () {
        // Five entries, the same count as the 0..4 background range that validateSettings allows.
        String[] bgNames = {
                getString(R.string.bg_colour),
                getString(R.string.bg_colourHC),
                getString(R.string.bg_grey),
                getString(R.string.bg_greyHC),
                getString(R.string.bg_sepia),
        };
        BackgroundItemListener backgroundItemListener = new BackgroundItemListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.bg_dialogtitle);
        builder.setItems(bgNames, backgroundItemListener);
        AlertDialog theDialog = builder.create();
        
        // Place the dialog at a fixed position near the bottom of the screen:
        WindowManager.LayoutParams layoutParams = theDialog.getWindow().getAttributes();
        // Offset 100 dp, higher than the seek-bar dialogs.
        layoutParams.y = (int) AppUtils.dpToPx(100, getResources());
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.dimAmount = 0.0f;
        theDialog.getWindow().setAttributes(layoutParams);
        theDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        theDialog.show();
    }
    
    private void showSaveDialog() {
        String[] items = {
                getString(R.string.dialog_share_sd),
                getString(R.string.dialog_share_share)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_share);
        builder.setItems(items, new ShareItemListener(this));
        
        builder.create().show();
    }
    
    final void openHome() {
        startActivity(new Intent(this, ActivityHome.class));
    }
    
    private void confirmGoHome() {
        // One listener object serves the yes, no and review buttons.
        DialogListener dialogListener = new DialogListener(this);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_homeareyousure)
               .setPositiveButton(R.string.dialog_btn_yes, dialogListener);
        builder.setTitle(R.string.dialog_gohome);
        builder.setNegativeButton(R.string.dialog_btn_no, dialogListener);
        builder.setNeutralButton(R.string.leave_review, dialogListener);
        
        builder.create().show();
    }
    
    // ****************** Collage types ************************
    
    private String[] listCollageImages() {
        String[] resultArray = null;
        int count = 0;
        List<String> outCollection = new ArrayList<String>();
        AssetManager assetManager = getAssets();
        String[] allAssetImages = null;
        // Get a list of all files in the collage assets folder:
        try {
            // Lists only the file names directly inside the collage folder.
            allAssetImages = assetManager.list(collageAssetDir);
        } catch (IOException ex) {
            AppLog.error("ActivityEditor", ex.getMessage());
        }

        // Collect and count the collage images in the folder:
        for (String thisItem : allAssetImages) {
            // Locale.US keeps the lowercasing free of locale rules such as Turkish dotless i. For
            // example, "Type1C.JPG" matches and is stored as "collagetypes/Type1C.JPG".
            String testItem = thisItem.toLowerCase(Locale.US);
            if ( testItem.endsWith("c.jpg") ) {
                outCollection.add( collageAssetDir + File.separatorChar + thisItem );
                count++;
            }
        }
        
        // Copy all into an array:
        if ( count<1 ) {
            AppLog.error("ActivityEditor", "No Collage Images found!");
        } else {
            // Order follows the asset listing, and onImagePicked stores the picked index directly
            // as the collage type.
            resultArray = outCollection.toArray(new String[outCollection.size()]);
        }
        
        return resultArray;
    }
    
    @Override
    public void onImagePicked(int indexChosen, int requestCode) {
        switch (requestCode) {
        case 302:
            // Bitmaps are dropped and the model updated only when the type actually changes.
            // Rendering runs either way.
            int oldCollage = collageType;
            collageType = indexChosen;
            if (oldCollage != collageType) {
                recycleBitmaps();
                faceModel.setCollageType(collageType);
            }
            startProcessing();
        }
        // Dismissed for any request code once a pick arrives.
        if ( collageDialog != null ) {
            collageDialog.dismiss();
        }
        return;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 301:
            if (resultCode == Activity.RESULT_OK) {
                if (data!=null) {
                    // Re-reads the selection, because the model's selected eye may differ from
                    // when the picker was opened.
                    selectEyeIndex();
                    // A missing "choseneye" extra falls back to template 0.
                    Integer newEyeId = data.getIntExtra("choseneye", defaultEyeTemplates[0]);
                    eyeTemplates[selectedIndex] = newEyeId;
                    
                    String eyename = "";
                    // The resource name is used only as an analytics label; if the lookup fails,
                    // the label stays empty.
                    try {
                        eyename = getResources().getResourceName(eyeTemplates[selectedIndex]); 
                    } catch (Exception ex) { }
                    NiceEyesApp app = (NiceEyesApp) getApplication();
                    Tracker tracker = app.getTracker(NiceEyesApp.TrackerId.APP_TRACKER);
                    tracker.send(new HitBuilders.EventBuilder().setCategory("ProcessImage").setAction("Eyetemplate").setLabel(eyename).build());

                    eyeChangeCount++;
                    // Shows the interstitial on the 4th, 12th, 20th and 30th change. Once the
                    // count passes 100 it resets to 0, so change 101 is followed by count 1 and
                    // the cycle repeats.
                    if ( interstitialEnabled && (eyeChangeCount==4 || eyeChangeCount==12 || eyeChangeCount==20 || eyeChangeCount==30) ) {
                        showInterstitialAd();
                    }
                    if (eyeChangeCount>100) eyeChangeCount=0;
                    
                    startProcessing();
                }
            }
            break;
        }
    }
    
    // ************** Processing is finished ************************

    public void setProcessedBitmaps(Bitmap outBitmap, Bitmap outDisplayBitmap) {
        // Null results are still stored and displayed, and each one is reported as an analytics
        // error event.
        sourceBitmap = outBitmap;
        displayBitmap = outDisplayBitmap;
        if (sourceBitmap == null) {
            NiceEyesApp app = (NiceEyesApp) getApplication();
            Tracker tracker = app.getTracker(NiceEyesApp.TrackerId.APP_TRACKER);
            tracker.send(new HitBuilders.EventBuilder().setCategory("AppError").setAction("ImageProcessNullReturn").setLabel("bmp_src").build());
        }
        if (displayBitmap == null) {
            NiceEyesApp app = (NiceEyesApp) getApplication();
            Tracker tracker = app.getTracker(NiceEyesApp.TrackerId.APP_TRACKER);
            tracker.send(new HitBuilders.EventBuilder().setCategory("AppError").setAction("ImageProcessNullReturn").setLabel("bmp_display").build());
        }
            
        if (displayMatrix == null) { // First time around
            displayMatrix = new Matrix();
        } else {
            displayMatrix = imageView.getDisplayMatrix();
        }
        // An identity matrix is passed as null, as on the first result, so the view applies its
        // fit-to-screen display. Later results pass the view's own matrix back, which keeps the
        // current zoom and pan.
        imageView.setImageBitmap(displayBitmap, displayMatrix.isIdentity() ? null : displayMatrix, -1, -1);
        imageView.invalidate();
    }
    
    private void resetSettings() {
        // Sets every setting to its default, allocating fresh eyeSlotCount-long arrays. Slot c
        // takes defaultEyeTemplates[c], which needs at least eyeSlotCount entries there.
        collageType = defaultCollageType;
        borderColor = defaultBorderColor;
        borderWidth = defaultBorderWidth;
        warpAmounts = new int[eyeSlotCount];
        backgrounds = new int[eyeSlotCount];
        eyeTemplates = new int[eyeSlotCount];
        eyeIntensities = new int[eyeSlotCount];
        for (int c = 0; c < eyeSlotCount; ++c) {
            warpAmounts[c] = defaultWarpAmount;
            backgrounds[c] = defaultBackground;
            eyeTemplates[c] = defaultEyeTemplates[c];
            eyeIntensities[c] = defaultEyeIntensity;
        }
    }
    
    private void validateSettings() {
        //! \brief Makes sure the configuration settings are all within acceptable bounds.
        boolean invalidSetting = false;
        
        // If any of the arrays are missing or too small set them all to defaults:
        if ( backgrounds==null || warpAmounts==null || eyeTemplates==null || eyeIntensities==null ) {
            resetSettings();
            return;
        }
        int thisCount = faceModel.getEyeCount();
        if ( thisCount > backgrounds.length ) invalidSetting = true;
        else if ( thisCount > warpAmounts.length ) invalidSetting = true;
        else if ( thisCount > eyeTemplates.length ) invalidSetting = true;
        else if ( thisCount > eyeIntensities.length ) invalidSetting = true;
        
        if ( invalidSetting ) {
            resetSettings();
        } else {
            // Clamps only the first thisCount slots, plus the collage type and border width. For
            // example, warp 12 becomes 9 and background -1 becomes 0. Templates and border colour
            // are not range-checked.
            if ( collageType < 0 ) collageType = 0;
            if ( collageType > maxCollageType ) collageType = maxCollageType;
            
            if ( borderWidth < minBorderWidth ) borderWidth = minBorderWidth;
            if ( borderWidth > maxBorderWidth ) borderWidth = maxBorderWidth;
            
            // Clamp the array values to their bounds:
            for (int c=0; c<thisCount; ++c) {
                if(backgrounds[c]  < minBackground) backgrounds[c] = minBackground;
                if(backgrounds[c]  > maxBackground) backgrounds[c] = maxBackground;
                if(eyeIntensities[c]  < minEyeIntensity) eyeIntensities[c] = minEyeIntensity;
                if(eyeIntensities[c]  > maxEyeIntensity) eyeIntensities[c] = maxEyeIntensity;
                if(warpAmounts[c]  < minWarpAmount) warpAmounts[c] = minWarpAmount;
                if(warpAmounts[c]  > maxWarpAmount) warpAmounts[c] = maxWarpAmount;
            }
        }
    }
    
    public void startProcessing() {
        // Settings must be clamped before they are handed to the task.
        validateSettings();
        // A new task is built on every call, with the current array references and the current
        // source bitmap, which may be null.
        editTask = new ProcessImageTask(this, fileName, facePoints, faceModel,
                eyeTemplates, backgrounds, warpAmounts, eyeIntensities, sourceBitmap);
        editTask.execute();
    }
    
    // ******************* Progress dialog for image processing ******************
    
    final void showProgressDialog() {
        // A new dialog is built only when none is showing, so repeated calls while one is visible
        // do nothing.
        if (progressDialog == null || progressDialog.isShowing()==false) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            progressDialog.setTitle(getString(R.string.dialog_progress_title_editimage));
            progressDialog.setMessage(getString(R.string.dialog_progress_msg_editimage));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user can cancel with back; ProgressCancelListener receives that event.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    final void dismissProgressDialog() {
        // Dismisses the dialog only when it is showing, then always clears the static slot.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    // ****************** Image Processing C code ******************
    
    static native int processimage( Bitmap bmdisp, Bitmap orig, Bitmap overlay,
            final float lEyeX, final float lEyeY, final float rEyeX, final float rEyeY, final float eyeWidth, final float eyeRadius, 
            final float browLTop, final float browLBot, final float browRTop, final float browRBot, final float cropLeft, final float cropTop, final float cropRight, final float cropBot,
            final int backgroundType, final int eyeWarp, final int eyeIntensity );
}
