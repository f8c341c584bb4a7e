// Stand-in for the ad SDK's ad settings: there is no ad network here, so they change nothing.
package com.admixer;

public class AdInfo {

    public AdInfo(String key) {
    }

    public void setDefaultAdTime(int seconds) {
    }

    public void setMaxRetryCountInSlot(int count) {
    }

    public void setInterstitialTimeout(int seconds) {
    }

    public void setTestMode(boolean testMode) {
    }
}
