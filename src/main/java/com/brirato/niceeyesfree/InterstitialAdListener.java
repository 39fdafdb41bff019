/*
 * Ad listener that asks ActivityEditor to load a new interstitial each time the shown one is
 * closed.
 */
package com.brirato.niceeyesfree;

import com.google.android.gms.ads.AdListener;

/**
 * Loads ActivityEditor's next interstitial once one is closed.
 */
final class InterstitialAdListener extends AdListener {
    private final ActivityEditor activity;

    InterstitialAdListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onAdClosed() { activity.loadInterstitialAd(); }
}
