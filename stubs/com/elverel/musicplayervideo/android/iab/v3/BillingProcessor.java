// Stand-in for the in-app billing library (android-inapp-billing-v3's BillingProcessor, here in the app's own
// package as the code names it). No store is reached: it initialises, then answers unpaid. Nothing is owned
// and there are no transaction details, unless a test records a purchase with recordTestPurchase.
package com.elverel.musicplayervideo.android.iab.v3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    // The products owned on this device, by product id. Only recordTestPurchase adds to it.
    private static final Map<String, TransactionDetails> purchases = new HashMap<String, TransactionDetails>();
    // Processors not yet released; a recorded purchase is reported to their handlers.
    private static final List<BillingProcessor> processors = new ArrayList<BillingProcessor>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile IBillingHandler billingHandler;
    private volatile boolean initialized;

    /**
     * The license key is accepted and not checked. onBillingInitialized is reported on the main thread,
     * as the library reports it once its service is bound.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        billingHandler = handler;
        synchronized (processors) {
            processors.add(this);
        }
        mainHandler.post(new Runnable() {
            @Override public void run() {
                IBillingHandler handler = billingHandler;
                if (handler != null) {
                    initialized = true;
                    handler.onBillingInitialized();
                }
            }
        });
    }

    /** True once initialised: the owned list (empty unless a test recorded a purchase) is then known. */
    public boolean loadOwnedPurchasesFromGoogle() {
        return initialized;
    }

    /** The store lists any product id once initialised; listing says nothing about owning it. */
    public SkuDetails getPurchaseListingDetails(String productId) {
        return initialized && productId != null ? new SkuDetails(productId) : null;
    }

    /** Null unless the product was recorded as purchased. */
    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        synchronized (purchases) {
            return purchases.get(productId);
        }
    }

    /**
     * No store can be reached: the purchase flow never starts. The handler hears billing error 3 (the
     * store's "billing unavailable"), on the main thread, and nothing is bought.
     */
    public boolean purchase(android.app.Activity activity, String productId) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                IBillingHandler handler = billingHandler;
                if (handler != null) {
                    handler.onBillingError(3, null);
                }
            }
        });
        return false;
    }

    /** No purchase flow is ever started, so no result is consumed. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        billingHandler = null;
        synchronized (processors) {
            processors.remove(this);
        }
    }

    /**
     * For tests only: records that the product was bought on this device and reports onProductPurchased
     * to the handlers of the processors not yet released, on the main thread.
     */
    public static void recordTestPurchase(final String productId) {
        final TransactionDetails details = new TransactionDetails(productId, "TEST-" + productId, new Date(),
                new PurchaseInfo(PurchaseInfo.PurchaseState.PurchasedSuccessfully));
        synchronized (purchases) {
            purchases.put(productId, details);
        }
        List<BillingProcessor> live;
        synchronized (processors) {
            live = new ArrayList<BillingProcessor>(processors);
        }
        for (final BillingProcessor processor : live) {
            processor.mainHandler.post(new Runnable() {
                @Override public void run() {
                    IBillingHandler handler = processor.billingHandler;
                    if (handler != null) {
                        handler.onProductPurchased(productId, details);
                    }
                }
            });
        }
    }

    /** For tests only: forgets every recorded purchase, so the device is unpaid again. */
    public static void clearTestPurchases() {
        synchronized (purchases) {
            purchases.clear();
        }
    }
}
