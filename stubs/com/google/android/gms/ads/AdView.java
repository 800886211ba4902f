// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView, a banner view (the ad service is not
// served here). No ad ever loads: the view stays empty and, being an empty FrameLayout, takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
