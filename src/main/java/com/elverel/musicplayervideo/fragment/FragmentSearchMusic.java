/*
 * Lists every track held by the data manager so the user can pick one to play from search. Tracks
 * are loaded on the shared thread pool, the first time from storage, padded with ad rows by
 * insertAds and shown through showTracks on the UI thread. Picking a track closes search, builds
 * the play queue from a copy of the shown list and starts playback. The tracks field holds the
 * list on screen; it is cleared and replaced on each reload and emptied in onDestroy.
 */
package com.elverel.musicplayervideo.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.ItemActionListener;
import unnamed.PlaybackManager;
import unnamed.PreferenceStore;
import unnamed.SongAdapter;
import unnamed.ThreadPool;

public class FragmentSearchMusic extends DBFragment implements AppConstants {

    public static final String TAG = FragmentSearchMusic.class.getSimpleName();

    private MainActivity activity;

    private SongAdapter adapter;

    private ListView listView;

    private TextView emptyView;

    /**
     * The list the adapter shows, ad rows included; it is also what the song options menu
     * receives.
     */
    private ArrayList<AudioTrack> tracks;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    /**
     * loadTracks runs last because it needs activity, listView and emptyView to be set.
     */
    @Override
    public void setupViews() {
        activity = (MainActivity) getActivity();
        listView = (ListView) rootView.findViewById(R.id.list_tracks);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        if (activity.themeConfig != null) {
            listView.setDivider(new ColorDrawable(activity.themeConfig.getDividerColor()));
            listView.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
        }

        emptyView = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularTypeface);
        emptyView.setTextColor(activity.textHeadlineColor);

        loadTracks();
    }

    /**
     * Does nothing before setupViews has set activity. Uses the activity's own loading indicator,
     * which is hidden again once the result reaches the UI thread.
     */
    public void loadTracks() {
        if (activity != null) {
            activity.showLoading();

            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                private ArrayList<AudioTrack> loaded;

                @Override
                public void run() {
                    // All tracks are read from storage only once; later calls reuse the data
                    // manager's copy.
                    if (activity.dataManager.getAllTracks() == null) {
                        activity.dataManager.loadAllTracks(activity);
                    }

                    ArrayList<AudioTrack> tracks = activity.dataManager.getAllTracks();
                    loaded = (ArrayList<AudioTrack>) activity.dataManager.insertAds(activity, tracks, 1, false);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideLoading();
                            showTracks(loaded);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
    }

    /**
     * The adapter is detached before the old list is cleared, so the ListView never draws from an
     * emptied list. A null or empty result shows the empty view, hides the list and sets no
     * adapter. A new SongAdapter is built for each result.
     */
    public void showTracks(ArrayList<AudioTrack> newTracks) {
        listView.setAdapter(null);
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
        tracks = newTracks;
        emptyView.setVisibility(newTracks != null && newTracks.size() > 0 ? View.GONE : View.VISIBLE);
        listView.setVisibility(newTracks != null && newTracks.size() > 0 ? View.VISIBLE : View.GONE);

        if (newTracks != null && newTracks.size() > 0) {
            adapter = new SongAdapter(activity, newTracks, activity.boldTypeface, activity.regularTypeface, activity.musicImageOptions);
            listView.setAdapter(adapter);

            adapter.setListener(new ItemActionListener() {
                @Override
                public void onItemSelected(AudioTrack track) {
                    activity.closeSearch();
                    // The queue is a shallow copy of the shown list, taken here on the UI thread,
                    // which alone clears that list (a reload, onDestroy); ad removal runs off it.
                    final ArrayList<AudioTrack> list = (ArrayList<AudioTrack>) newTracks.clone();

                    ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Ad rows are stripped only when the user is not premium. No callback
                            // is passed.
                            if (!PreferenceStore.isPremium(activity)) {
                                activity.dataManager.removeAdItems(list, null);
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PlaybackManager.getInstance().setSongs(list);
                                    activity.onSongPlayed(track, true);
                                }
                            });
                        }
                    });
                }

                // A toggle only redraws the rows.
                @Override
                public void onItemToggled(AudioTrack track, boolean enabled) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // The options menu gets the list currently shown, ad rows included.
                @Override
                public void onItemClick(View v, AudioTrack track) {
                    activity.showSongOptions(v, FragmentSearchMusic.this, track, tracks);
                }
            });
        }
    }

    /**
     * Redraws the rows and re-checks the empty state after the shown list changes, then tells the
     * activity that playlists changed. Does nothing before setupViews has set activity.
     */
    @Override
    public void notifyData() {
        if (activity != null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (emptyView != null) {
                emptyView.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
            }
            activity.onPlaylistsChanged();
        }
    }
}
