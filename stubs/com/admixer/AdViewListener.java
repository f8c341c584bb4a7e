// Stand-in for the ad SDK's banner callbacks (the stand-in banner never calls them).
package com.admixer;

public interface AdViewListener {
    void onReceivedAd(String adType, AdView adView);

    void onFailedToReceiveAd(int errorCode, String errorMessage, AdView adView);

    void onClickedAd(String adType, AdView adView);
}
