// Stand-in for the Fabric crash-reporting SDK (not served to this build): starts no reporting.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static class Kit {}

    /**
     * Starts no kits, unlike Fabric.with.
     */
    public static void with(Context context, Kit... kits) {}
}
