/*
 * Chooses directories and file paths for app data. getStorageState reports whether external
 * storage is usable, and getAppStorageDir builds on it to pick external app storage, then internal
 * files, then the cache folder. getSubDirectory creates named folders under that choice and marks
 * them with an empty .nomedia file, while createMediaFile names files in a public or app-external
 * folder. Failures lead to fallback directories or null rather than exceptions.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class StorageUtils
{
    /**
     * Returns 1 when external storage is mounted writable, 0 when read-only, -1 for any other
     * state, and -2 if reading the state throws NullPointerException.
     */
    private static int getStorageState()
    {
        int result = 0;
        boolean mExternalStorageAvailable = false, mExternalStorageWriteable = false;
        String state;
        try
        {
            state = Environment.getExternalStorageState();
        }
        catch(NullPointerException ex)
        {
            return -2;
        }
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if(mExternalStorageAvailable && mExternalStorageWriteable)
            result = 1;
        else if(mExternalStorageAvailable && !mExternalStorageWriteable)
            result = 0;
        else //no external storage
            result = -1;
        return result;
    }

    /**
     * External storage is used only when state is 1, so read-only media goes straight to the
     * internal fallback. A usable external folder gets a .nomedia file, with failures ignored, and
     * is returned at once; otherwise the files directory is used, and the cache directory if that
     * is null or missing.
     */
    private static File getAppStorageDir(final Activity activity)
    {
        File dir = null;
        int state = -1;
        state = getStorageState();
        if (state == 1)
            dir = activity.getExternalFilesDir(null);
        if (dir != null && !dir.exists())
            if (!dir.mkdirs())
                dir = null;
        if(dir != null)
        {
            try
            {
                File noMedia = new File(dir, ".nomedia");
                noMedia.createNewFile();
            }
            catch (IOException ex) {}
            return dir;
        }
        if (dir == null)
        {
            try
            {
                dir = activity.getFilesDir();
                if(dir == null)
                    dir = activity.getFilesDir();
            }
            catch(Exception ex)
            {
                dir = activity.getFilesDir();
            }
            if(dir != null)
                dir.mkdirs();
        }
        if (dir == null || !dir.exists())
            dir = activity.getCacheDir();
        return dir;
    }

    /**
     * If the named folder cannot be created or exists as a file, the app folder itself is
     * returned, so callers may get the parent back. Returns null only when no app folder was
     * found.
     */
    public static File getSubDirectory(final String name, final Activity activity)
    {
        File result = null;
        final File appFolder = getAppStorageDir(activity);
        if(appFolder != null)
        {
            result = new File(appFolder, name);
            if(!result.exists())
                result.mkdirs();
            if(!result.exists() || !result.isDirectory())
                result = appFolder;
            final File noMedia = new File(result, ".nomedia");
            if(!noMedia.exists())
            {
                try
                {
                    noMedia.createNewFile();
                }
                catch(IOException ex)
                {
                }
            }
        }
        return result;
    }

    /**
     * The fallback to the app's external files folder runs only when asking for the public
     * directory throws, since a File constructor never yields null. The result is just a path
     * named with the current time in milliseconds plus "." and ext; the file itself is not
     * created, and two calls in the same millisecond give the same name.
     */
    public static File createMediaFile(final Activity activity, final String folder, final String typeStr, final String ext)
    {
        File folderFile = null;
        try //try to use public folder
        {
            folderFile = new File(Environment.getExternalStoragePublicDirectory(typeStr), folder);
        }
        catch(Exception ex) {}
        if(folderFile == null) //backup plan: use folder within app private data folder
        {
            try
            {
                final File appDataFolder = activity.getExternalFilesDir(null);
                if(appDataFolder != null)
                    folderFile = new File(appDataFolder, folder);
            }
            catch(Exception ex)
            {
                folderFile = null;
            }
        }
        if(folderFile != null) //try to create folder and file
        {
            try
            {
                if(!folderFile.exists())
                    folderFile.mkdirs();
                if(!folderFile.exists())
                    folderFile = null;
            }
            catch(Exception ex)
            {
                folderFile = null;
            }
            if(folderFile != null)
            {
                final String name = String.valueOf(System.currentTimeMillis());
                return new File(folderFile, name + "." + ext);
            }
        }
        return null;
    }
}
