/*
 * Renders the collage on a worker thread. Without a passed-in source it reads the photo's size
 * into FaceEyePoints, then decodes only the crop rect within the activity's pixel and heap limits;
 * a passed-in source skips this file work. It fills a collage bitmap with the border colour, calls
 * processimage once per panel with that panel's settings, and hands the source back together with
 * the result.
 */
package com.brirato.niceeyesfree;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.brirato.util.AppLog;
import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;
import com.brirato.vyslib.BitmapUtils;

/**
 * Renders ActivityEditor's picture off the UI thread: decodes the face crop of the photo (unless
 * the source of an earlier run is handed in), then draws each collage panel with its eye
 * settings through processimage, and hands both bitmaps to setProcessedBitmaps.
 */
final class ProcessImageTask extends AsyncTask<Void, Void, Bitmap> {
    private final ActivityEditor activity;
    private final String fileName;
    private final FaceEyePoints points;
    private final FaceModel model;
    private final int[] eyeTemplates, backgrounds, warpAmounts, eyeIntensities;
    /**
     * Filled by doInBackground when null and handed back in onPostExecute.
     */
    private Bitmap source;

    ProcessImageTask(ActivityEditor activity, String fileName, FaceEyePoints points, FaceModel model, int[] eyeTemplates,
                     int[] backgrounds, int[] warpAmounts, int[] eyeIntensities, Bitmap source) {
        this.activity = activity;
        this.fileName = fileName;
        this.points = points;
        this.model = model;
        this.eyeTemplates = eyeTemplates;
        this.backgrounds = backgrounds;
        this.warpAmounts = warpAmounts;
        this.eyeIntensities = eyeIntensities;
        this.source = source;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgressDialog();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (source == null) {
            Point size = BitmapUtils.getImageSize(fileName);
            // An unreadable file ends with a null display passed to setProcessedBitmaps.
            if (size == null)
                return null;
            points.setImageSize(size.x, size.y);
            BitmapResult result = BitmapLoader.decodeFile(fileName, points.getCropRect(), activity.getMaxImageSize(),
                    activity.getHeapBudgetBytes(), false, Bitmap.Config.ARGB_8888);
            if (result.bitmap == null) {
                AppLog.error("ProcessImageTask", "Load Bitmap Error: " + result.status);
                return null;
            }
            source = result.bitmap;
        }
        // Records the decoded crop's real size, which sub-sampling may make smaller than the crop
        // rect.
        points.setCropSize(source.getWidth(), source.getHeight());
        PointF left = points.getLeftEyeCenter(), right = points.getRightEyeCenter();
        // The factor cropWidth over the crop rect's width shrinks the distance in step with
        // sub-sampling: a crop decoded at half size halves eyeWidth.
        float eyeWidth = points.getEyeDistance() * points.imageWidth * points.cropWidth / points.getCropRect().width();
        float eyeRadius = (points.getLeftEyeRadiusPx() + points.getRightEyeRadiusPx()) / 2;
        Bitmap display = Bitmap.createBitmap(model.getWidth(), model.getHeight(), Bitmap.Config.ARGB_8888);
        // Whatever processimage leaves outside the inset panel rects keeps this colour and shows
        // as the frame.
        display.eraseColor(activity.borderColor);
        // Checking isCancelled between panels lets a cancel from the progress dialog stop early;
        // the bitmap then goes to onCancelled instead of to the activity.
        for (int i = 0; i < model.getEyeCount() && !isCancelled(); i++) {
            Bitmap eye = BitmapLoader.decodeResource(activity.getResources(), eyeTemplates[i], 256, 256, Bitmap.Config.ARGB_8888);
            RectF panel = model.getPanelRect(i);
            int code = ActivityEditor.processimage(display, source, eye, left.x, left.y, right.x, right.y, eyeWidth, eyeRadius,
                    points.getLeftEyeUpperY(), points.getLeftFaceBottomY(), points.getRightEyeUpperY(), points.getRightFaceBottomY(),
                    panel.left, panel.top, panel.right, panel.bottom, backgrounds[i], warpAmounts[i], eyeIntensities[i]);
            // A non-zero code is logged and the loop goes on, so the other panels are still drawn.
            if (code != 0)
                AppLog.error("ProcessImageTask", "processimage: " + code);
        }
        return display;
    }

    @Override
    protected void onPostExecute(Bitmap display) {
        activity.dismissProgressDialog();
        activity.setProcessedBitmaps(source, display);
    }

    @Override
    protected void onCancelled(Bitmap display) {
        // On cancel only the dialog closes; the activity's bitmaps stay as they were.
        activity.dismissProgressDialog();
    }
}
