/*
 * Edits the background settings in eyeParams and triggers a fresh render through startProcessing
 * from ActivityEditorBase. Two seekbars map progress 0 to 100 linearly onto brightness from -0.25
 * to 0.25 and contrast from 0.25 to 1.75. A single-choice dialog sets backgroundMode. A redraw is
 * started only when a value actually changes: when a slider is released, when OK is pressed after
 * a changed pick, or when the sliders are reset. The slider panel starts hidden, and the floating
 * button and ButtonSlidersOnClick swap it in and out.
 */
package com.brirato.niceeyesfree;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ActivityEditorBackground extends ActivityEditorBase
{
    private final String tag = "ActivityEditorBackground";
    @Override
    protected final String getLogTagName() { return "ActivityEditorBackground"; }
    @Override
    protected final int getLayoutResId() { return R.layout.activity_editorbackground; }

    /**
     * Each min/max pair sets the value range that seekbar progress 0 to maxProgress covers;
     * progress 50 gives the midpoint, 0.0 for brightness and 1.0 for contrast.
     */
    float brightnessMin = -0.25f;
    float brightnessMax = 0.25f;
    int brightnessProgress = 0;

    float contrastMin = 0.25f;
    float contrastMax = 1.75f;
    int contrastProgress = 0;

    /**
     * The seekbar resolution, used both to map values to progress and to map progress back to
     * values.
     */
    private final int maxProgress = 100;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SeekBar seekBarBrightness = (SeekBar)findViewById(R.id.seekbar_brightness);
        seekBarBrightness.setMax(maxProgress);
        // Maps the value to progress, with the int cast truncating; for example brightness 0.1
        // gives (0.1 + 0.25) / 0.5 * 100 = 70.
        brightnessProgress = (int)((eyeParams.backgroundBrightness - brightnessMin) / (brightnessMax - brightnessMin) * maxProgress);
        seekBarBrightness.setProgress(brightnessProgress);
        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the position is stored while dragging; the value is computed and rendered
                // on release, so a drag triggers at most one redraw.
                brightnessProgress = progress;
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The inverse mapping: progress 70 gives 0.7 * 0.5 - 0.25 = 0.1.
                float newBrightness = (float) brightnessProgress / (float) maxProgress * (brightnessMax - brightnessMin) + brightnessMin;
                // A touch that ends where the value already is starts no redraw.
                if (eyeParams.backgroundBrightness != newBrightness) {
                    eyeParams.backgroundBrightness = newBrightness;
                    startProcessing();
                }
            }
        });


        SeekBar seekBarContrast = (SeekBar)findViewById(R.id.seekbar_contrast);
        seekBarContrast.setMax(maxProgress);
        // Contrast 1.0 gives (1.0 - 0.25) / 1.5 * 100 = 50.
        contrastProgress = (int)((eyeParams.backgroundContrast - contrastMin) / (contrastMax - contrastMin) * maxProgress);
        seekBarContrast.setProgress(contrastProgress);
        seekBarContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                contrastProgress = progress;
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 50 gives 0.5 * 1.5 + 0.25 = 1.0.
                float newContrast = (float) contrastProgress / (float) maxProgress * (contrastMax - contrastMin) + contrastMin;
                if (eyeParams.backgroundContrast != newContrast) {
                    eyeParams.backgroundContrast = newContrast;
                    startProcessing();
                }
            }
        });

        // The screen opens with the sliders hidden and the floating button shown.
        setSlidersVisible(false);
    }

    /**
     * The slider panel and the floating button always get opposite visibility, so one of them is
     * on screen at a time; either view is skipped if the layout lacks it.
     */
    private void setSlidersVisible(boolean isVisible)
    {
        int layoutVisibility = isVisible ? View.VISIBLE : View.GONE;
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.layout_seekbars);
        if (linearLayout != null)
        {
            linearLayout.setVisibility(layoutVisibility);
        }

        layoutVisibility = isVisible ? View.GONE : View.VISIBLE;
        FloatingActionButton floatingButtonSliders = (FloatingActionButton)findViewById(R.id.buttonFloating);
        if (floatingButtonSliders != null)
        {
            floatingButtonSliders.setVisibility(layoutVisibility);
        }
    }


    // UI Event Handlers
    // /////////////////////////////////////////////////////////////////////////////////////////

    public void ButtonBackgroundOnClick(View view)
    {
        // This value is captured so Cancel can restore it, because list picks write
        // eyeParams.backgroundMode at once.
        int currentBackground = eyeParams.backgroundMode;

        // The same listener serves the list items, OK and Cancel. Its selectionChanged flag
        // belongs to this one dialog and starts false each time the dialog opens.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            private boolean selectionChanged = false;
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        // Rendering waits for OK, and happens only if the last pick differs from
                        // the mode the dialog opened with.
                        if (selectionChanged) {
                            startProcessing();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                        // Cancel puts back the starting mode without rendering, because list picks
                        // only changed the field and never redrew.
                        eyeParams.backgroundMode = currentBackground;
                        break;
                    default: // A list item was picked
                        // Picking the starting entry again restores it and clears the flag, since
                        // no redraw has happened yet and the preview still shows that background.
                        eyeParams.backgroundMode = which;
                        if (currentBackground != which) {
                            selectionChanged = true;
                        }
                        else {
                            selectionChanged = false;
                        }
                        break;
                }
            }
        };

        String optionBackgroundColor = getResources().getString(R.string.bg_color);
        String optionBackgroundGrey = getResources().getString(R.string.bg_grey);
        String optionBackgroundSepia = getResources().getString(R.string.bg_sepia);
        // The entry order fixes the mode values: a pick at index 0, 1 or 2 is stored as
        // backgroundMode 0, 1 or 2.
        String[] optionEntries = {optionBackgroundColor, optionBackgroundGrey, optionBackgroundSepia };
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_selectbg_title);
        // The current mode is preselected, so it must be a valid index into the three entries.
        builder.setSingleChoiceItems(optionEntries, eyeParams.backgroundMode, listener);
        builder.setPositiveButton(R.string.dialog_btn_ok, listener);
        builder.setNegativeButton(R.string.dialog_btn_cancel, listener);
        cancelAsNegative(builder, listener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        // Dimming is removed so the preview behind the dialog stays fully visible.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }


    /**
     * Resets both values to neutral, brightness 0.0 and contrast 1.0, which both map to progress
     * 50, and always renders again.
     */
    public void ButtonResetSlidersOnClick(View view)
    {
        eyeParams.backgroundBrightness = 0.0f;
        eyeParams.backgroundContrast = 1.0f;

        SeekBar seekBarBrightness = (SeekBar)findViewById(R.id.seekbar_brightness);
        int progress = (int) ((eyeParams.backgroundBrightness - brightnessMin) / (brightnessMax - brightnessMin) * maxProgress);
        // setProgress from code calls onProgressChanged, which keeps brightnessProgress in step,
        // but not onStopTrackingTouch, so the listener starts no extra redraw.
        seekBarBrightness.setProgress(progress);

        SeekBar seekBarContrast = (SeekBar)findViewById(R.id.seekbar_contrast);
        progress = (int) ((eyeParams.backgroundContrast - contrastMin) / (contrastMax - contrastMin) * maxProgress);
        seekBarContrast.setProgress(progress);

        // One render covers both reset values.
        startProcessing();
    }

    /**
     * Toggles the slider panel by its current visibility; nothing happens if the layout has no
     * panel.
     */
    public void ButtonSlidersOnClick(View v)
    {
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.layout_seekbars);
        if (linearLayout != null)
        {
            int visibility = linearLayout.getVisibility();
            if (visibility == View.VISIBLE)
            {
                setSlidersVisible(false);
            }
            else
            {
                setSlidersVisible(true);
            }
        }
    }

}
