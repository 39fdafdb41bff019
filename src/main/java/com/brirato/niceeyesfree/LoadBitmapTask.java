/*
 * AsyncTask that optionally shows the view's loading dialog, decodes the whole photo on a worker
 * thread, then on the UI thread dismisses the dialog and passes the BitmapResult, which may carry
 * an error status, to the view.
 */
package com.brirato.niceeyesfree;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;

/**
 * Decodes the photo for SurfaceViewLocateFace off the UI thread, at most the view's pixel count,
 * and hands the result to the view's onBitmapLoaded.
 */
final class LoadBitmapTask extends AsyncTask<Void, Void, BitmapResult> {
    private final SurfaceViewLocateFace view;
    private final String path;
    private final int width, height;
    private final boolean showDialog;

    LoadBitmapTask(SurfaceViewLocateFace view, String path, int width, int height, boolean showDialog) {
        this.view = view;
        this.path = path;
        this.width = width;
        this.height = height;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog)
            view.showLoadingDialog();
    }

    @Override
    protected BitmapResult doInBackground(Void... params) {
        // Limits are width times height pixels at four bytes each, matching ARGB_8888; a 1080 by
        // 1920 view gives 2,073,600 pixels and 8,294,400 bytes.
        return BitmapLoader.decodeFile(path, null, width * height, width * height * 4, false, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onPostExecute(BitmapResult result) {
        view.dismissLoadingDialog();
        view.onBitmapLoaded(result);
    }
}
