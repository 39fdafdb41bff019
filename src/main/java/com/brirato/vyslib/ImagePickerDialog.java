/*
 * Builds an alert dialog around a grid of image thumbnails and reports a tapped cell through
 * OnImagePickedListener. newInstance stores the paths, title and request code in the fragment's
 * arguments, and onCreateDialog reads them back each time the dialog is built. The grid adapter is
 * static and shared by every instance, so it is built on the first opening and reused until
 * releaseDlgImages clears it.
 */
package com.brirato.vyslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * A dialog with a grid of asset images. The position picked goes to the listener together with
 * the request code that the dialog was made with.
 */
public final class ImagePickerDialog extends DialogFragment
{
    public interface OnImagePickedListener
    {
        void onImagePicked(int which, int reqCode);
    }

    /**
     * Used both as the adapter's cell size and, through AppUtils.dpToPx, as the grid's column
     * width.
     */
    private final static int cellSize = 100; // dp

    /**
     * The grid's thumbnails are kept between openings until releaseDlgImages drops them.
     */
    private static BitmapGridAdapter gridAdapter = null;

    /**
     * Not kept in the arguments, so a dialog rebuilt by the system has none until onCreateDialog
     * falls back to the activity.
     */
    private OnImagePickedListener listener;

    public static ImagePickerDialog newInstance(final OnImagePickedListener listener, final String[] imagePaths,
                                                final String title, final int reqCode)
    {
        final ImagePickerDialog dialog = new ImagePickerDialog();
        dialog.listener = listener;
        final Bundle args = new Bundle();
        args.putStringArray("paths", imagePaths);
        args.putString("title", title);
        args.putInt("reqcode", reqCode);
        dialog.setArguments(args);
        return dialog;
    }

    public static void releaseDlgImages()
    {
        gridAdapter = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        if (listener == null)
            listener = (OnImagePickedListener) getActivity();
        final int reqCode = getArguments().getInt("reqcode");
        // Reuses the thumbnails of an earlier opening, and reads the paths again only after the
        // adapter has been cleared.
        if (gridAdapter == null)
            gridAdapter = new BitmapGridAdapter(getActivity(), getArguments().getStringArray("paths"), null,
                    cellSize, cellSize, ImageView.ScaleType.CENTER_CROP);
        final GridView grid = new GridView(getActivity());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) AppUtils.dpToPx(cellSize, getResources()));
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
            {
                // The captured reqCode lets one listener tell apart dialogs opened for different
                // purposes.
                listener.onImagePicked(position, reqCode);
            }
        });
        return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("title")).setView(grid).create();
    }
}
