/*
 * Shows a grid of groups from dataManager.getGroupList(type), where type 4, 3 and 2 get artist,
 * album and folder empty messages. startLoadData loads once through loadGroups. That fills the
 * list on a pool thread if needed, passes it through insertAdsQuiet, and shows the result on the
 * UI thread. Clicking a group stores it as the opened group and opens the track detail screen.
 * onDataChanged removes ad items from the shown list and then refreshes the adapter.
 */
package com.elverel.musicplayervideo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.CircularProgressBar;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.Callback;
import unnamed.GroupAdapter;
import unnamed.Playlist;
import unnamed.ThreadPool;

public class FragmentMusicGroup extends DBFragment implements AppConstants {
    public static final String TAG = FragmentMusicGroup.class.getSimpleName();
    private GridView gridView;
    private MainActivity activity;
    private GroupAdapter adapter;
    private TextView emptyView;
    private CircularProgressBar progressBar;
    /**
     * type is -1 when the arguments lack it. emptyMessageRes stays 0 for types other than 2, 3 and
     * 4, leaving the layout's empty text as it is.
     */
    private int type, emptyMessageRes;
    private String groupTag;
    private ArrayList<Playlist> groups;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_group, container, false);
    }

    @Override
    public void setupViews() {
        activity = (MainActivity) getActivity();
        gridView = (GridView) rootView.findViewById(R.id.grid_artist);
        // Pause image loading while scrolling and flinging for smoother scrolling.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
        gridView.setOnScrollListener(listener);

        emptyView = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularTypeface);
        emptyView.setTextColor(activity.textHeadlineColor);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(activity.textHeadlineColor);
        if (type == 4) {
            emptyMessageRes = R.string.info_no_artist;
            // All three known types use the same tag. Any other type leaves groupTag null.
            groupTag = "TAG_ALL_MUSIC";
        } else if (type == 3) {
            emptyMessageRes = R.string.info_no_album;
            groupTag = "TAG_ALL_MUSIC";
        } else if (type == 2) {
            emptyMessageRes = R.string.info_no_folder;
            groupTag = "TAG_ALL_MUSIC";
        }
        if (isSelectedOnStart()) {
            startLoadData();
        }
    }

    @Override
    public void startLoadData() {
        super.startLoadData();
        // activity is null before setupViews, so an early call does nothing and does not set the
        // flag.
        if (!isDataLoaded() && activity != null) {
            setDataLoaded(true);
            loadGroups();
        }
    }

    private void openGroup(Playlist group) {
        // The opened group is stored before the detail screen is opened with groupTag.
        activity.dataManager.setOpenedGroup(group);
        activity.setDrawerLocked(true);
        activity.setActionBarTitle(group.getTitle());
        activity.openTrackDetail(groupTag);
    }

    private void loadGroups() {
        progressBar.setVisibility(View.VISIBLE);
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            private ArrayList<Playlist> groupList;

            @Override
            public void run() {
                // Only a null list triggers a reload. An empty list is used as it is.
                if (activity.dataManager.getGroupList(type) == null) {
                    activity.dataManager.reloadGroup(activity, type);
                }
                // The list may gain ad items here, which onDataChanged later removes.
                groupList = (ArrayList<Playlist>) activity.dataManager.insertAdsQuiet(activity,
                        activity.dataManager.getGroupList(type), type);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showGroups(groupList);
                    }
                });
            }
        });
    }

    private void showGroups(ArrayList<Playlist> groups) {
        // The grid is unbound first so it does not keep showing the old list that is cleared next.
        gridView.setAdapter(null);
        if (this.groups != null) {
            this.groups.clear();
            this.groups = null;
        }

        this.groups = groups;
        if (this.groups != null && this.groups.size() > 0) {
            emptyView.setVisibility(View.GONE);
            // Two columns separated by three margins
            int gridWidth = (activity.getScreenWidth() -
                    activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin) * 3) / 2;

            this.adapter = new GroupAdapter(activity, type, groups,
                    activity.boldTypeface, activity.regularTypeface, gridWidth);
            gridView.setAdapter(adapter);
            adapter.setListener(new GroupAdapter.GroupListener() {
                @Override
                public void onGroupClicked(Playlist group) {
                    openGroup(group);
                }
            });
        } else {
            // Without a known type, the layout's own empty text is kept.
            if (emptyMessageRes != 0) {
                emptyView.setText(emptyMessageRes);
            }
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshData() {
        // Redraws the current items only. It does not reload from dataManager.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (groups != null) {
            groups.clear();
            groups = null;
        }
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // Ad items are removed from the shown list, and the grid is redrawn once the callback
        // completes.
        activity.dataManager.removeAdItems(groups, new Callback() {
            @Override
            public void onComplete() {
                refreshData();
            }
        });
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives -1, which matches none of the group types.
            type = args.getInt("type", -1);
        }
    }
}
