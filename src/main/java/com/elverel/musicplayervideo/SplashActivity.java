/*
 * Runs the launch screen: on first resume it checks Google Play Services, then storage, then
 * either animates straight away (purchase already confirmed or no network) or builds a
 * BillingProcessor on a worker thread whose callbacks restore the pro purchase first. After the
 * logo flip, loadData loads files, database, themes, library and playlists on the thread pool and
 * returns to the UI thread to choose the next screen. The flags resumeHandled, loading and
 * animating guard the check, the restore and the animation against repeats. onCreate also stores a
 * default language and sends notification tags.
 */
package com.elverel.musicplayervideo;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.onesignal.OneSignal;
import com.elverel.musicplayervideo.android.iab.v3.BillingProcessor;
import com.elverel.musicplayervideo.android.iab.v3.PurchaseInfo;
import com.elverel.musicplayervideo.android.iab.v3.TransactionDetails;
import com.elverel.theme.view.CircularProgressBar;

import java.util.Locale;

import org.json.JSONObject;

import unnamed.Callback;
import unnamed.ThreadPool;
import unnamed.NetworkUtils;
import unnamed.Logger;
import unnamed.ActivityTransition;
import unnamed.PreferenceStore;
import unnamed.StringUtils;

public class SplashActivity extends DBFragmentActivity implements BillingProcessor.IBillingHandler {

	public static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Nothing is posted to this handler in this class; onDestroy and the billing callbacks call
	 * removeCallbacksAndMessages(null), which drops every pending message on it.
	 */
	private Handler handler = new Handler();
	private BillingProcessor billingProcessor;
	/**
	 * Set once the splash flow is committed to, so a billing error and a restore do not both start
	 * it; restorePurchaseInBackground clears it again just before animating.
	 */
	private boolean loading;
	/**
	 * True after onResume has run the Play Services check; reset to false before leaving for
	 * system settings or an error dialog so the check runs again when the user comes back.
	 */
	private boolean resumeHandled;
	private GoogleApiAvailability apiAvailability;
	private ImageView logoView;
	/**
	 * Set on the first animateLogo call and never cleared, so later calls skip the flip and run
	 * their callback at once.
	 */
	private boolean animating;
	private CircularProgressBar progressBar;

	@Override protected void onCreate(final Bundle savedInstanceState) {
		Logger.setDebugEnabled(false);
		// The default language is stored before super.onCreate runs.
		setDefaultLanguage();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		dataManager.initImageLoader(this);
		progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);
		progressBar.setColor(textHeadlineColor);

		final TextView tvCopyright = (TextView) findViewById(R.id.tv_copyright);
		tvCopyright.setTypeface(boldTypeface);
		tvCopyright.setTextColor(textHeadlineColor);

		logoView = (ImageView) findViewById(R.id.img_logo);
		tintViewById(R.id.img_logo, textHeadlineColor, R.drawable.logo_splash, false);
		initBackground();
		screenName = "SplashScreen";

		Log.d(TAG, "========>hashKey=" + NetworkUtils.getHashKey(this));

		PreferenceStore.setOnline(this, true);

