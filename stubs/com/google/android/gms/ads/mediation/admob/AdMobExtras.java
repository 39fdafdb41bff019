// Stand-in for Google Mobile Ads' AdMobExtras (not served to this build).
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    /**
     * The bundle is dropped; the real class keeps it.
     */
    public AdMobExtras(Bundle extras) {}
}
