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
import com.elverel.theme.view.CircularProgressBar;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.ItemActionListener;
import unnamed.PlaybackManager;
import unnamed.SongAdapter;
import unnamed.ThreadPool;

/**
 * First page of FragmentAllMusic: every song of the device library. It loads when its page is
 * first shown; the shown list may carry ad rows, the play queue never does.
 */
public class FragmentAllSong extends DBFragment implements AppConstants, ItemActionListener {

    public static final String TAG = FragmentAllSong.class.getSimpleName();
    private MainActivity activity;
    private ListView listTracks;
    private TextView tvNoResult;
    private CircularProgressBar progressBar;
    private SongAdapter adapter;
    private ArrayList<AudioTrack> tracks;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void setupViews() {
        activity = (MainActivity) getActivity();
        listTracks = (ListView) rootView.findViewById(R.id.list_tracks);
        listTracks.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        if (activity.themeConfig != null) {
            listTracks.setDivider(new ColorDrawable(activity.themeConfig.getStrokeWidth()));
        }
        listTracks.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));

        tvNoResult = (TextView) rootView.findViewById(R.id.tv_no_result);
        tvNoResult.setTypeface(activity.regularTypeface);
        tvNoResult.setTextColor(activity.textHeadlineColor);

        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(activity.textHeadlineColor);

        // The page chosen first by FragmentAllMusic loads as soon as its views exist.
        if (isSelectedOnStart()) {
            startLoadData();
        }
    }

    @Override
    public void startLoadData() {
        super.startLoadData();
        if (activity != null && !isDataLoaded()) {
            setDataLoaded(true);
            loadTracks();
        }
    }

    private void loadTracks() {
        progressBar.setVisibility(View.VISIBLE);
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (activity.dataManager.getAllTracks() == null) {
                    activity.dataManager.loadAllTracks(activity);
                }
                final ArrayList<AudioTrack> loaded = (ArrayList<AudioTrack>) activity.dataManager.insertAds(activity,
                        activity.dataManager.getAllTracks(), 1, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showTracks(loaded);
                    }
                });
            }
        });
    }

    private void showTracks(ArrayList<AudioTrack> result) {
        listTracks.setAdapter(null);
        tracks = result;
        tvNoResult.setVisibility(result != null && result.size() > 0 ? View.GONE : View.VISIBLE);
        listTracks.setVisibility(result != null && result.size() > 0 ? View.VISIBLE : View.GONE);
        if (result != null && result.size() > 0) {
            adapter = new SongAdapter(activity, result, activity.boldTypeface, activity.regularTypeface,
                    activity.musicImageOptions);
            adapter.setListener(this);
            listTracks.setAdapter(adapter);
        }
    }

    /**
     * Called by FragmentAllMusic on every track change. The rows are redrawn in place, so the list
     * keeps its scroll position.
     */
    public void reloadSongs() {
        notifyData();
    }

    /**
     * Redraws the rows, e.g. after the song options changed the shown list in place.
     */
    @Override
    public void notifyData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (tvNoResult != null && activity != null && isDataLoaded()) {
            tvNoResult.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();
        notifyData();
    }

    /**
     * A row tap plays the song, with the whole library (without ad rows) as the queue.
     */
    @Override
    public void onItemRemoved(AudioTrack track) {
        ArrayList<AudioTrack> all = activity.dataManager.getAllTracks();
        if (all != null && all.size() > 0) {
            PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) all.clone());
            activity.onSongPlayed(track, true);
        }
    }

    @Override
    public void onItemToggled(AudioTrack track, boolean isFavorite) {
        if (isFavorite) {
            activity.sendBroadcastAction(".action.ACTION_ADD_FAVORITE");
        } else {
            activity.sendBroadcastAction(".action.ACTION_REMOVE_FAVORITE", String.valueOf(track.getId()));
        }
    }

    @Override
    public void onItemClick(View view, AudioTrack track) {
        activity.showSongOptions(view, this, track, tracks);
    }
}
