/*
 * Shows a series of tips, one at a time, in an AlertDialog, each with a text, an optional image
 * and an optional overlay. newInstance packs three arrays into the fragment arguments,
 * onCreateDialog reads them back, builds the dialog and wires the positive button, and showTip
 * refreshes title, text and images for currentIndex. The texts array sets the number of tips;
 * images may be shorter, and tips past its end show text only.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class TipDialogFragment extends DialogFragment
{
    /**
     * Parallel arrays indexed by currentIndex; types needs an entry for every index that images
     * covers.
     */
    private int[] images = null;
    private String[] texts = null;
    private int[] types = null;
    private int count = 0;
    private int currentIndex;

    private TextView textView;
    private ImageView imageView;
    private ImageView overlayView;

    public static TipDialogFragment newInstance(int[] images, String texts[], int[] types)
    {
        final TipDialogFragment frag = new TipDialogFragment();
        final Bundle args = new Bundle();
        args.putIntArray("images", images);
        args.putStringArray("text", texts);
        args.putIntArray("type", types);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().setLayout(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        images = getArguments().getIntArray("images");
        texts = getArguments().getStringArray("text");
        types = getArguments().getIntArray("type");
        // texts must not be null, as its length sets count; a single tip gets a plain "Tip" title
        // and a Done button.
        count = texts.length;
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_tips, null);
        builder.setView(view);
        textView = (TextView) view.findViewById(R.id.text);
        imageView = (ImageView) view.findViewById(R.id.image);
        overlayView = (ImageView) view.findViewById(R.id.imageoverlay);
        currentIndex = 0;
        String title = "Tip";
        if(count > 1)
            title += ": " + (1 + currentIndex) + " of " + count;
        int nextBtnID = (count >= 2) ? R.string.dialog_btn_next : R.string.dialog_btn_done;
        // The builder's empty listener only makes the button exist; its click handling is replaced
        // below.
        builder.setTitle(title).setPositiveButton(nextBtnID, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id) {}
        });
        final AlertDialog alertDialog = builder.create();
        // The dialog must be shown before getButton returns the button. Replacing the button's own
        // click listener stops AlertDialog from dismissing on each tap, so the dialog stays open
        // while tips advance.
        alertDialog.show();
        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                // With three tips, taps move the index to 1, then to 2, where the label becomes
                // Done, and the third tap reaches 3 and dismisses.
                currentIndex++;
                if(currentIndex >= count)
                {
                    if(alertDialog != null && alertDialog.isShowing())
                        alertDialog.dismiss();
                }
                else
                {
                    if(currentIndex == count - 1)
                        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.dialog_btn_done);
                    else
                        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.dialog_btn_next);
                    showTip();
                }
            }
        });
        showTip();
        return alertDialog;
    }

    private void showTip()
    {
        // During the call from onCreateDialog the fragment's dialog may not be assigned yet, so
        // the builder's title covers that first tip.
        Dialog dlg = getDialog();
        if(dlg != null)
        {
            String title = "Tip";
            if(count > 1)
                title += ": " + (1 + currentIndex) + " of " + count;
            dlg.setTitle(title);
        }
        textView.setText(texts[currentIndex]);
        Bitmap bmp, overlayBmp;
        if(currentIndex < images.length)
        {
            // Both bitmaps are requested at a pixel size derived from dp, 256 dp for the tip image
            // and 50 dp for the overlay, decoded as RGB_565.
            final int imageSize = (int)AppUtils.dpToPx(256, getResources());
            bmp = BitmapLoader.decodeResource(getResources(), images[currentIndex], imageSize, imageSize, Bitmap.Config.RGB_565);
            imageView.setImageBitmap(bmp);
            imageView.setVisibility(View.VISIBLE);
            // Type 1 overlays a cross, type 2 a tick, and any other positive value an empty
            // overlay. Zero or negative hides the overlay.
            if(types[currentIndex] > 0)
            {
                final int overlaySize = (int)AppUtils.dpToPx(50, getResources());
                if (types[currentIndex] == 1)
                    overlayBmp = BitmapLoader.decodeResource(getResources(), R.drawable.ic_cross, overlaySize, overlaySize, Bitmap.Config.RGB_565);
                else if (types[currentIndex] == 2)
                    overlayBmp = BitmapLoader.decodeResource(getResources(), R.drawable.ic_tick, overlaySize, overlaySize, Bitmap.Config.RGB_565);
                else
                    overlayBmp = null;
                overlayView.setImageBitmap(overlayBmp);
                overlayView.setVisibility(View.VISIBLE);
            }
            else
            {
                overlayView.setImageBitmap(null);
                overlayView.setVisibility(View.GONE);
            }
        }
        else
        {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
            overlayView.setImageBitmap(null);
            overlayView.setVisibility(View.GONE);
        }
    }
}
