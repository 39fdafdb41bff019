// Stand-in for Google Mobile Ads' AdRequest (not served to this build): a request that carries nothing.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private AdRequest() {}

    public static final class Builder {
        /**
         * The device ID is ignored; the real builder marks that device's requests as tests.
         */
        public Builder addTestDevice(String deviceId) { return this; }
        public Builder addNetworkExtras(AdMobExtras extras) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
