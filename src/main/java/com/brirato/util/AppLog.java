/*
 * Static wrappers over android.util.Log; String.valueOf turns a null message into the text "null"
 * before it reaches Log.
 */
package com.brirato.util;

import android.util.Log;

/**
 * Log lines of the older screens, written through android.util.Log.
 */
public final class AppLog
{
    public static void info(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

    public static void warning(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }

    public static void error(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
}
