package com.elverel.musicplayervideo.fragment;

import android.view.View;

import java.util.ArrayList;

import unnamed.AudioTrack;

/**
 * First page of FragmentAllMusic: every song of the device library. It loads when its page is
 * first shown; the shown list may carry ad rows, the play queue never does.
 */
public class FragmentAllSong extends FragmentMusicTracks {

    public static final String TAG = FragmentAllSong.class.getSimpleName();

    @Override
    public void setupViews() {
        super.setupViews();
        // The page chosen first loads once, like a page loaded when its tab is selected.
        if (isSelectedOnStart()) {
            setDataLoaded(true);
        }
    }

    @Override
    protected ArrayList<AudioTrack> getList() {
        return activity.dataManager.getAllTracks();
    }

    @Override
    protected void loadList() {
        activity.dataManager.loadAllTracks(activity);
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
        refreshAdapter();
        if (tvNoResult != null && isDataLoaded()) {
            tvNoResult.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void refreshData() {
        notifyData();
    }
}
