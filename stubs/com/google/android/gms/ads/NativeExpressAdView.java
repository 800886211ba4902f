// Stand-in for Google Mobile Ads' com.google.android.gms.ads.NativeExpressAdView, a native ad view placed
// in list rows (the ad service is not served here). No ad ever loads: the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
