// Stand-in for Google Mobile Ads' AdSize (not served to this build).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height, unlike the real SMART_BANNER.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
