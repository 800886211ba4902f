// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (the ad service is not served here).
// Since no ad ever loads, the stand-in ad views never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
