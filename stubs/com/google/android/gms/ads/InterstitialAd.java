package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial: no ad service is rebuilt here, so no ad ever
 * loads and every screen goes on at once.
 */
public final class InterstitialAd {
    public final Ad a = new Ad();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public static final class Ad {

        /**
         * Whether an ad is loaded: never.
         */
        public boolean a() {
            return false;
        }

        /**
         * Shows the loaded ad: there is none.
         */
        public void b() {
        }
    }
}
