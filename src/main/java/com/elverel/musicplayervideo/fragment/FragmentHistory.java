/*
 * Hosts three history pages in a ViewPager driven by a TabLayout that shows icon glyphs:
 * favourites, recently played (type 3) and recently added (type 2). The type argument picks the
 * page shown first, and only that page is flagged to load at start. Selecting a tab calls
 * startLoadData on its page. notifyTrackChanged sends favourite additions and removals to
 * FragmentFavorite and reloads both track pages, and onDataChanged refreshes every page.
 */
package com.elverel.musicplayervideo.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.abtractclass.fragment.DBTabFragment;
import com.elverel.theme.abtractclass.fragment.TabPagerAdapter;

import unnamed.AppConstants;

public class FragmentHistory extends DBTabFragment implements AppConstants {
    public static final String TAG = FragmentHistory.class.getSimpleName();

    private MainActivity activity;
    private ViewPager pager;
    private TabLayout tabLayout;
    /**
     * Set from the arguments in readArguments. A missing value gives 0, which opens recently
     * played.
     */
    private int type;
    private Fragment addedTracksFragment;
    private Fragment recentTracksFragment;
    private Fragment favoriteFragment;
    private Typeface iconTypeface;
    private TabPagerAdapter tabAdapter;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_layout, container, false);
    }

    @Override
    public void setupViews() {
        activity = (MainActivity) getActivity();
        activity.resetActionBarElevation();
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The icon font is loaded from the assets each time setupViews runs.
        iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf");
        if (activity.themeConfig != null) {
            tabLayout.setTabTextColors(activity.themeConfig.getBodyColor(), activity.accentColor);
            tabLayout.setBackgroundColor(activity.primaryColor);
            tabLayout.setSelectedTabIndicatorColor(activity.accentColor);
        }
        setupTabs();
    }

    public void setupTabs() {
        // Tab labels are icon glyphs, parsed as HTML and drawn with iconTypeface. The plain titles
        // go in titles for the action bar instead.
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_heart))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_play_circle))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_add_circle))));
        activity.setTabTypeface(tabLayout, iconTypeface);

        // FAVORITES
        Bundle bundle = new Bundle();
        // Tab position, fragment index and title index must stay in step. They line up only
        // because tabs, fragments and titles are all added in the same order.
        favoriteFragment = instantiate(activity, FragmentFavorite.class.getName(), bundle);
        fragments.add(favoriteFragment);
        titles.add(getString(R.string.title_favorite));

        // RECENT TRACKS
        bundle = new Bundle();
        bundle.putInt("type", 3);
        recentTracksFragment = instantiate(activity, FragmentMusicTracks.class.getName(), bundle);
        fragments.add(recentTracksFragment);
        titles.add(getString(R.string.title_recently_played));

        // ADDED TRACKS
        bundle = new Bundle();
        bundle.putInt("type", 2);
        addedTracksFragment = instantiate(activity, FragmentMusicTracks.class.getName(), bundle);
        fragments.add(addedTracksFragment);
        titles.add(getString(R.string.title_recently_add));
        tabAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments);
        pager.setAdapter(tabAdapter);

        // With three pages, keeping up to three pages off screen means none is destroyed while
        // swiping between them.
        pager.setOffscreenPageLimit(3);

        // Set up a simple listener that keeps the ViewPager in sync when a tab is selected.
        // The TabLayout.TabLayoutOnPageChangeListener we add here is specifically for working with
        // ViewPager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // When the given tab is selected, switch to the corresponding page in the ViewPager.
                pager.setCurrentItem(tab.getPosition());
                // Every page must be a DBFragment. startLoadData lets a lazily loading page load on its
                // first selection.
                activity.setActionBarTitle(titles.get(tab.getPosition()));
                ((DBFragment) fragments.get(tab.getPosition())).startLoadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Only the selected page is flagged. FragmentFavorite reads the flag in its setupViews to
        // start loading.
        if (type == 6) {
            pager.setCurrentItem(0, false);
            ((DBFragment) favoriteFragment).setSelectedOnStart(true);
        } else {
            pager.setCurrentItem(1, false);
            ((DBFragment) recentTracksFragment).setSelectedOnStart(true);
        }
    }

    /**
     * Switches pages without animation. position is a page index from 0 to 2.
     */
    public void setCurrentTab(int position) {
        pager.setCurrentItem(position, false);
    }

    public void notifyTrackChanged(String action, String songId) {
        if (favoriteFragment != null) {
            // The action is compared with this literal, ignoring case. Any other action is handled
            // as removing songId from favourites.
            if (action.equalsIgnoreCase(".action.ACTION_ADD_FAVORITE")) {
                ((FragmentFavorite) favoriteFragment).refreshData();
            } else {
                ((FragmentFavorite) favoriteFragment).removeSong(songId);
            }
        }
        // Both track pages reload whichever action arrived.
        if (addedTracksFragment != null) {
            ((FragmentMusicTracks) addedTracksFragment).reloadData();
        }
        if (recentTracksFragment != null) {
            ((FragmentMusicTracks) recentTracksFragment).reloadData();
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle args = getArguments();
        if (args != null) {
            // getInt gives 0 when the key is absent, which selects recently played.
            type = args.getInt("type");
        }
    }

    @Override
    public void onDataChanged() {
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                // Only pages that are DBFragments are refreshed.
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).refresh();
                }
            }
        }
    }
}
