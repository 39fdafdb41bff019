/*
 * Copies the content behind a Uri into a file on a background thread and hands an integer result,
 * with the Uri and output path, to a callback on the UI thread. The activity is held weakly, so a
 * pending task does not keep it alive, and is used only for its ContentResolver. A finished copy
 * is checked as an image before the result is reported.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public final class UriCopyTask extends AsyncTask<Object, Integer, Integer>
{
    private CopyCallback callback;
    private WeakReference<Activity> activityRef;
    private Uri uri;
    private String outputPath;
    private int timeoutMs;

    public interface CopyCallback
    {
        void onCopyResult(final int resultCode, final Uri uri, final String outputPath);
    }
    
    public UriCopyTask(final CopyCallback callback, final Uri uri, final String outputPath, Activity activity)
    {
        this.callback = callback;
        this.activityRef = new WeakReference<>(activity);
        this.uri = uri;
        this.outputPath = outputPath;
        this.timeoutMs = 6000;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(final Object[] params)
    {
        return copyToFile();
    }

    /**
     * Result codes: -8 activity gone, -2 opening the Uri threw, -5 no stream, -3 output file could
     * not be opened, -1 cancelled mid-copy, -7 one byte or less copied, -4 any other exception;
     * otherwise the image check result, with its OK status mapped to 0.
     */
    private Integer copyToFile()
    {
        Integer resultCode = 0;
        int counter = 0;
        InputStream in = null;
        OutputStream out = null;
        final int chunkSize = 1024;
        byte data[] = new byte[chunkSize];
        int len;
        try
        {
            Activity activity = activityRef.get();
            if(activity == null)
                return -8;
            try
            {
                in = activity.getContentResolver().openInputStream(uri);
            }
            catch(Exception ex)
            {
                return -2;
            }
            if(in == null)
                return -5;
            final File file = new File(outputPath);
            try
            {
                out = new FileOutputStream(file);
            }
            catch(Exception ex)
            {
                in.close();
                return -3;
            }
            while((len = in.read(data)) != -1)
            {
                // Cancellation is checked after each chunk is read but before it is written, so
                // the output keeps only the chunks already copied.
                if(isCancelled())
                {
                    resultCode = -1;
                    break;
                }
                counter += len;
                out.write(data, 0, len);
            }
            out.close();
            if (in != null)
                in.close();
            if(resultCode < 0)
                return resultCode;
            if(counter > 1)
            {
                int checkResult = BitmapUtils.checkImageFile(outputPath);
                if(checkResult == BitmapLoader.STATUS_OK)
                    checkResult = 0; // a result of 1000 counts as success
                return checkResult;
            }
            else
                return -7;
        }
        catch(Exception ex)
        {
            resultCode = -4;
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
            }
            catch (IOException ignored) {}
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException ignored) {}
        }
        return resultCode;
    }

    @Override
    protected void onPostExecute(final Integer result)
    {
        super.onPostExecute(result);
        // callback must be non-null and receives the code from copyToFile unchanged.
        callback.onCopyResult(result, uri, outputPath);
    }
}
