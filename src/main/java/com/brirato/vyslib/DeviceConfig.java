/*
 * Reads build flags from the application info: debug mode is the debuggable flag, and analytics
 * are its inverse.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class DeviceConfig
{
    /**
     * True for a debuggable build.
     */
    public static boolean isDebugMode(final Context context)
    {
        // Masks the one debuggable bit out of the flags word.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Analytics are sent from release builds only.
     */
    public static boolean isAnalyticsEnabled(final Context context)
    {
        return !isDebugMode(context);
    }
}
