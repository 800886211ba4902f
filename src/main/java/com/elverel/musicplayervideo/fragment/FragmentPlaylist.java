/*
 * Shows the saved playlists in a ListView topped by an "add playlist" header and, when one is
 * picked, swaps to a DragListView of its tracks where dragging a row reorders the playlist and
 * saves it. Playlists are fetched on the shared thread pool, padded with ad items by insertAds,
 * and handed to showPlaylists on the UI thread. Whichever of the two lists is visible decides what
 * reloads, back presses and notifyData do. The lists share state: selectedPlaylist is set by the
 * playlist row callbacks, tracks is that playlist's item list, and trackItems wraps tracks in
 * (item id, track) pairs for the drag adapter.
 */
package com.elverel.musicplayervideo.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.CircularProgressBar;
import com.elverel.theme.view.DividerItemDecoration;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.MaterialRippleLayout;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.Callback;
import unnamed.CloudPlaylist;
import unnamed.DragSongAdapter;
import unnamed.ItemListAdapter;
import unnamed.PlaybackManager;
import unnamed.PlaylistAdapter;
import unnamed.ThreadPool;

public class FragmentPlaylist extends DBFragment implements AppConstants {

    public static final String TAG = FragmentPlaylist.class.getSimpleName();

    private MainActivity activity;

    private DragListView dragListView;

    private ListView listView;

    private TextView emptyView;

    private CircularProgressBar progressBar;

    /**
     * Set by the playlist row click and menu callbacks and by the direct-open lookup, then read by
     * the drag handler, the options menu and notifyData.
     */
    protected CloudPlaylist selectedPlaylist;

    private ItemListAdapter playlistAdapter;

    private DragSongAdapter detailAdapter;

    /**
     * Rows of the drag adapter. The Long is an item id that must stay unique while the list is
     * shown: loadTracks numbers rows by position, and notifyData gives each appended track the
     * highest id plus one.
     */
    private ArrayList<Pair<Long, AudioTrack>> trackItems = new ArrayList<Pair<Long, AudioTrack>>();

    /**
     * The list returned by the selected playlist's getItems in loadTracks. A drag moves tracks
     * inside this list and then rewrites the playlist's id list to match it.
     */
    private ArrayList<AudioTrack> tracks;

    private ArrayList<CloudPlaylist> playlists;

    private View headerView;

