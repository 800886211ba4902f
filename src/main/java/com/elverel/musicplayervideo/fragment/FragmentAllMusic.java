/*
 * Builds a four-tab music library screen: songs, artist, album and folder pages in a ViewPager
 * under icon-font tabs. setupTabs creates the pages, passing "type" 4, 3 and 2 to the artist,
 * album and folder pages. It adds them to the inherited fragments and titles lists in tab order.
 * This fragment's own "type" argument picks the starting page and marks it selected on start, so
 * it loads in its own setupViews; other pages load when their tab is selected. refreshData
 * forwards to every DBFragment page, and refreshSongs reloads the songs page.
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

public class FragmentAllMusic extends DBTabFragment implements AppConstants {
    public static final String TAG = FragmentAllMusic.class.getSimpleName();
    private MainActivity activity;
    private TabLayout tabLayout;
    private ViewPager pager;
    private Typeface iconFont;
    private TabPagerAdapter pagerAdapter;
    private Fragment songsFragment, folderFragment, artistFragment, albumFragment;
    /**
     * 3 starts on the album tab, 4 on artist, 2 on folder, and any other value, including a
     * missing argument, on songs.
     */
    private int type;
    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        // Tab labels are icon glyphs rather than words: each tab's text is an HTML-decoded string
        // drawn in this asset font.
        iconFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf");
        // Without a theme config the tab layout keeps its default text, background and indicator
        // colors.
        if (activity.themeConfig != null) {
            tabLayout.setTabTextColors(
                    activity.themeConfig.getBodyColor(),
                    activity.accentColor);
            tabLayout.setBackgroundColor(activity.primaryColor);
            tabLayout.setSelectedTabIndicatorColor(activity.accentColor);
        }
        setupTabs();
    }

    public void setupTabs() {
        // Tab positions index both fragments and titles, so the tabs must be added in the same
        // order as the pages below: songs, artist, album, folder.
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_music_lib))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_account))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_album))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_folder))));
        activity.setTabTypeface(tabLayout, iconFont);

        songsFragment = Fragment.instantiate(activity, FragmentAllSong.class.getName(), new Bundle());
        fragments.add(songsFragment);
        titles.add(getString(R.string.title_all_songs));

        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 4);
        artistFragment = Fragment.instantiate(activity, FragmentMusicGroup.class.getName(), bundle2);
        fragments.add(artistFragment);
        titles.add(getString(R.string.title_artist));

        Bundle bundle3 = new Bundle();
        bundle3.putInt("type", 3);
        albumFragment = Fragment.instantiate(activity, FragmentMusicGroup.class.getName(), bundle3);
        fragments.add(albumFragment);
        titles.add(getString(R.string.title_album));

        Bundle bundle4 = new Bundle();
        bundle4.putInt("type", 2);
        folderFragment = Fragment.instantiate(activity, FragmentMusicGroup.class.getName(), bundle4);
        fragments.add(folderFragment);
        titles.add(getString(R.string.title_folder));

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // With four pages, a limit of 4 keeps every page alive while another is shown, so
        // switching tabs does not destroy loaded lists.
        pager.setOffscreenPageLimit(4);

        // Swiping the pager updates the selected tab. Selecting a tab moves the pager, sets the
        // title and calls startLoadData on that page, which starts its lazy load.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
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
        // For example, type 3 opens position 2, the album page, and flags it to load itself once
        // its views are set up.
        if (type == 3) {
            pager.setCurrentItem(2, false);
            ((DBFragment) albumFragment).setSelectedOnStart(true);
        } else if (type == 4) {
            pager.setCurrentItem(1, false);
            ((DBFragment) artistFragment).setSelectedOnStart(true);
        } else if (type == 2) {
            pager.setCurrentItem(3, false);
            ((DBFragment) folderFragment).setSelectedOnStart(true);
        } else {
            pager.setCurrentItem(0, false);
            ((DBFragment) songsFragment).setSelectedOnStart(true);
        }
    }

    /**
     * Only the pager moves here; the tab follows through the page change listener. The index must
     * be 0 to 3.
     */
    public void selectTab(int index) {
        pager.setCurrentItem(index, false);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type");
        }
    }

    /**
     * The cast assumes songsFragment was created as FragmentAllSong in setupTabs; before setupTabs
     * runs it is null and nothing happens.
     */
    public void refreshSongs() {
        if (songsFragment != null) {
            ((FragmentAllSong) songsFragment).reloadSongs();
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();
        if (fragments != null && fragments.size() > 0) {
            // Pages that are not DBFragment instances are skipped.
            for (Fragment f : fragments) {
                if (f instanceof DBFragment) {
                    ((DBFragment) f).refreshData();
                }
            }
        }
    }
}
