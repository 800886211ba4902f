/*
 * Shows the playback queue as a list that can be reordered by dragging. loadSongs copies the queue
 * on a worker thread into tracks and into songPairs, pairing each song with its starting position
 * as a Long id, and then builds a DragSongAdapter on the UI thread. A finished drag moves the song
 * in tracks and in the PlaybackManager queue, then selects the playing song again. moveSongToNext
 * moves a song to row 1 in songPairs and tracks. startLoadData loads from the queue once, after
 * setupViews has set the activity.
 */
package com.elverel.musicplayervideo.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elverel.musicplayervideo.MusicPlayerActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.DividerItemDecoration;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.DragSongAdapter;
import unnamed.PlaybackManager;
import unnamed.ThreadPool;

public class FragmentPlayerListSongs extends DBFragment implements AppConstants {

    public static final String TAG = FragmentPlayerListSongs.class.getSimpleName();
    private MusicPlayerActivity activity;
    private DragListView dragListView;

    private DragSongAdapter adapter;

    private ArrayList<AudioTrack> tracks;
    /**
     * Pairs handed to the DragSongAdapter; the Long is the song's position at load time and stays
     * with the song when rows move.
     */
    private ArrayList<Pair<Long, AudioTrack>> songPairs = new ArrayList<>();


    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_list_songs, container, false);
    }

    @Override
    public void setupViews() {
        activity = (MusicPlayerActivity) getActivity();
        setupList();
    }

    @Override
    public void startLoadData() {
        super.startLoadData();
        if (activity != null && !isDataLoaded()) {
            setDataLoaded(true);
            loadSongs(PlaybackManager.getInstance().getSongs());
        }
    }

    private void setupList() {
        dragListView = (DragListView) rootView.findViewById(R.id.list_song);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Image loading pauses while the list moves and resumes only when scrolling settles to
        // idle.
        dragListView.getRecyclerView().setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resume();
                } else {
                    ImageLoader.getInstance().pause();
                }
            }

        });
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Example: a drag from 4 to 1 turns A,B,C,D,E into A,E,B,C,D, in tracks and in the
                // queue alike.
                if (tracks != null && tracks.size() > 0) {
                    final AudioTrack currentSong = PlaybackManager.getInstance().getCurrentSong();
                    synchronized (tracks) {
                        try {
                            AudioTrack track = tracks.remove(fromPosition);
                            tracks.add(toPosition, track);
                            // The playback queue moves the same way, and the playing song is
                            // selected again at its new position.
                            ArrayList<AudioTrack> queue = PlaybackManager.getInstance().getSongs();
                            queue.add(toPosition, queue.remove(fromPosition));
                            if (currentSong != null) {
                                PlaybackManager.getInstance().selectSong(currentSong);
                            }
                            notifyData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }
            }
        });


        // The divider is tinted by the activity before it is added as a vertical item decoration.
        Drawable divider = activity.getResources().getDrawable(R.drawable.black_divider);
        activity.tintDrawable(divider);
        dragListView.getRecyclerView().addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL, divider));
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows can be dragged only up and down.
        dragListView.setCanDragHorizontally(false);

        dragListView.getRecyclerView().setVerticalScrollBarEnabled(false);
        dragListView.getRecyclerView().setHorizontalScrollBarEnabled(false);
    }


    public void loadSongs(final ArrayList<AudioTrack> songs) {
        // A null or empty queue does nothing, and any list already shown stays.
        if (songs != null && songs.size() > 0) {

            ThreadPool.getInstance().getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    // The fragment keeps its own shallow copy, so reordering it does not change
                    // the list passed in.
                    tracks = (ArrayList<AudioTrack>) songs.clone();
                    // a new list for the new adapter: a second load does not add to the shown one
                    songPairs = new ArrayList<>();
                    int size = songs.size();
                    for (int i = 0; i < size; i++) {
                        // Ids follow starting position, e.g. the third song gets 2, and each id
                        // moves with its song after drags.
                        songPairs.add(new Pair<Long, AudioTrack>(Long.valueOf(i),
                                tracks.get(i)));
                    }

                    // The adapter is built and set on the UI thread once songPairs is complete.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            adapter = new DragSongAdapter(activity,
                                    songPairs,
                                    activity.boldTypeface,
                                    activity.regularTypeface,
                                    activity.displayOptions, true);
                            dragListView.setAdapter(adapter, true);


                            adapter.setListener(new DragSongAdapter.DragSongListener() {

                                @Override
                                public void onItemClicked(AudioTrack track) {
                                    activity.playSong(track);
                                }

                                @Override
                                public void onMenuClicked(View view, AudioTrack track) {
                                    // The menu is given the songs list that was passed to
                                    // loadSongs.
                                    activity.showSongOptions(view, FragmentPlayerListSongs.this,
                                            track, songs);
                                }
                            });
                        }
                    });
                }
            });

        }
    }

    public ArrayList<AudioTrack> getTracks() {
        return tracks;
    }

    public void moveSongToNext(AudioTrack track) {

        if (songPairs != null && songPairs.size() > 0) {

            // Finds the first pair whose track id matches; with no match, index stays -1 and
            // nothing moves.
            int count = songPairs.size();
            int index = -1;
            for (int i = 0; i < count; i++) {
                if (songPairs.get(i).second.getId() == track.getId()) {
                    index = i;
                    break;
                }
            }

            // Only songs further down than the next position are moved
            if (index >= 2) {

                // Example: the song at row 4 goes to row 1 and rows 1 to 3 shift down one; row 0
                // stays first.
                Pair<Long, AudioTrack> moved = songPairs.remove(index);
                songPairs.add(1, moved);
                // tracks keeps the shown order, as a drag does
                tracks.add(1, tracks.remove(index));

                // The adapter is told the data changed so the new row order is drawn.
                notifyData();
            }
        }
    }

    @Override
    public void notifyData() {
        // Nothing is refreshed until loadSongs has set the adapter.
        if (adapter != null && dragListView != null) {
            adapter.notifyDataSetChanged();

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // tracks is emptied and set to null, so getTracks returns null after destruction;
        // songPairs is only emptied.
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }

        if (songPairs != null) {
            songPairs.clear();
        }
    }
}
