// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd, a full-screen ad (the ad
// service is not served here). No ad ever loads: isLoaded() stays false, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
