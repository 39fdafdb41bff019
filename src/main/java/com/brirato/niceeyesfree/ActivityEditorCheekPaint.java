/*
 * Edits cheek paint settings held in the inherited eyeParams object and calls startProcessing
 * whenever a value actually changes. Two seek bars map the stored blend and size floats onto a
 * 0..100 progress scale and back, and they apply a new value only when a touch ends. A pair of
 * radio buttons picks the blend mode, and a dialog picks which cheeks later image picks apply to.
 * The image chooser is launched with a fixed request code, and its result writes the chosen asset
 * name into one or both cheeks, dropping the cached bitmap of each cheek whose asset changed.
 */
package com.brirato.niceeyesfree;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityEditorCheekPaint  extends ActivityEditorBase {

    private final String tagName = "ActivityEditorCheekPaint";

    @Override
    protected final String getLogTagName() { return tagName; }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_editorcheekpaint;
    }

    /**
     * Size range of the bar: progress 0 maps to 0.7 and progress 100 to 1.7, so one progress step
     * is 0.01.
     */
    private final float minSize = 0.7f;
    private final float maxSize = 1.7f;
    /**
     * Last progress reported by the size bar, kept as a field because the value is only applied
     * once the touch ends.
     */
    int sizeProgress = 0;

    /**
     * Blend range of the bar: progress 0 maps to 0.1 and 100 to 0.9, so each step is 0.008.
     */
    private final float minBlend = 0.1f;
    private final float maxBlend = 0.9f;
    int blendProgress = 0;

    /**
     * Shared maximum of both bars; the conversions below multiply and divide by a literal 100f,
     * which must stay equal to this.
     */
    private final int maxProgress = 100;

    // -------------------------------------------
    // Activity Life-Cycle event Handlers
    // -------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Blend use is switched on every time this editor is created, before any slider change can
        // trigger processing.
        eyeParams.useBlend = true;

        checkBlendModeRadio();

        SeekBar blendSeekBar = (SeekBar) findViewById(R.id.seekbar_blend);
        blendSeekBar.setMax(maxProgress);
        // Inverse of the mapping in onStopTrackingTouch: a stored blend of 0.5 gives (0.5 - 0.1) /
        // 0.8 * 100, about 50, with the int cast truncating the fraction. The listener is attached
        // afterwards, so this first setProgress does not reach it.
        blendProgress = (int) (((eyeParams.cheekBlend - minBlend) / (maxBlend - minBlend)) * 100f);
        blendSeekBar.setProgress(blendProgress);
        blendSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only remembers the position, so dragging does not reprocess on every step;
                // programmatic setProgress calls, as in the reset button, also land here.
                blendProgress = progress;
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Example: progress 50 gives 0.1 + 0.5 * 0.8 = 0.5. The exact float comparison
                // skips reprocessing when the bar is released at the value already stored.
                float newBlend = minBlend + ((float) blendProgress / 100f) * (maxBlend - minBlend);
                if (eyeParams.cheekBlend != newBlend) {
                    eyeParams.cheekBlend = newBlend;
                    startProcessing();
                }
            }
        });

        SeekBar sizeSeekBar = (SeekBar) findViewById(R.id.seekbar_size);
        sizeSeekBar.setMax(maxProgress);
        // Same mapping for size: a stored 1.0 gives (1.0 - 0.7) / 1.0 * 100, about 30 after
        // truncation.
        sizeProgress = (int) (((eyeParams.cheekSize - minSize) / (maxSize - minSize)) * 100f);
        sizeSeekBar.setProgress(sizeProgress);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeProgress = progress;
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Example: progress 30 gives 0.7 + 0.30 * 1.0 = 1.0.
                float newSize = minSize + ((float) sizeProgress / 100f) * (maxSize - minSize);
                if (eyeParams.cheekSize != newSize) {
                    eyeParams.cheekSize = newSize;
                    startProcessing();
                }
            }
        });

        // The editor opens with the slider panel hidden and the floating button shown.
        setSlidersVisible(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // -------------------------------------------
    // Local Functions
    // -------------------------------------------

    // check the correct radio button corresponding to the current blend mode index
    private void checkBlendModeRadio() {
        RadioButton radioButton = null;
        // Mode 0 is overlay and 1 is merge, the same mapping radioBlendModeOnClick writes; any
        // other value leaves both radios untouched.
        switch (eyeParams.blendMode) {
            case 0: radioButton = (RadioButton) findViewById(R.id.radiobutton_overlay); break;
            case 1: radioButton = (RadioButton) findViewById(R.id.radiobutton_merge); break;
        }
        if (radioButton != null)
            radioButton.setChecked(true);
    }

    /**
     * Shows exactly one of the slider panel and the floating button; either view may be absent
     * from the layout and is then skipped.
     */
    private void setSlidersVisible(boolean visible) {
        int visibility1 = View.GONE;
        int visibility2 = View.VISIBLE;
        if (visible) {
            visibility1 = View.VISIBLE;
            visibility2 = View.GONE;
        }
        LinearLayout slidersLayout = (LinearLayout) findViewById(R.id.layout_seekbars);
        if (slidersLayout != null) {
            slidersLayout.setVisibility(visibility1);
        }

        FloatingActionButton buttonFloating = (FloatingActionButton) findViewById(R.id.buttonFloating);
        if (buttonFloating != null) {
            buttonFloating.setVisibility(visibility2);
        }
    }

    // -------------------------------------------
    // UI Event Handlers
    // -------------------------------------------

    public void ButtonImageOnClick(View view) {
        Intent dialogIntent = new Intent(ActivityEditorCheekPaint.this, ActivityChooserCheekPaint.class);
        // This request code must match the one checked in onActivityResult, or the chosen asset is
        // ignored.
        startActivityForResult(dialogIntent, 30921);
    }

    public void ButtonSlidersOnClick(View view) {
        // toggle between sliders and floating button
        LinearLayout seekBarLayout = (LinearLayout) findViewById(R.id.layout_seekbars);
        if (seekBarLayout != null) {
            // Flips the current state: visible sliders get hidden, while invisible or gone sliders
            // get shown.
            boolean slidersVisible = seekBarLayout.getVisibility() != View.VISIBLE;
            setSlidersVisible(slidersVisible);
        }
    }

    /**
     * Restores blend 0.5, size 1.0 and merge mode, then moves the bars and radio to match.
     * setProgress notifies the bar listeners, which only update the progress fields; no touch
     * ends, so processing is started here directly and unconditionally.
     */
    public void ButtonResetSlidersOnClick(View view) {
        eyeParams.cheekBlend = 0.5f;
        eyeParams.cheekSize = 1.0f;
        eyeParams.blendMode = 1;

        SeekBar blendSeekbar = (SeekBar) findViewById(R.id.seekbar_blend);
        blendSeekbar.setProgress((int) (((eyeParams.cheekBlend - minBlend) / (maxBlend - minBlend)) * 100f));

        SeekBar sizeSeekbar = (SeekBar) findViewById(R.id.seekbar_size);
        sizeSeekbar.setProgress((int) (((eyeParams.cheekSize - minSize) / (maxSize - minSize)) * 100f));

        // check the correct radio
        checkBlendModeRadio();

        startProcessing();
    }

    public void radioBlendModeOnClick(View view)
    {
        // A click on an already checked radio still arrives here; only a checked state leads to a
        // mode write.
        boolean checked = ((RadioButton) view).isChecked();

        if (checked) {

            int blendModePrev = eyeParams.blendMode;

            switch (view.getId()) {
                case R.id.radiobutton_overlay:
                    eyeParams.blendMode = 0;
                    break;

                case R.id.radiobutton_merge:
                    eyeParams.blendMode = 1;
                    break;

            }

            // Reprocess only when the mode really changed, so clicking the current radio again
            // does nothing.
            if (blendModePrev != eyeParams.blendMode) {
                startProcessing();
            }
        }
    }

    /**
     * Opens a single-choice dialog over three cheek modes whose indices 0, 1 and 2 are stored
     * directly as cheekMode. Each item click writes cheekMode at once, so the mode is live before
     * the dialog closes; Cancel writes back the value captured on opening, and OK keeps the latest
     * pick.
     */
    public void ButtonModeOnClick(View view) {

        DialogInterface.OnClickListener clickListener;

        // init the mode as the current
        final int mode = eyeParams.cheekMode;

        // fetch accent color for the mode help snackbar background
        @ColorInt final int accentColor = ContextCompat.getColor(this, R.color.accent);

        // setup options
        CharSequence[] items = { getResources().getString(R.string.mode_bothcheeks), getResources().getString(R.string.mode_rightcheek), getResources().getString(R.string.mode_leftcheek) };

        // init listener
        clickListener = new DialogInterface.OnClickListener() {
            boolean modeChanged = false;

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The DialogInterface button constants are negative, so they cannot clash with the
                // item indices 0 to 2 that reach the default branch.
                switch (which) {
                    // negative -> restore the previous mode
                    case DialogInterface.BUTTON_NEGATIVE:
                        eyeParams.cheekMode = mode;
                        break;

                    // positive -> keep the mode and show its help the first time
                    case DialogInterface.BUTTON_POSITIVE:

                        // -> load shared prefs
                        final SharedPreferences settings = getSharedPreferences(NiceEyesApp.getPrefsName(), Activity.MODE_PRIVATE);

                        // display mode help only the first time
                        if (settings.getBoolean("cpmodehelp", true)) {

                            // -> save status to SharedPreferences
                            SharedPreferences.Editor settingsEditor = settings.edit();
                            // The flag is cleared and committed before the help is shown, so the
                            // hint appears once; a missing key reads as true, which means the
                            // first time.
                            settingsEditor.putBoolean("cpmodehelp", false);
                            settingsEditor.commit();

                            // -> show mode help
                            String modeHelp = "";
                            // The help follows the mode picked in this dialog, since item clicks
                            // have already stored it.
                            switch (eyeParams.cheekMode) {
                                case 0: modeHelp = getResources().getString(R.string.mode_bothcheeks_help); break;
                                case 1: modeHelp = getResources().getString(R.string.mode_rightcheek_help); break;
                                case 2: modeHelp = getResources().getString(R.string.mode_leftcheek_help); break;
                            }
                            Snackbar sb = Snackbar.make(findViewById(R.id.snackbarPosition), modeHelp, Snackbar.LENGTH_SHORT);
                            View sbView = sb.getView();
                            // Accent background with white text for the help bar.
                            sbView.setBackgroundColor(accentColor);
                            ((TextView) sbView.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                            sb.show();

                        }
                        break;

                    // otherwise save the new mode and set modeChanged
                    default:
                        // Choosing the starting mode again restores it.
                        eyeParams.cheekMode = which;
                        if (mode != which) {
                            modeChanged = true;
                        } else {
                            modeChanged = false;
                        }
                        break;
                }

            }
        };

        // init dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditorCheekPaint.this);
        builder.setTitle(R.string.dialog_selecttattoomode_title);
        builder.setSingleChoiceItems(items, eyeParams.cheekMode, clickListener);
        builder.setPositiveButton(R.string.dialog_btn_ok, clickListener);
        builder.setNegativeButton(R.string.dialog_btn_cancel, clickListener);
        cancelAsNegative(builder, clickListener);

        // show dialog
        AlertDialog alertDialog = builder.create();
        Window dialogWindow = alertDialog.getWindow();
        // Clearing the dim flag leaves the screen behind the dialog undimmed while modes are
        // tried.
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.show();
    }

    // --------------------------------------
    // Event Handlers
    // --------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Results with another request code, a non-OK result or no data are ignored.
        if (requestCode == 30921 && resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            // Load the result
            String chosenAsset = imageReturnedIntent.getStringExtra("paintasset");

            // edit based on mode
            if (eyeParams.cheekMode == 1 || eyeParams.cheekMode == 0) {
                // The cached bitmap is cleared only when the asset name differs, so picking the
                // same asset again keeps the loaded bitmap.
                if (eyeParams.leftCheekImage.equals(chosenAsset) == false) {
                    eyeParams.leftCheekImage = chosenAsset;
                    leftCheekBitmap = null;
                }
            }
            if (eyeParams.cheekMode == 2 || eyeParams.cheekMode == 0) {
                if (eyeParams.rightCheekImage.equals(chosenAsset) == false) {
                    eyeParams.rightCheekImage = chosenAsset;
                    rightCheekBitmap = null;
                }
            }
        }

    }

}
