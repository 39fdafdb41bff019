// Stand-in for Google Mobile Ads' InterstitialAd (an ad service is not rebuilt here): it never has an
// ad, so isLoaded() is always false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {}
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener listener) {}
    public void loadAd(AdRequest request) {}
    /**
     * Always false; the real one turns true after a load.
     */
    public boolean isLoaded() { return false; }
    public void show() {}
}
