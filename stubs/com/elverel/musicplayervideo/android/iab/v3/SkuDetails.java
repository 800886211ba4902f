// Stand-in for the in-app billing library's SkuDetails (android-inapp-billing-v3, here in the app's own
// package): the store listing of a product.
package com.elverel.musicplayervideo.android.iab.v3;

public class SkuDetails {

    public final String productId;

    SkuDetails(String productId) {
        this.productId = productId;
    }
}
