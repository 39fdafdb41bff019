// Stand-in for Play services' availability check (not served to this build): this host has no Play
// services, so it reports them missing.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    /**
     * Always missing; the real one checks the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SERVICE_MISSING; }
    public static boolean isUserRecoverableError(int errorCode) { return errorCode == ConnectionResult.SERVICE_MISSING; }
}
