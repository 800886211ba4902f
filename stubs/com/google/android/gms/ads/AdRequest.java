// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (the ad service is not served here).
// It carries nothing: no ad is ever requested from a network.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
