// Stand-in for the ad SDK's full-screen ad: there is no ad network here, so starting it tells the
// listener at once that no ad was received.
package com.admixer;

import android.app.Activity;

public class InterstitialAd {
    /** The error code for "no ad to show". */
    public static final int NO_AD = 1;

    private InterstitialAdListener mListener;

    public InterstitialAd(Activity activity) {
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void startInterstitial() {
        if (mListener != null) {
            mListener.onInterstitialAdFailedToReceive(NO_AD, "no ad network", this);
        }
    }
}
