package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener. onAdClosed() is the callback the screens override
 * for a closed ad; with no ad service it is never called.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
