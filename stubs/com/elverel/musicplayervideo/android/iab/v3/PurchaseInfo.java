// Stand-in for the in-app billing library's PurchaseInfo (android-inapp-billing-v3, here in the app's own
// package): the store's answer about one purchase, read through parseResponseData().
package com.elverel.musicplayervideo.android.iab.v3;

public class PurchaseInfo {

    public enum PurchaseState {
        PurchasedSuccessfully
    }

    public static class ResponseData {
        public PurchaseState purchaseState;
    }

    private final ResponseData data = new ResponseData();

    PurchaseInfo(PurchaseState purchaseState) {
        data.purchaseState = purchaseState;
    }

    public ResponseData parseResponseData() {
        return data;
    }
}
