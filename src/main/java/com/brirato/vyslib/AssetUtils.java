/*
 * Lists and copies files packaged in the app's assets through the context's AssetManager.
 * listAssets filters one asset directory by extension and returns full asset paths, and copyAsset
 * streams one asset into a file, reporting failures as a summed error code.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AssetUtils
{
    public static String[] listAssets(final String assetPath, final String ext, final Context context)
    {
        return listAssets(assetPath, new String[]{ext}, context);
    }

    /**
     * Names are lower-cased with Locale.US before the endsWith test but extensions are not, so
     * pass them in lower case; "A.TTF" in "fonts" with ".ttf" yields "fonts/A.TTF". Returns null,
     * never an empty array, when listing throws or nothing matches.
     */
    public static String[] listAssets(final String assetPath, final String[] exts, final Context context)
    {
        String[] names = null;
        final AssetManager am = context.getAssets();
        try
        {
            names = am.list(assetPath);
        }
        catch(IOException ex)
        {
            return null;
        }
        final List<String> assetList = new ArrayList<>();
        int count = 0;
        for(final String name : names)
        {
            boolean match = false;
            for(int i = 0; i < exts.length; i++)
            {
                if(name.toLowerCase(Locale.US).endsWith(exts[i]))
                    match = true;
            }
            if(match)
            {
                assetList.add(assetPath + File.separatorChar + name);
                count++;
            }
        }
        return (count > 0) ? assetList.toArray(new String[assetList.size()]) : null;
    }

    /**
     * Returns 0 on success and -1 if opening or copying failed, then subtracts 2 if flushing or
     * closing the output fails and 4 if closing the input fails, so a copy error plus an output
     * close error gives -3. An existing file at filePath is overwritten.
     */
    public static int copyAsset(final String assetName, final String filePath, final Context context)
    {
        int result = 0;
        final AssetManager am = context.getAssets();
        InputStream is = null;
        OutputStream os = null;
        final File file = new File(filePath);
        try
        {
            is = am.open(assetName);
            os = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len = is.read(buf)) != -1)
                os.write(buf, 0, len);
        }
        catch(Exception ex)
        {
            result = -1;
        }
        finally
        {
            if(os != null)
            {
                try
                {
                    os.flush();
                    os.close();
                }
                catch(Exception e)
                {
                    result -= 2;
                }
            }
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(Exception e)
                {
                    result -= 4;
                }
            }
        }
        return result;
    }
}
