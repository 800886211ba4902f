package com.elverel.musicplayervideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elverel.musicplayervideo.android.iab.v3.BillingProcessor;
import com.elverel.musicplayervideo.android.iab.v3.TransactionDetails;

/**
 * Offers the premium upgrade (no ads, dark themes) through billing. Started for result (request
 * 10002): RESULT_OK once the product is bought, so the caller runs onPurchaseDone.
 */
public class ShowPremiumActivity extends DBFragmentActivity implements View.OnClickListener,
        BillingProcessor.IBillingHandler {

    public static final String TAG = ShowPremiumActivity.class.getSimpleName();
    private static final String PRODUCT_ID = "com.elverel.musicplayervideo.pro";
    private BillingProcessor billingProcessor;
    private boolean billingReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_premium);
        billingProcessor = new BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", this);
        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        super.onConfigReady();
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
        setActionBarTitle(R.string.title_update_pre);
        initBackground();
        screenName = "PremiumScreen";

        TextView infoText = (TextView) findViewById(R.id.tv_premium_info);
        infoText.setTypeface(regularTypeface);
        infoText.setTextColor(textHeadlineColor);

        Button upgradeButton = (Button) findViewById(R.id.btn_upgrade);
        upgradeButton.setTypeface(boldTypeface);
        upgradeButton.setTextColor(textHeadlineColor);
        upgradeButton.setBackgroundColor(accentColor);
        upgradeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_upgrade) {
            if (billingReady) {
                billingProcessor.purchase(this, PRODUCT_ID);
            } else {
                showShortToast(R.string.info_premium_error);
            }
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (PRODUCT_ID.equals(productId)) {
            dataManager.submitPurchaseData(this, details, true, null);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        showShortToast(R.string.info_premium_error);
    }

    @Override
    public void onBillingInitialized() {
        billingReady = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the result first; anything it does not consume goes to the base class.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        billingProcessor.release();
        super.onDestroy();
    }
}
