/*
 * Dialog item handler that writes ActivityEditor's displayBitmap to a new JPEG file, asks the
 * media scanner to index it, then shows a saved message or opens a share chooser for the file,
 * depending on the item index.
 */
package com.brirato.niceeyesfree;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ActivityEditor's save dialog: 0 writes the picture as JPEG into Pictures/<app name>/, 1 writes
 * it and shares it through a chooser.
 */
final class ShareItemListener implements DialogInterface.OnClickListener {
    private final ActivityEditor activity;

    ShareItemListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File f = StorageUtils.createMediaFile(activity, activity.getString(R.string.app_name), Environment.DIRECTORY_PICTURES, "jpg");
        Bitmap bmp = activity.displayBitmap;
        // With no storage file or nothing rendered yet, the user gets an error toast and nothing
        // is written.
        if (f == null || bmp == null) {
            AppUtils.showToast(activity.getString(R.string.error_savefailed_sd), Toast.LENGTH_LONG, activity);
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (IOException e) {
            AppUtils.showToast(activity.getString(R.string.error_savefailed_ex) + f.toString(), Toast.LENGTH_LONG, activity);
            return;
        }
        Uri uri = Uri.fromFile(f);
        // The scan broadcast lets the new picture appear in the device's media collection.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        // Any index other than 0 shares.
        if (which == 0) {
            AppUtils.showToast(activity.getString(R.string.msg_photosaved), 0, activity);
        } else {
            activity.startActivity(Intent.createChooser(ActivityEditorBase.shareIntent(activity, f), activity.getString(R.string.dialog_shareintent_title)));
        }
    }
}