		sendOneSignalTags();
	}

	private void initProgressDialog() {
		// Without usable storage, one dialog button opens memory card settings and the other exits
		// the app.
		if (!dataManager.isStorageAvailable(this)) {
			createConfirmDialog(-1, R.string.title_info, R.string.title_settings, R.string.title_cancel, R.string.info_error_sdcard, new Callback() {
				@Override public void onComplete() {
					resumeHandled = false;
					startActivityForResult(new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS), 0);
				}
			}, new Callback() {
				@Override public void onComplete() {
					onExit();
					finish();
				}
			}).show();
		} else if (PreferenceStore.isPremiumChecked(this) || !NetworkUtils.isNetworkAvailable(this)) {
			loading = true;
			startSplashAnimation();
		} else {
			// The processor is built off the UI thread; its onBillingInitialized or onBillingError
			// callback continues the flow from here.
			ThreadPool.getInstance().getExecutor().execute(new Runnable() {
				@Override public void run() {
					billingProcessor = new BillingProcessor(SplashActivity.this, "YOUR_PLAY_LICENSE_KEY", SplashActivity.this);
				}
			});
		}
	}

	private void restorePurchaseInBackground() {
		// restorePurchase makes store calls, so it runs on the pool; the animation must start on
		// the UI thread, hence runOnUiThread.
		if (!loading) {
			loading = true;
			ThreadPool.getInstance().getExecutor().execute(new Runnable() {
				@Override public void run() {
					SplashActivity.this.restorePurchase();
					runOnUiThread(new Runnable() {
						@Override public void run() {
							loading = false;
							startSplashAnimation();
						}
					});
				}
			});
		}
	}

	@Override protected void onResume() {
		super.onResume();

		if (!resumeHandled) {
			resumeHandled = true;
			checkPlayServices();
		}
	}

	private void checkPlayServices() {
		apiAvailability = GoogleApiAvailability.getInstance();
		try {
			// A user-resolvable error shows the Play Services dialog with request code 1000 and
			// clears resumeHandled so the check reruns on return; any other failure only shows a
			// toast and carries on. Exceptions are printed and stop the flow.
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
			if (resultCode == ConnectionResult.SUCCESS) {
				initProgressDialog();
			} else if (apiAvailability.isUserResolvableError(resultCode)) {
				resumeHandled = false;
				apiAvailability.showErrorDialogFragment(this, resultCode, 1000);
			} else {
				showShortToast(apiAvailability.getErrorString(resultCode));
				initProgressDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setDefaultLanguage() {
		// Runs only while no language is stored. Example: device country "fr" equal to
		// countryCodes[3] (case is ignored) stores languageCodes[3]; countryCodes needs at least
		// as many entries as languageCodes.
		if (StringUtils.isEmpty(PreferenceStore.getLanguage(this))) {
			int length = languageCodes.length;
			String country = Locale.getDefault().getCountry();
			// Falls back to the first language when the country has no match
			int pos = 0;
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					if ((country != null && country.equalsIgnoreCase(countryCodes[i]))) {
						pos = i;
						break;
					}
				}
			}
			PreferenceStore.setLanguage(this, languageCodes[pos]);
		}
	}

	private void startSplashAnimation() {
		// The progress bar stays hidden during the flip and is shown once it ends.
		animateLogo(new Callback() {
			@Override public void onComplete() {
				progressBar.setVisibility(View.VISIBLE);
				loadData();
			}
		});
	}

	public void loadData() {
		progressBar.setVisibility(View.VISIBLE);
		// All steps run in this order on one worker thread; the current theme is read into
		// themeConfig only after loadThemeFiles, and onDataLoaded runs on the UI thread once
		// everything has finished.
		ThreadPool.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				dataManager.migrateFiles(SplashActivity.this);
				dataManager.loadDatabase(SplashActivity.this);
				dataManager.loadThemeFiles(SplashActivity.this);
				themeConfig = dataManager.getCurrentTheme(SplashActivity.this);
				dataManager.loadLibrary(SplashActivity.this);
				dataManager.loadPlaylists(SplashActivity.this);

				runOnUiThread(new Runnable() {
					@Override public void run() {
						onDataLoaded();
					}
				});
			}
		});
	}

	private void onDataLoaded() {
		// The splash-ad flag in dataManager limits the interstitial to the first pass;
		// openNextScreen runs in both branches without waiting for the ad, since
		// showInterstitialAd gets no callback.
		if (!dataManager.isSplashAdShown()) {
			dataManager.setSplashAdShown(true);
			showInterstitialAd(null);
			openNextScreen();
		} else {
			openNextScreen();
		}
	}

	private void openNextScreen() {
		progressBar.setVisibility(View.INVISIBLE);
		// Help not yet shown goes to HelpActivity; otherwise a true isFirstTime opens MainActivity
		// and a false one SettingActivity.
		if (!PreferenceStore.isHelpShown(this)) {
			ActivityTransition.startWithTransition(SplashActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, new Intent(this, HelpActivity.class));
		} else if (PreferenceStore.isFirstTime(this)) {
			ActivityTransition.startWithTransition(SplashActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, new Intent(this, MainActivity.class));
		} else {
			ActivityTransition.startWithTransition(SplashActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, new Intent(this, SettingActivity.class));
		}
	}

	private void animateLogo(final Callback callback) {
		if (!animating) {
			animating = true;
			progressBar.setVisibility(View.INVISIBLE);
			// The logo starts turned -180 degrees and rotates back to 0 over 1000 ms; the callback
			// runs on end or on cancel, so a cancelled animation still continues the flow.
			logoView.setRotationY(-180);
			AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
			ViewPropertyAnimator animator = logoView.animate().rotationY(0).setDuration(1000).setInterpolator(interpolator);
			animator.setListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) {

				}

				@Override public void onAnimationRepeat(Animator animation) {

				}

				@Override public void onAnimationEnd(Animator animation) {
					if (callback != null) {
						callback.onComplete();
					}
				}

				@Override public void onAnimationCancel(Animator animation) {
					if (callback != null) {
						callback.onComplete();
					}
				}
			});
			animator.start();
		} else if (callback != null) {
			callback.onComplete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending handler work and releases the billing connection; a failure in release is
		// only printed.
		handler.removeCallbacksAndMessages(null);
		try {
			if (billingProcessor != null) {
				billingProcessor.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The back key is swallowed while the splash screen is shown
	@Override public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		return (keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode, keyEvent);
	}

	private void sendOneSignalTags() {
		// Only for online launches without a confirmed purchase: existing tags are fetched,
		// isPurchased and versionApp are added (to an empty object when none come back), and the
		// merged set is sent.
		if (NetworkUtils.isNetworkAvailable(this) && !PreferenceStore.isPremiumChecked(this)) {
			ThreadPool.getInstance().getExecutor().execute(new Runnable() {
				@Override public void run() {
					try {
						OneSignal.getTags(new OneSignal.GetTagsHandler() {
							@Override public void tagsAvailable(JSONObject jsonObject) {
								JSONObject object = jsonObject != null ? jsonObject : new JSONObject();
								try {
									object.put("isPurchased", PreferenceStore.isPremium(SplashActivity.this));
									object.put("versionApp", NetworkUtils.getVersionName(SplashActivity.this));
									OneSignal.sendTags(object);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override public void onProductPurchased(String purchaseId, TransactionDetails details) {
		Logger.logInfo(TAG, "=============>onProductPurchased");
	}

	@Override public void onPurchaseHistoryRestored() {
		Logger.logInfo(TAG, "=============>onPurchaseHistoryRestored");
	}

	@Override public void onBillingError(int errorCode, Throwable error) {
		// Any billing error records the user as not purchased, then starts the splash unless it is
		// already loading.
		dataManager.updatePurchaseState(this, false);
		handler.removeCallbacksAndMessages(null);
		if (!loading) {
			loading = true;
			startSplashAnimation();
		}
	}

	@Override public void onBillingInitialized() {
		// The restore only starts when the processor exists and the network is up.
		if (billingProcessor != null && NetworkUtils.isNetworkAvailable(this)) {
			handler.removeCallbacksAndMessages(null);
			restorePurchaseInBackground();
		}
	}

	private void restorePurchase() {
		// Nothing changes when owned purchases fail to load or the pro listing is missing.
		if (billingProcessor != null && billingProcessor.loadOwnedPurchasesFromGoogle() && billingProcessor.getPurchaseListingDetails("com.elverel.musicplayervideo.pro") != null) {
			TransactionDetails details = billingProcessor.getPurchaseTransactionDetails("com.elverel.musicplayervideo.pro");
			if (details != null) {
				// A successful purchase state marks the purchase as checked, so later launches
				// skip billing, and submits it; any other state records not purchased. With no
				// transaction at all only the premium flag is cleared.
				if (details.purchaseInfo != null && details.purchaseInfo.parseResponseData().purchaseState == PurchaseInfo.PurchaseState.PurchasedSuccessfully) {
					PreferenceStore.setPremiumChecked(this, true);
					notifyPurchase(true, details);
				} else {
					dataManager.updatePurchaseState(this, false);
				}
			} else {
				PreferenceStore.setPremium(SplashActivity.this, false);
			}
		}
	}

	private void notifyPurchase(final boolean restore, final TransactionDetails details) {
		// restorePurchase runs on a pool thread, so submission is moved to the UI thread.
		runOnUiThread(new Runnable() {
			@Override public void run() {
				dataManager.submitPurchaseData(SplashActivity.this, details, restore, null);
			}
		});
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing processor gets first chance at each result; results it does not handle go to
		// super.
		if (billingProcessor == null || !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
