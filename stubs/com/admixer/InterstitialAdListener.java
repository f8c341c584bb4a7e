// Stand-in for the ad SDK's full-screen ad callbacks.
package com.admixer;

public interface InterstitialAdListener {
    void onInterstitialAdReceived(String adType, InterstitialAd interstitialAd);

    void onInterstitialAdFailedToReceive(int errorCode, String errorMessage, InterstitialAd interstitialAd);

    void onInterstitialAdShown(String adType, InterstitialAd interstitialAd);

    void onLeftClicked(String adType, InterstitialAd interstitialAd);

    void onRightClicked(String adType, InterstitialAd interstitialAd);

    void onInterstitialAdClosed(InterstitialAd interstitialAd);
}
