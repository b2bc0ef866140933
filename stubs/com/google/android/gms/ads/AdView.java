package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads banner view: the ad service is not rebuilt here, so the view
 * stays an empty frame and no ad ever loads.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here, unlike the library, which requests a banner and shows it when it arrives.
     */
    public void loadAd(AdRequest request) {
    }
}
