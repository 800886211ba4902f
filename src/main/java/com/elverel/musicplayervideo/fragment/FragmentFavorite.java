/*
 * Shows the favourites track list, list 1 in dataManager, as a list whose rows can be dragged to
 * reorder them. setupViews builds the list and calls startLoadData when the page is selected at
 * start, and that loads once through loadTracks. loadTracks fetches the list on a pool thread and
 * wraps each track in a Pair keyed by its index. It then hands both lists to showTracks on the UI
 * thread. trackObjects holds the list as returned and trackPairs holds the adapter's rows. A drag
 * moves the track in trackObjects and saves list 1 in the background, while removeSong and
 * refreshData edit trackPairs to follow removals and additions.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.DividerItemDecoration;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.DragSongAdapter;
import unnamed.Logger;
import unnamed.PlaybackManager;
import unnamed.ThreadPool;

public class FragmentFavorite extends DBFragment implements AppConstants {
    public static final String TAG = FragmentFavorite.class.getSimpleName();
    private DragListView dragListView;
    private MainActivity activity;
    private DragSongAdapter adapter;
    /**
     * The list exactly as returned by getTrackList(1). Drags reorder it in place, and a click
     * hands PlaybackManager a shallow clone of it.
     */
    private ArrayList<AudioTrack> trackObjects;
    private TextView emptyView;
    /**
     * Adapter rows. first is a row id that starts as the track's index and stays unique when
     * refreshData adds rows, and second is the track.
     */
    private ArrayList<Pair<Long, AudioTrack>> trackPairs;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks_drag_drop, container, false);
    }

    @Override
    public void setupViews() {
        // setupDragList reads activity for resources and tinting, so the cast must come before it.
        // A host that is not MainActivity throws ClassCastException here.
        activity = (MainActivity) getActivity();
        setupDragList();

        emptyView = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularTypeface);
        emptyView.setTextColor(activity.textHeadlineColor);
        // Pages not selected at start load later, when their tab is selected and startLoadData is
        // called on them.
        if (isSelectedOnStart()) {
            startLoadData();
        }
    }

    @Override
    public void startLoadData() {
        super.startLoadData();
        // Before setupViews, activity is null, so an early call does nothing and leaves the loaded
        // flag unset, letting a later call still load.
        if (activity != null) {
            // The flag is set before the load starts, so repeated startLoadData calls never start a
            // second load.
            if (!isDataLoaded()) {
                setDataLoaded(true);
                loadTracks();
            }
        }
    }

    private void setupDragList() {
        dragListView = (DragListView) rootView.findViewById(R.id.list_tracks);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Image loading is paused while the list is dragged or settling and resumed once it is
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
                // The empty check also covers the time before showTracks has set the list.
                if (trackObjects != null && trackObjects.size() > 0) {
                    synchronized (trackObjects) {
                        try {
                            // Remove-then-insert moves one item. For [A,B,C] from 0 to 2, removing
                            // gives [B,C] and inserting at 2 gives [B,C,A]. An out-of-range
                            // position throws, the catch below swallows it, and nothing is saved.
                            AudioTrack item = trackObjects.remove(fromPosition);
                            trackObjects.add(toPosition, item);
                            // Persist the new favorite order in the background
                            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // saveTrackList gets only the activity and the list id, not
                                    // trackObjects.
                                    activity.dataManager.saveTrackList(activity, 1);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        });
        // The divider drawable is tinted with the theme before it is used for row separators.
        Drawable divider = activity.getResources().getDrawable(R.drawable.black_divider);
        activity.tintDrawable(divider);
        dragListView.getRecyclerView().addItemDecoration(new
                DividerItemDecoration(activity, DividerItemDecoration.VERTICAL, divider));
        // A default LinearLayoutManager lays the rows out vertically, and horizontal dragging is
        // turned off to match.
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        dragListView.setCanDragHorizontally(false);
        // These calls come last, so both scrollbars end up off despite the earlier enabling.
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(false);
        dragListView.getRecyclerView().setHorizontalScrollBarEnabled(false);
    }

    /**
     * Unlike startLoadData, this does not check the loaded flag, so refreshData can call it to
     * load again. The loading indicator shown here is hidden on the UI thread once the worker
     * finishes.
     */
    public void loadTracks() {
        try {
            if (activity != null) {
                activity.showLoading();
                ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                    // Fields on the Runnable carry the results from the pool thread to the UI
                    // Runnable below.
                    public ArrayList<AudioTrack> tracks;
                    private ArrayList<Pair<Long, AudioTrack>> pairs = new ArrayList<Pair<Long, AudioTrack>>();

                    @Override
                    public void run() {
                        // A null list means list 1 is not loaded yet, so it is loaded and read
                        // once more. If it is still null, pairs stays empty and showTracks shows
                        // the empty view.
                        tracks = activity.dataManager.getTrackList(1);
                        if (tracks == null) {
                            activity.dataManager.loadTrackList(activity, 1);
                            tracks = activity.dataManager.getTrackList(1);
                        }
                        if (tracks != null && tracks.size() > 0) {
                            int count = tracks.size();
                            for (int i = 0; i < count; i++) {
                                // Row ids equal positions at load time. Three tracks get ids 0, 1
                                // and 2.
                                pairs.add(new Pair<>((long) i, tracks.get(i)));
                            }
                        }

                        // Views may only be changed on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideLoading();
                                showTracks(tracks, pairs);
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces both lists and builds a new adapter over trackPairs.
     */
    private void showTracks(final ArrayList<AudioTrack> trackObjects, final ArrayList<Pair<Long, AudioTrack>> pairs) {
        this.trackObjects = trackObjects;
        this.trackPairs = pairs;
        if (this.trackObjects != null && this.trackObjects.size() > 0) {
            dragListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter = new DragSongAdapter(activity, trackPairs,
                    activity.boldTypeface, activity.regularTypeface,
                    activity.musicImageOptions, true);
            dragListView.setAdapter(adapter, true);
            adapter.setListener(new DragSongAdapter.DragSongListener() {
                @Override
                public void onItemClicked(AudioTrack track) {
                    // The clone makes the queue a snapshot, so a later drag does not reorder what
                    // is playing.
                    PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) FragmentFavorite.this.trackObjects.clone());
                    activity.onSongPlayed(track, true);
                }

                @Override
                public void onMenuClicked(View view, AudioTrack track) {
                    // trackObjects here is the showTracks parameter, the list in place when this
                    // listener was made, while the click handler above reads the field.
                    activity.showSongOptions(view, FragmentFavorite.this, track, trackObjects);
                }
            });
        } else {
            dragListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches the id against each track id as text, ignoring case, and removes only the first
     * matching row from trackPairs. A null id removes nothing, and trackObjects is not changed.
     */
    public void removeSong(String id) {
        Logger.debug(TAG, "===========>deleteSongFromFavorite=" + id);
        if (trackPairs != null && trackPairs.size() > 0) {
            for (Iterator<Pair<Long, AudioTrack>> iterator =
                 trackPairs.iterator(); iterator.hasNext(); ) {
                AudioTrack track = iterator.next().second;
                if (id != null && id.equalsIgnoreCase(String.valueOf(track.getId()))) {
                    iterator.remove();
                    break;
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        if (emptyView != null) {
            // Visibility follows trackObjects, not the rows left in trackPairs.
            emptyView.setVisibility(trackObjects == null ||
                    trackObjects.size() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With no list yet, or no adapter because showTracks found nothing, the tracks are reloaded.
     * Otherwise, new tracks in trackObjects are merged into trackPairs, and the adapter is
     * notified.
     */
    @Override
    public void refreshData() {
        Logger.debug(TAG, "=========>mListTrackObjects=" +
                (trackObjects != null ? trackObjects.size() : 0));
        if (trackObjects != null) {
            if (emptyView != null) {
                if (adapter != null) {
                    int size = trackObjects.size();
                    if (size > 0) {
                        // Add tracks that are not yet shown, at their place in the stored list
                        // (a new favourite is first), so a drag moves the same rows in both
                        for (int i = 0; i < size; i++) {
                            AudioTrack track = trackObjects.get(i);
                            try {
                                // A track already shown (same id) is skipped. A new one gets one
                                // more than the highest pair id, so no id repeats after a removal.
                                int totalPair = trackPairs.size();
                                boolean isAdd = true;
                                long newId = 0;
                                for (int j = 0; j < totalPair; j++) {
                                    if (trackPairs.get(j).second.getId() == track.getId()) {
                                        isAdd = false;
                                        break;
                                    }
                                    // The scan stops at a match, but then no id is needed. For an
                                    // unmatched track with rows 0, 1 and 3, newId is 4.
                                    newId = Math.max(newId, trackPairs.get(j).first + 1);
                                }
                                if (isAdd) {
                                    // Inserting at i keeps the order of trackObjects. For
                                    // trackObjects [N,B] with the single row B (id 0), N is added
                                    // at 0 with id 1. If i is past the end of trackPairs, the
                                    // insert throws, the catch swallows it, and that track is
                                    // skipped.
                                    trackPairs.add(i, new Pair<>(newId, track));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    loadTracks();
                }
                // Reached only when trackObjects is non-null, so the null check never decides the
                // result here.
                emptyView.setVisibility(trackObjects == null ||
                        trackObjects.size() <= 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            loadTracks();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The rows are cleared when the fragment is destroyed, and the adapter is left holding an
        // empty list.
        if (trackPairs != null) {
            trackPairs.clear();
        }
    }
}