    /**
     * A positive value puts the fragment in direct-open mode: that playlist is opened after every
     * load and backToList declines to leave it.
     */
    private long playlistId;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist_home, container, false);
    }

    /**
     * A missing "type" key gives -1 and a missing bundle leaves 0, so both mean the normal
     * list-first mode.
     */
    @Override
    public void readArguments() {
        super.readArguments();

        Bundle args = getArguments();
        if (args != null) {
            playlistId = args.getLong("type", -1);
        }
    }

    /**
     * setupHeader runs before any adapter is set, since ListView on older platform versions only
     * accepts header views added before setAdapter. reloadPlaylists comes last because it needs
     * listView, dragListView and progressBar to exist.
     */
    @Override
    public void setupViews() {
        activity = (MainActivity) getActivity();
        listView = (ListView) rootView.findViewById(R.id.list_playlist);
        // Pauses image loading while the list scrolls or flings and resumes it when the list
        // stops.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // Without a theme config the ListView keeps its default divider.
        if (activity.themeConfig != null) {
            listView.setDivider(new ColorDrawable(activity.themeConfig.getDividerColor()));
            listView.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
        }

        setupDragList();

        emptyView = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularTypeface);
        emptyView.setTextColor(activity.textHeadlineColor);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(activity.textHeadlineColor);

        setupHeader();
        reloadPlaylists();
    }

    private void setupDragList() {
        dragListView = (DragListView) rootView.findViewById(R.id.list_detail_playlist);

        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // The RecyclerView gets the same pause/resume by hand: any non-idle state, whether
        // dragging or settling, pauses the image loader.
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

            // Moves the track by removing then reinserting it; for tracks [A, B, C] a drag from 0
            // to 2 gives [B, C] and then [B, C, A]. A null or empty list is skipped, and any
            // exception, such as an out-of-range position, is printed and the order is left as it
            // was at that point.
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (tracks != null && tracks.size() > 0) {
                    synchronized (tracks) {
                        try {
                            AudioTrack track = tracks.remove(fromPosition);
                            tracks.add(toPosition, track);
                            // Only the ids are saved, so they take the new order as well.
                            selectedPlaylist.getTrackIds().clear();
                            for (AudioTrack t : tracks) {
                                selectedPlaylist.getTrackIds().add(t.getId());
                            }
                            // Refreshes the lists on the UI thread first; the write to storage
                            // then runs on the executor.
                            notifyData();
                            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    activity.dataManager.savePlaylists(activity);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // The row divider is tinted by the activity before it is given to the decoration.
        Drawable drawable = activity.getResources().getDrawable(R.drawable.black_divider);
        activity.tintDrawable(drawable);
        dragListView.getRecyclerView().addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL, drawable));
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        dragListView.setCanDragHorizontally(false);

        dragListView.getRecyclerView().setVerticalScrollBarEnabled(false);
        dragListView.getRecyclerView().setHorizontalScrollBarEnabled(false);

    }

    /**
     * The header is inflated without a parent and attached as a ListView header, so it shows and
     * hides together with the playlist list. Its button opens the editor in create mode, with no
     * playlist.
     */
    private void setupHeader() {
        headerView = LayoutInflater.from(activity).inflate(R.layout.item_header_playlist, null);
        listView.addHeaderView(headerView);

        MaterialRippleLayout headerLayout = (MaterialRippleLayout) headerView.findViewById(R.id.layout_header_playlist);
        activity.setRippleClick(headerLayout, null);

        TextView newPlaylistTitle = (TextView) headerView.findViewById(R.id.tv_add_new_playlist);
        newPlaylistTitle.setTypeface(activity.boldTypeface);
        newPlaylistTitle.setTextColor(activity.textHeadlineColor);
        MaterialDesignIconView icon = (MaterialDesignIconView) headerView.findViewById(R.id.img_add_playlist);
        icon.setTextColor(activity.textHeadlineColor);

        headerView.findViewById(R.id.btn_add_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditor(false, null);
            }
        });
    }

    /**
     * Returns true only when it consumed the back press by leaving the track view. In direct-open
     * mode it always returns false, so the caller handles back itself. Scrolling to the top first
     * makes the next playlist open at its first row.
     */
    public boolean backToList() {
        if (playlistId > 0) {
            return false;
        }
        if (dragListView.getVisibility() == View.VISIBLE) {
            dragListView.getRecyclerView().scrollToPosition(0);
            dragListView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Locks the drawer and shows the playlist title in the action bar while the track view is up,
     * then fills the drag list.
     */
    private void openPlaylist(final CloudPlaylist playlist) {
        activity.setDrawerLocked(true);
        activity.getSupportActionBar().setTitle(playlist.getTitle());
        dragListView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);
        loadTracks(playlist);
    }

    /**
     * Does nothing before setupViews has set listView. While the track view is showing, the
     * playlist list reloads in the background without a spinner, so the open playlist stays in
     * view.
     */
    private void reloadPlaylists() {
        if (listView != null) {
            if (dragListView.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                private ArrayList<CloudPlaylist> loaded;

                @Override
                public void run() {
                    // Playlists are read from storage only the first time; later calls reuse what
                    // the data manager already holds.
                    if (activity.dataManager.getPlaylists() == null) {
                        activity.dataManager.loadTrackList(activity, 5);
                        activity.dataManager.loadPlaylists(activity);
                    }

                    ArrayList<CloudPlaylist> playlists = activity.dataManager.getPlaylists();
                    loaded = (ArrayList<CloudPlaylist>) activity.dataManager.insertAds(activity, playlists, 5, false);

                    // The playlist list is made visible again only if the user has not moved to
                    // the track view in the meantime.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                            if (dragListView.getVisibility() != View.VISIBLE) {
                                listView.setVisibility(View.VISIBLE);
                            }
                            showPlaylists(loaded);
                        }
                    });
                }
            });
        }
    }

    /**
     * The adapter is detached before the old list is cleared, so the ListView never draws from a
     * list emptied under it. A null or empty result leaves the ListView with no adapter.
     */
    private void showPlaylists(ArrayList<CloudPlaylist> loaded) {
        listView.setAdapter(null);
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }
        playlists = loaded;

        if (playlists != null && loaded.size() > 0) {
            final PlaylistAdapter playlistAdapter = new PlaylistAdapter(activity, loaded, activity.boldTypeface, activity.regularTypeface);
            listView.setAdapter(playlistAdapter);
            // Both callbacks record the tapped playlist first, because openPlaylist, the options
            // menu and the later drag and notifyData steps all read selectedPlaylist.
            playlistAdapter.setOnPlaylistListener(new PlaylistAdapter.OnPlaylistListener() {
                @Override
                public void onPlaylistClicked(CloudPlaylist playlist) {
                    selectedPlaylist = playlist;
                    openPlaylist(playlist);
                }

                @Override
                public void onPlaylistMenuClicked(View v, CloudPlaylist playlist) {
                    selectedPlaylist = playlist;
                    showPlaylistMenu(v);
                }
            });

            this.playlistAdapter = playlistAdapter;

            // Direct-open mode. Every reload, including the one triggered by notifyData, reopens
            // the playlist whose id equals playlistId.
            if (playlistId > 0) {
                selectedPlaylist = activity.dataManager.findPlaylistById(playlistId);
                if (selectedPlaylist != null) {
                    openPlaylist(selectedPlaylist);
                }
            }

        }
    }

    /**
     * trackItems is cleared and the adapter notified before the rebuild, so an empty playlist
     * leaves an empty drag list with the empty view shown. For tracks [A, B, C] the rows become
     * (0, A), (1, B), (2, C). The adapter is created once and later given the rebuilt list through
     * setItemList.
     */
    private void loadTracks(CloudPlaylist playlist) {
        tracks = playlist.getItems();
        emptyView.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
        trackItems.clear();
        if (detailAdapter != null) {
            detailAdapter.notifyDataSetChanged();
        }

        if (tracks != null && tracks.size() > 0) {
            int count = tracks.size();
            for (int i = 0; i < count; i++) {
                Pair<Long, AudioTrack> item = new Pair<Long, AudioTrack>((long) i, tracks.get(i));
                trackItems.add(item);
            }

            if (detailAdapter == null) {
                detailAdapter = new DragSongAdapter(activity, trackItems, activity.boldTypeface, activity.regularTypeface, activity.musicImageOptions, true);
                dragListView.setAdapter(detailAdapter, true);
                detailAdapter.setListener(new DragSongAdapter.DragSongListener() {
                    @Override
                    public void onItemClicked(AudioTrack track) {
                        // The queue is a shallow copy, so later drags in this playlist do not
                        // reorder the queue that is already playing.
                        PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) tracks.clone());
                        activity.onSongPlayed(track, true);
                    }

                    @Override
                    public void onMenuClicked(View v, AudioTrack track) {
                        activity.showSongOptions(v, FragmentPlaylist.this, track, tracks, selectedPlaylist);
                    }
                });
            } else {
                detailAdapter.setItemList(trackItems);
            }
        }
    }

    /**
     * After the user confirms, the playlist is deleted, the list is reloaded and the activity is
     * told that playlists changed.
     */
    private void confirmDelete(final CloudPlaylist playlist) {
        // show confirm dialog
        activity.createConfirmDialog(-1, R.string.title_confirm, R.string.title_delete, R.string.title_cancel, R.string.info_delete_playlist, new Callback() {
            @Override
            public void onComplete() {
                activity.dataManager.deletePlaylist(activity, playlist);
                reloadPlaylists();
                activity.onPlaylistsChanged();
            }
        }, null).show();
    }

    /**
     * rename false with a null playlist creates a new playlist; true renames the given one. Either
     * way the list reloads once the dialog completes.
     */
    private void showEditor(boolean rename, final CloudPlaylist playlist) {
        activity.showPlaylistDialog(rename, playlist, new Callback() {
            @Override
            public void onComplete() {
                reloadPlaylists();
                activity.onPlaylistsChanged();
            }
        });
    }

    /**
     * Acts on the rows only while the track view is showing. At most one row is removed: the first
     * whose track id, turned into a string, equals deletedId ignoring case, for example "42" for
     * an id of 42. The empty view is then judged from tracks, not from trackItems.
     */
    public void removeTrack(String deletedId) {
        if (trackItems != null && trackItems.size() > 0 && dragListView.getVisibility() == View.VISIBLE) {
            Iterator<Pair<Long, AudioTrack>> iterator = trackItems.iterator();
            while (iterator.hasNext()) {
                Pair<Long, AudioTrack> pair = iterator.next();
                AudioTrack track = pair.second;
                if (deletedId != null && deletedId.equalsIgnoreCase(String.valueOf(track.getId()))) {
                    iterator.remove();
                    break;
                }
            }

            if (detailAdapter != null) {
                detailAdapter.notifyDataSetChanged();
            }
        }

        if (dragListView != null && dragListView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
        }
        if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * emptyView being set shows that setupViews has run. The playlist list is always reloaded;
     * while the track view is showing, tracks that are not yet in trackItems, matched by getId,
     * are appended.
     */
    @Override
    public void notifyData() {
        if (emptyView != null) {
            reloadPlaylists();

            if (dragListView.getVisibility() == View.VISIBLE) {
                if (detailAdapter != null) {
                    detailAdapter.notifyDataSetChanged();
                }

                // Example: if the rows hold ids 0 and 2 after a removal, a new track gets id 3; a
                // position-based id would give 2 and repeat one.
                if (tracks != null && tracks.size() > 0) {
                    int size = tracks.size();
                    for (int i = 0; i < size; i++) {
                        AudioTrack t = tracks.get(i);
                        // A new item gets one more than the highest item id, so no id repeats
                        // after a removal.
                        int itemCount = trackItems.size();
                        boolean isNew = true;
                        long newId = 0;
                        for (int j = 0; j < itemCount; j++) {
                            AudioTrack oldT = trackItems.get(j).second;
                            if (oldT.getId() == t.getId()) {
                                isNew = false;
                                break;
                            }
                            newId = Math.max(newId, trackItems.get(j).first + 1);
                        }

                        if (isNew) {
                            trackItems.add(new Pair<Long, AudioTrack>(newId, t));
                        }
                    }
                }

                if (selectedPlaylist != null) {
                    // check is playlist empty now
                    ArrayList<AudioTrack> t = selectedPlaylist.getItems();
                    emptyView.setVisibility(t != null && t.size() > 0 ? View.GONE : View.VISIBLE);

                    // If the adapter was never built or holds no rows while the playlist now has
                    // tracks, the track view is rebuilt from scratch.
                    if ((detailAdapter == null || detailAdapter.getItemCount() == 0) && t != null && t.size() > 0) {
                        loadTracks(selectedPlaylist);
                    }
                }
            }
            activity.onPlaylistsChanged();
        }
    }

    /**
     * titles and ids are parallel lists, so the tapped position picks the action code that the
     * switch below handles.
     */
    public void showPlaylistMenu(View v) {
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<Integer> ids = new ArrayList<Integer>();

        titles.add(getString(R.string.title_play_playlist));
        ids.add(32);

        titles.add(getString(R.string.title_rename_playlist));
        ids.add(33);

        titles.add(getString(R.string.title_delete_playlist));
        ids.add(34);

        String[] titleArray = titles.toArray(new String[titles.size()]);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        // A zero primaryDarkColor keeps the dialog's default background.
        if (activity.primaryDarkColor != 0) {
            builder.backgroundColor(activity.primaryDarkColor);
        }
        builder.title(R.string.title_options);
        builder.titleColor(activity.textHeadlineColor);
        builder.items(titleArray);
        builder.itemsColor(activity.textBodyColor);
        builder.positiveColor(activity.accentColor);
        builder.positiveText(R.string.title_cancel);

        builder.cancelable(true);
        builder.typeface(activity.regularTypeface, activity.regularTypeface);

        // The positive button is labelled Cancel and its callback only calls super, so it performs
        // no action of its own.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
            }
        });
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                int id = ids.get(position);
                switch (id) {
                    case 32:
                        // play playlist
                        if (selectedPlaylist != null) {
                            ArrayList<AudioTrack> playlistTracks = selectedPlaylist.getItems();
                            if (playlistTracks != null && playlistTracks.size() > 0) {
                                // Plays the whole playlist from its first track, queued as a
                                // shallow copy; an empty or null playlist shows a toast instead.
                                PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) playlistTracks.clone());
                                activity.onSongPlayed(playlistTracks.get(0), true);
                            } else {
                                activity.showShortToast(R.string.info_nosong_playlist);
                            }
                        }
                        break;
                    case 33:
                        // rename playlist
                        if (selectedPlaylist != null) {
                            showEditor(true, selectedPlaylist);
                        }
                        break;
                    case 34:
                        // delete playlist
                        if (selectedPlaylist != null) {
                            confirmDelete(selectedPlaylist);
                        }
                        break;
                }
            }
        });

        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Empties the cached playlist list and the drag rows when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }
        if (trackItems != null) {
            trackItems.clear();
        }
    }

    /**
     * Strips ad items from the current track list through the data manager; the playlist adapter
     * is refreshed in the completion callback.
     */
    @Override
    public void refreshData() {
        super.refreshData();

        if (activity != null) {
            activity.dataManager.removeAdItems(tracks, new Callback() {
                @Override
                public void onComplete() {
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Skipped until setupViews has set activity.
     */
    @Override
    public void reloadData() {
        super.reloadData();
        if (activity != null) {
            reloadPlaylists();
        }
    }
}
