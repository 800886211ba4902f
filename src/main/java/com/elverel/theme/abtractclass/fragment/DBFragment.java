package com.elverel.theme.abtractclass.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elverel.musicplayervideo.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import unnamed.NetworkUtils;
import unnamed.PreferenceStore;

/**
 * Base of the screens' fragments. onCreate reads the arguments (readArguments); onCreateView
 * inflates (onInflateLayout) into rootView and binds the views (setupViews). A page that loads
 * lazily does so in startLoadData, which its host calls when the page is shown, guarded by the
 * data-loaded flag; the page chosen to open first is marked with setSelectedOnStart and loads as
 * soon as its views exist. refresh() runs every refresh hook a subclass may override.
 */
public abstract class DBFragment extends Fragment {

    protected View rootView;
    /** The ad container in rootView, set by setUpAds. */
    protected ViewGroup adsLayout;
    private boolean dataLoaded, selectedOnStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = onInflateLayout(inflater, container, savedInstanceState);
        setupViews();
        return rootView;
    }

    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void setupViews() {
    }

    public void readArguments() {
    }

    public void startLoadData() {
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    public boolean isSelectedOnStart() {
        return selectedOnStart;
    }

    public void setSelectedOnStart(boolean selected) {
        selectedOnStart = selected;
    }

    public void refresh() {
        refreshData();
        notifyData();
        onDataChanged();
        refreshList();
    }

    public void refreshData() {
    }

    public void notifyData() {
    }

    public void onDataChanged() {
    }

    public void refreshList() {
    }

    public void reloadData() {
    }

    public void pauseChildren() {
    }

    public void resumeChildren() {
    }

    /**
     * Finds the ad container and, for a user who is not premium and is online, requests an ad of
     * the given size. The ad view joins the container only once an ad has loaded, so an empty
     * container never takes the place of the content.
     */
    public void setUpAds(Activity activity, AdSize size) {
        adsLayout = (ViewGroup) rootView.findViewById(R.id.layout_ads);
        if (!PreferenceStore.isPremium(activity) && NetworkUtils.isNetworkAvailable(activity)
                && adsLayout.getChildCount() == 0) {
            final AdView adView = new AdView(activity);
            adView.setAdSize(size);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (adView.getParent() == null) {
                        adsLayout.addView(adView);
                    }
                    updateAdsVisibility();
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public void reloadAds() {
    }

    public void updateAdsVisibility() {
    }

    public void hideAds() {
        if (adsLayout != null) {
            adsLayout.setVisibility(View.GONE);
        }
    }

    public void onPurchaseChanged() {
        if (getActivity() != null && PreferenceStore.isPremium(getActivity())) {
            hideAds();
        } else {
            reloadAds();
        }
    }
}
