// Stand-in for the in-app billing library's TransactionDetails (android-inapp-billing-v3, here in the app's own
// package): the details of one purchase. Only BillingProcessor.recordTestPurchase makes one.
package com.elverel.musicplayervideo.android.iab.v3;

import java.util.Date;

public class TransactionDetails {

    public final String productId;
    public final String orderId;
    public final Date purchaseTime;
    public final PurchaseInfo purchaseInfo;

    TransactionDetails(String productId, String orderId, Date purchaseTime, PurchaseInfo purchaseInfo) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseInfo = purchaseInfo;
    }
}
