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

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.MediaItem;
import unnamed.MediaStoreQuery;
import unnamed.MusicLibrary;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;
import unnamed.VideoAlbum;

/**
 * The video section. Hosts three pages in this order: all videos (type 7), favourite videos
 * (type 8) and video folders. The device videos are read once, before the pages are built.
 */
public class FragmentAllVideoData extends DBTabFragment implements AppConstants {
    public static final String TAG = FragmentAllVideoData.class.getSimpleName();
    private MainActivity activity;
    private TabLayout tabLayout;
    private ViewPager pager;
    private Fragment allFragment, favoriteFragment, albumFragment;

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
        if (activity.themeConfig != null) {
            tabLayout.setTabTextColors(activity.themeConfig.getBodyColor(), activity.accentColor);
            tabLayout.setBackgroundColor(activity.primaryColor);
            tabLayout.setSelectedTabIndicatorColor(activity.accentColor);
        }
        if (activity.dataManager.getAllVideos() != null) {
            setupTabs();
        } else {
            activity.showLoading();
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    loadVideoData(activity, activity.dataManager);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideLoading();
                            if (isAdded()) {
                                setupTabs();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the device videos and their folders, marks the favourites, and hands the lists to the
     * library. Every folder holds the same objects as the all-videos list, so a favourite flag
     * set in one page shows in the others.
     */
    private static void loadVideoData(MainActivity activity, MusicLibrary dataManager) {
        dataManager.loadVideos(activity);
        ArrayList<MediaItem> videos = MediaStoreQuery.getVideos(activity);
        if (videos == null) {
            videos = new ArrayList<MediaItem>();
        }
        dataManager.sortVideos(activity, videos, PreferenceStore.getArrange(activity));
        ArrayList<VideoAlbum> albums = MediaStoreQuery.getVideoAlbums(activity);
        for (MediaItem video : videos) {
            video.setChecked(dataManager.containsVideo(video.getId()));
            if (albums != null) {
                for (VideoAlbum album : albums) {
                    if (album.getBucketId() == video.getBucketId()) {
                        album.addVideo(video);
                        break;
                    }
                }
            }
        }
        dataManager.setAllVideos(videos);
        dataManager.setCategories(albums);
    }

    private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_play_circle))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_heart))));
        tabLayout.addTab(tabLayout.newTab().setText(Html.fromHtml(getString(R.string.icon_folder))));
        activity.setTabTypeface(tabLayout, Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf"));

        Bundle bundle1 = new Bundle();
        bundle1.putInt("type", 7);
        allFragment = Fragment.instantiate(activity, FragmentAbstractVideo.class.getName(), bundle1);
        fragments.add(allFragment);
        titles.add(getString(R.string.title_video));

        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 8);
        favoriteFragment = Fragment.instantiate(activity, FragmentAbstractVideo.class.getName(), bundle2);
        fragments.add(favoriteFragment);
        titles.add(getString(R.string.title_favorite));

        albumFragment = Fragment.instantiate(activity, FragmentVideoAlbum.class.getName(), new Bundle());
        fragments.add(albumFragment);
        titles.add(getString(R.string.title_folder));

        // Set before the adapter: once the pager has been laid out, setAdapter builds the first page
        // at once, and that page reads the flag while building its views.
        ((DBFragment) allFragment).setSelectedOnStart(true);
        pager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), fragments));
        pager.setOffscreenPageLimit(3);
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
    }

    /**
     * Back while the folder page shows one folder's videos returns to the folder grid and is
     * consumed. Called by MainActivity on each back press.
     */
    public boolean backToAlbums() {
        return albumFragment != null && pager.getCurrentItem() == 2
                && ((FragmentVideoAlbum) albumFragment).backToAlbums();
    }

    /**
     * Search was opened: its results go to the all-videos page, so that page is brought forward.
     */
    public void resetState() {
        if (allFragment != null) {
            pager.setCurrentItem(0, false);
        }
    }

    /**
     * Shows search results on the all-videos page, once that page has its views.
     */
    public void showVideos(ArrayList<MediaItem> videos) {
        if (allFragment != null && allFragment.getView() != null) {
            ((FragmentAbstractVideo) allFragment).showVideos(videos);
        }
    }

    /**
     * A favourite changed on one page: every page redraws or reloads.
     */
    @Override
    public void refreshList() {
        if (fragments != null) {
            for (Fragment f : fragments) {
                ((DBFragment) f).refreshList();
                ((DBFragment) f).notifyData();
            }
        }
    }

    @Override
    public void notifyData() {
        refreshList();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        if (fragments != null) {
            for (Fragment f : fragments) {
                ((DBFragment) f).refreshData();
            }
        }
    }
}
