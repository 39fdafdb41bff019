/*
 * Static helpers for an Android app: reading its own version and installer, checking whether
 * packages or intents are available, opening a store listing, converting dp to pixels, and showing
 * snackbars, toasts and the screen size. The methods keep no state and take the Context, Activity
 * or View they need, so they can be called in any order. Package manager failures are caught and
 * turned into default return values.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import java.util.List;

public final class AppUtils
{
    /**
     * Returns the versionName from the app's own package info, or an empty string when the lookup
     * throws NameNotFoundException.
     */
    public static String getAppVersion(Context context)
    {
        String version = "";
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Only the exception decides the answer: any package the manager finds gives true, and
     * NameNotFoundException gives false.
     */
    public static boolean isPackageInstalled(String packagename, Context context)
    {
        boolean result = true;
        try
        {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            result = false;
        }
        return result;
    }

    /**
     * True only when the recorded installer equals the Play Store package; a null or other
     * installer, or any Throwable from the lookup, gives false.
     */
    public static boolean isInstalledFromPlayStore(Context context)
    {
        boolean result = false;
        try
        {
            final PackageManager manager = context.getPackageManager();
            final String packageName = context.getPackageName();
            final String installer = manager.getInstallerPackageName(packageName);
            if (installer != null && !installer.isEmpty() && "com.android.vending".equals(installer))
                result = true;
        }
        catch (Throwable ex)
        {
            result = false;
        }
        return result;
    }

    /**
     * Keeps the failure cases apart: an empty string means no installer is recorded, while "error"
     * means the lookup threw.
     */
    public static String getInstallerPackage(Context context)
    {
        String installer = "";
        try
        {
            final PackageManager manager = context.getPackageManager();
            final String packageName = context.getPackageName();
            installer = manager.getInstallerPackageName(packageName);
            if(installer == null || installer.isEmpty())
                installer = "";
        }
        catch (Throwable ex)
        {
            installer = "error";
        }
        return installer;
    }

    /**
     * Case-insensitive substring match, so "com.example.test.shop" returns true through the
     * keyword "test"; the loop stops at the first hit, and a null installer gives false.
     */
    public static boolean isFromAlternativeMarket(String installer)
    {
        boolean result = false;
        if(installer == null)
            return result;
        String keywords[] = new String[] {"nokia", "baidu", "aptoide",
                "UCMobile", "com.dragon.android.mobomarket",
                "com.lenovo.anyshare", "com.estrongs.android.pop",
                "test", "com.tcl.live", "cn.xender", "com.android.fileexplorer",
                "indiapp", "com.huawei.appmarket", "com.wandoujia.phoenix2",
                "me.onemobile.android"};
        for(String keyword : keywords)
        {
            if( installer.toLowerCase().contains(keyword.toLowerCase()) )
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Both manufacturer and model must match; the model either equals the full name ignoring case
     * or starts with "KF", which is case-sensitive.
     */
    public static boolean isAmazonDevice()
    {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                && (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /**
     * The store app's own URI scheme is tried first, and the web URL opens only if no activity
     * handles it; an ActivityNotFoundException from that second call reaches the caller.
     */
    public static void openStoreListing(Context context, String appPackageName)
    {
        Uri uri, uriBrowser;
        if(isAmazonDevice())
        {
            uri = Uri.parse("amzn://apps/android?p=" + appPackageName);
            uriBrowser = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName);
        }
        else
        {
            uri = Uri.parse("market://details?id=" + appPackageName);
            uriBrowser = Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, uriBrowser);
        try
        {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            context.startActivity(intentBrowser);
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so at 480 dpi, 5 dp gives 5 × 3 = 15 px.
     * Results below one are raised to 1, so 0 dp still returns 1 px.
     */
    public static float dpToPx(final float dp, final Resources resources)
    {
        float out = dp * (resources.getDisplayMetrics().densityDpi / 160f);
        if(out < 1f)
            out = 1f;
        return out;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities in the default category, the ones an
     * implicit startActivity can reach.
     */
    public static boolean isIntentResolvable(Intent intent, Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    /**
     * Does nothing for a null view. Timed snackbars use LENGTH_LONG. Indefinite ones get a
     * "Dismiss" action, since otherwise they stay on screen.
     */
    public static void showSnackbar(View parentView, CharSequence message, boolean indefinite)
    {
        if(parentView == null)
            return;
        final Snackbar snackbar;
        if(indefinite)
        {
            snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_INDEFINITE);
            final android.view.View.OnClickListener listener = new SnackbarDismissListener(snackbar);
            snackbar.setAction("Dismiss", listener);
        }
        else
            snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. Intensity 0 shows a short
     * toast, a positive value shows one long toast that many times, and a negative value builds a
     * toast that the loop never shows.
     */
    public static void showToast(final CharSequence message, final int intensity, final Activity activity)
    {
        if(activity == null)
            return;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(intensity == 0)
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                else
                {
                    Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                    for(int i = 0; i < intensity; i++)
                        toast.show();
                }
            }
        });
    }

    /**
     * Returns the default display's size in pixels, or 512 by 512 when getSize throws.
     */
    public static Point getScreenSize(final Activity activity)
    {
        int width, height;
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        try
        {
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        catch(Exception ex)
        {
            width = 512;
            height = 512;
        }
        return new Point(width, height);
    }
}
