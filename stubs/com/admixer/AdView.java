// Stand-in for the ad SDK's banner: an empty view, since there is no ad network here.
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
        // no ad to show, so it takes no room
        setVisibility(GONE);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
    }

    public void setAlwaysShowAdView(boolean alwaysShow) {
    }

    public void setAdViewListener(AdViewListener listener) {
    }
}
