/*
 * Edits eye colour settings kept in the inherited eyeParams object and triggers startProcessing
 * when a value changes. Two seek bars translate the stored blend (0..1) and scale (0.7..1.7) onto
 * a 0..100 progress scale, applying the new value only when a touch ends. A dialog chooses whether
 * later colour picks affect both eyes, the right or the left. The colour chooser's result is
 * written as a set and id pair into the eyes that mode covers, clearing each changed eye's cached
 * bitmap and sending one tracking event when anything changed.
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
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityEditorEyeColor extends ActivityEditorBase {

    private final String tagName = "ActivityEditorEyeColor";

    @Override
    protected final String getLogTagName() { return tagName; }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_editoreyecolor;
    }

    /**
     * Scale range of the bar: progress 0 maps to 0.7 and progress 100 to 1.7.
     */
    private final float minSize = 0.7f;
    private final float maxSize = 1.7f;
    int sizeProgress = 0;

    /**
     * Blend spans the full 0..1, so progress divided by 100 is the blend itself.
     */
    private final float minBlend = 0.0f;
    private final float maxBlend = 1.0f;
    int blendProgress = 0;

    /**
     * Shared bar maximum; the conversions use a literal 100f that must match it.
     */
    private final int maxProgress = 100;

    // -------------------------------------------
    // Activity Life-Cycle event Handlers
    // -------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SeekBar blendSeekBar = (SeekBar) findViewById(R.id.seekbar_blend);
        blendSeekBar.setMax(maxProgress);
        // A stored blend of 0.5 gives 0.5 / 1.0 * 100 = 50. The listener is attached only after
        // this setProgress, so it is not notified of the initial value.
        blendProgress = (int) (((eyeParams.eyeBlend - minBlend) / (maxBlend - minBlend)) * 100f);
        blendSeekBar.setProgress(blendProgress);
        blendSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only records the position, and the value is applied when the touch ends;
                // programmatic setProgress calls from the reset button also land here.
                blendProgress = progress;
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Example: progress 50 gives 0 + 0.5 * 1.0 = 0.5. The exact float comparison
                // avoids reprocessing when the bar is released at the stored value.
                float newBlend = minBlend + ((float) blendProgress / 100f) * (maxBlend - minBlend);
                if (eyeParams.eyeBlend != newBlend) {
                    eyeParams.eyeBlend = newBlend;
                    startProcessing();
                }
            }
        });

        SeekBar sizeSeekBar = (SeekBar) findViewById(R.id.seekbar_size);
        sizeSeekBar.setMax(maxProgress);
        // A stored scale of 1.0 gives (1.0 - 0.7) / 1.0 * 100, about 30 once the int cast
        // truncates.
        sizeProgress = (int) (((eyeParams.eyeScale - minSize) / (maxSize - minSize)) * 100f);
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
                if (eyeParams.eyeScale != newSize) {
                    eyeParams.eyeScale = newSize;
                    startProcessing();
                }
            }
        });

        // The editor opens with the sliders hidden and the floating button shown.
        setSlidersVisible(false);
    }

    // -------------------------------------------
    // Local Functions
    // -------------------------------------------

    private void setSlidersVisible(boolean visible) {
        // Exactly one of the slider panel and the floating button is shown; either view may be
        // missing from the layout and is then skipped.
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

    public void ButtonColorOnClick(View view) {
        Intent dialogIntent = new Intent(ActivityEditorEyeColor.this, ActivityChooserEyeColor.class);
        // 301 must match the request code checked in onActivityResult.
        startActivityForResult(dialogIntent, 301);
    }

    public void ButtonSlidersOnClick(View view) {
        // toggle between sliders and floating button
        LinearLayout seekBarLayout = (LinearLayout) findViewById(R.id.layout_seekbars);
        if (seekBarLayout != null) {
            // Visible sliders get hidden, while invisible or gone ones get shown.
            boolean slidersVisible = seekBarLayout.getVisibility() != View.VISIBLE;
            setSlidersVisible(slidersVisible);
        }
    }

    /**
     * Resets blend to 0.5 and scale to 1.0 and moves both bars to match. The bar listeners only
     * update the progress fields, so processing is started here unconditionally.
     */
    public void ButtonResetSlidersOnClick(View view) {
        eyeParams.eyeBlend = 0.5f;
        eyeParams.eyeScale = 1.0f;

        SeekBar blendSeekbar = (SeekBar) findViewById(R.id.seekbar_blend);
        blendSeekbar.setProgress((int) (((eyeParams.eyeBlend - minBlend) / (maxBlend - minBlend)) * 100f));

        SeekBar sizeSeekbar = (SeekBar) findViewById(R.id.seekbar_size);
        sizeSeekbar.setProgress((int) (((eyeParams.eyeScale - minSize) / (maxSize - minSize)) * 100f));

        startProcessing();
    }

    /**
     * Offers both eyes, right eye and left eye as items 0, 1 and 2, each written straight into
     * colorEditMode as it is picked. Cancel restores the mode captured on opening, and OK keeps
     * the pick.
     */
    public void ButtonModeOnClick(View view) {

        DialogInterface.OnClickListener clickListener;

        // init the mode as the current
        final int mode = eyeParams.colorEditMode;

        // fetch accent color for the mode help snackbar background
        @ColorInt final int accentColor = ContextCompat.getColor(this, R.color.accent);

        // setup options
        CharSequence[] items = { getResources().getString(R.string.mode_botheyes), getResources().getString(R.string.mode_righteye), getResources().getString(R.string.mode_lefteye) };

        // init listener
        clickListener = new DialogInterface.OnClickListener() {
            boolean modeChanged = false;

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The button constants are negative and cannot collide with the item indices 0 to
                // 2.
                switch (which) {
                    // negative -> restore the previous mode
                    case DialogInterface.BUTTON_NEGATIVE:
                        eyeParams.colorEditMode = mode;
                        break;

                    // positive -> keep the mode and show its help the first time
                    case DialogInterface.BUTTON_POSITIVE:

                        // -> load shared prefs
                        final SharedPreferences settings = getSharedPreferences(NiceEyesApp.getPrefsName(), Activity.MODE_PRIVATE);

                        // display mode help only the first time
                        if (settings.getBoolean("ecmodehelp", true)) {

                            // -> save status to SharedPreferences
                            SharedPreferences.Editor settingsEditor = settings.edit();
                            // The flag is cleared and committed before the help is shown, so the
                            // help appears only once; a missing key counts as true.
                            settingsEditor.putBoolean("ecmodehelp", false);
                            settingsEditor.commit();

                            // -> show mode help
                            String modeHelp = "";
                            // The help matches the mode just picked, since item clicks have
                            // already stored it.
                            switch (eyeParams.colorEditMode) {
                                case 0: modeHelp = getResources().getString(R.string.mode_botheyes_help); break;
                                case 1: modeHelp = getResources().getString(R.string.mode_righteye_help); break;
                                case 2: modeHelp = getResources().getString(R.string.mode_lefteye_help); break;
                            }
                            Snackbar sb = Snackbar.make(findViewById(R.id.snackbarPosition), modeHelp, Snackbar.LENGTH_SHORT);
                            View sbView = sb.getView();
                            sbView.setBackgroundColor(accentColor);
                            ((TextView) sbView.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                            sb.show();

                        }
                        break;

                    // otherwise save the new mode and set modeChanged
                    default:
                        // Choosing the starting mode again restores it.
                        eyeParams.colorEditMode = which;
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
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditorEyeColor.this);
        builder.setTitle(R.string.dialog_selectcolormode_title);
        builder.setSingleChoiceItems(items, eyeParams.colorEditMode, clickListener);
        builder.setPositiveButton(R.string.dialog_btn_ok, clickListener);
        builder.setNegativeButton(R.string.dialog_btn_cancel, clickListener);
        cancelAsNegative(builder, clickListener);

        // show dialog
        AlertDialog alertDialog = builder.create();
        Window dialogWindow = alertDialog.getWindow();
        // Leaves the preview behind the dialog undimmed.
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.show();
    }

    // --------------------------------------
    // Event Handlers
    // --------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only OK results of this request that carry data are handled.
        if (requestCode == 301 && resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            // Load the result
            Integer eyeSet = imageReturnedIntent.getIntExtra("eyeset", 1);
            // Each getIntExtra falls back to the default passed with it when the extra is absent.
            Integer eyeID = imageReturnedIntent.getIntExtra("eyeid", 8);

            boolean colorChanged = false;

            // Mode 0 updates both eyes; mode 1 writes only leftEyeIndex and mode 2 only
            // rightEyeIndex.
            if ((eyeParams.colorEditMode == 0 || eyeParams.colorEditMode == 1)) {
                // check if the eye changed
                if ((eyeParams.leftEyeIndex[0] != eyeSet) || (eyeParams.leftEyeIndex[1] != eyeID)) {
                    // Drops the cached bitmap of an eye whose set or id changed; picking the same
                    // set and id again keeps it.
                    leftEyeBitmap = null;

                    // save the eye params
                    eyeParams.leftEyeIndex[0] = eyeSet;
                    eyeParams.leftEyeIndex[1] = eyeID;

                    colorChanged = true;
                }
            }

            if (eyeParams.colorEditMode == 0 || eyeParams.colorEditMode == 2) {
                // check if the eye changed
                if ((eyeParams.rightEyeIndex[0] != eyeSet) || (eyeParams.rightEyeIndex[1] != eyeID)) {
                    rightEyeBitmap = null;

                    // save the eye params
                    eyeParams.rightEyeIndex[0] = eyeSet;
                    eyeParams.rightEyeIndex[1] = eyeID;

                    colorChanged = true;
                }
            }

            // One tracking event covers both eyes and is sent only when at least one eye changed;
            // the label reads S:<set> ID:<id>, for example S:1 ID:8.
            if (colorChanged) {
                // send tracking event - color chosen
                NiceEyesApp.trackEvent(logTag, "EyeChosen", "S:" + eyeSet + " ID:" + eyeID, this);
            }
        }

    }

}
