/*
 * Shows the tracks of the group the activity's data manager has open: a background task reads the
 * group's songs, makes a display list with ad rows, and hands both lists to the UI thread for a
 * parallax list with a header. Two lists are kept side by side: tracks is what the adapter shows
 * and what sorting, refresh and the shuffle button work on, while currentTracks is the group's own
 * list and feeds the header count and the queue built on a tap. Sorting runs on the shared
 * executor, strips ad rows, sorts in place, then refreshes the adapter and scrolls to the top.
 * Item taps, favorite toggles and option clicks come back through ItemActionListener once
 * showTracks has set this fragment as the adapter's listener.
 */
package com.elverel.musicplayervideo.fragment;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.poliveira.apps.parallaxlistview.ParallaxListView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.MaterialDesignIconView;

import java.util.ArrayList;
import java.util.Random;

import unnamed.AppConstants;
import unnamed.AlbumPlaylist;
import unnamed.AudioTrack;
import unnamed.Callback;
import unnamed.ItemActionListener;
import unnamed.ItemListAdapter;
import unnamed.NamedPlaylist;
import unnamed.PlaybackManager;
import unnamed.Playlist;
import unnamed.SongAdapter;
import unnamed.ThreadPool;

public class FragmentTrackInGroup extends DBFragment implements View.OnClickListener, AppConstants, ItemActionListener {
	public static final String TAG = FragmentTrackInGroup.class.getSimpleName();
	private ParallaxListView listTracks;
	private TextView trackCountView;
	private TextView noResultView;
	private ImageView backgroundImage, playlistImage;

	/**
	 * tracks is the sorted list on screen and is sorted in place later. currentTracks is the
	 * group's own list as loaded, used to rebuild the queue in onItemSelected.
	 */
	private ArrayList<AudioTrack> tracks, currentTracks;
	private ItemListAdapter trackAdapter;
	private Random random = new Random();
	private RelativeLayout headerView;
	private MainActivity activity;

	/**
	 * The opened group as read by the last load, written on the worker thread; getSourceKind reads
	 * it and reports no group until the load has run.
	 */
	private Object source;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_track_in_group, container, false);
	}

	@Override
	public void setupViews() {
		// The activity supplies the data manager, typefaces, colors and image options used across
		// the fragment, so every other method needs this field set first.
		activity = (MainActivity) getActivity();
		listTracks = (ParallaxListView) rootView.findViewById(R.id.list_tracks);
		// Image loading pauses while the list scrolls or flings.
		listTracks.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

		if (activity.themeConfig != null) {
			listTracks.setDivider(new ColorDrawable(activity.themeConfig.getDividerColor()));
			listTracks.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
		}

		noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
		noResultView.setTypeface(activity.regularTypeface);
		noResultView.setTextColor(activity.textHeadlineColor);

		// The header must exist before loading starts, because showTracks attaches it and
		// updateHeader fills it.
		initHeaderView();

		startLoadData();
	}

	private void initHeaderView() {
		headerView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.item_header_detail_playlist, null);

		trackCountView = (TextView) headerView.findViewById(R.id.tv_number_song);
		trackCountView.setTypeface(activity.regularTypeface);
		trackCountView.setTextColor(activity.accentColor);

		playlistImage = (ImageView) headerView.findViewById(R.id.img_playlist);
		backgroundImage = (ImageView) headerView.findViewById(R.id.img_bg);

		FloatingActionButton playButton = (FloatingActionButton) headerView.findViewById(R.id.fb_play);
		MaterialDesignIconView playIcon = (MaterialDesignIconView) headerView.findViewById(R.id.btn_play);

		playButton.setOnClickListener(this);
		playButton.setColorNormal(activity.accentColor);
		playButton.setColorPressed(activity.accentColor);

		FloatingActionButton sortButton = (FloatingActionButton) headerView.findViewById(R.id.fb_sortby);
		MaterialDesignIconView sortIcon = (MaterialDesignIconView) headerView.findViewById(R.id.btn_sortby);

		sortButton.setOnClickListener(this);
		sortButton.setColorNormal(activity.accentColor);
		sortButton.setColorPressed(activity.accentColor);

		if (activity.themeConfig != null) {
			playIcon.setTextColor(activity.themeConfig.getIconColor());
			sortIcon.setTextColor(activity.themeConfig.getIconColor());
		}
	}

	@Override
	public void startLoadData() {
		ThreadPool.getInstance().getExecutor().execute(new Runnable() {
			// Both lists live on the task so the UI runnable can read them; groupTracks stays null
			// when no group is open or its type is none of the three checked below.
			private ArrayList<AudioTrack> groupTracks, result;

			@Override
			public void run() {
				// NamedPlaylist and AlbumPlaylist are tested before Playlist, so the first
				// matching branch wins whichever type the group has.
				source = activity.dataManager.getOpenedGroup();
				if (source != null) {
					if (source instanceof NamedPlaylist) {
						groupTracks = ((NamedPlaylist) source).getItems();
					} else if (source instanceof AlbumPlaylist) {
						groupTracks = ((AlbumPlaylist) source).getItems();
					} else if (source instanceof Playlist) {
						groupTracks = ((Playlist) source).getItems();
					}
				}
				// Ads go into a copy for display; groupTracks itself is kept as the playback list.
				result = (ArrayList<AudioTrack>) activity.dataManager.insertAds(activity, groupTracks, 1, true);
				// Views may only be touched on the UI thread, so the result is passed back there.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showTracks(result, groupTracks);
					}
				});
			}
		});
	}

	@Override
	public void refreshData() {
		super.refreshData();
		if (activity != null) {
			// Ad rows are taken out of the shown list, and the adapter is refreshed only once the
			// removal reports completion.
			activity.dataManager.removeAdItems(tracks, new Callback() {
				@Override
				public void onComplete() {
					FragmentTrackInGroup.this.notifyData();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		random = null;
	}

	private void showTracks(ArrayList<AudioTrack> items, ArrayList<AudioTrack> playbackTracks) {
		tracks = items;
		currentTracks = playbackTracks;

		// A null or empty list shows the no-result text and hides the list.
		noResultView.setVisibility(items == null || items.size() <= 0 ? View.VISIBLE : View.GONE);

		if (items != null && items.size() > 0) {
			updateHeader();
			listTracks.setVisibility(View.VISIBLE);
			SongAdapter adapter = new SongAdapter(activity, items, activity.boldTypeface, activity.regularTypeface, activity.musicImageOptions);
			listTracks.setParallaxView(headerView);
			listTracks.setAdapter(adapter);
			// Routing the adapter's callbacks here is what makes onItemSelected, onItemToggled and
			// onItemClick fire.
			adapter.setListener(this);
			trackAdapter = adapter;
		} else {
			listTracks.setVisibility(View.GONE);
		}
	}

	/**
	 * Precondition: tracks must hold at least one item, because the artwork comes from the first
	 * track. The only shown caller, showTracks, checks this. The count is of the group's own songs,
	 * without the ad rows of the shown list.
	 */
	public void updateHeader() {
		// The header views come from initHeaderView, so a call before setupViews returns without
		// doing anything.
		if (activity == null || trackCountView == null || playlistImage == null || backgroundImage == null) {
			return;
		}
		// Both the singular and plural formats are passed with the count; a null currentTracks
		// counts as 0.
		activity.setPluralText(R.string.format_number_music, R.string.format_number_musics, currentTracks != null ? currentTracks.size() : 0, trackCountView);
		Uri artworkUri = tracks.get(0).getContentUri();
		if (artworkUri != null) {
			String uriStr = artworkUri.toString();
			// The round image falls back to the default music icon if loading fails; the
			// background image uses the same URI and header options with no fallback.
			ImageLoader.getInstance().displayImage(uriStr, playlistImage, activity.circleImageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					playlistImage.setImageResource(R.drawable.ic_circle_music_default);
				}
			});
			ImageLoader.getInstance().displayImage(uriStr, backgroundImage, activity.headerImageOptions);
		} else {
			// With no artwork URI, both images use their bundled defaults.
			playlistImage.setImageResource(R.drawable.ic_circle_music_default);
			backgroundImage.setImageResource(R.drawable.music_header_bg);
		}
	}

	@Override
	public void notifyData() {
		if (trackAdapter != null) {
			trackAdapter.notifyDataSetChanged();
		}
		if (noResultView != null) {
			// Sorting and ad removal can change the list's size, so the empty text is re-checked
			// on each refresh.
			noResultView.setVisibility(tracks == null || tracks.size() <= 0 ? View.VISIBLE : View.GONE);
		}
		// Runs on every refresh, so activity must already be set.
		activity.onPlaylistsChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fb_play:
				playShuffled();
				break;
			case R.id.fb_sortby:
				showSortDialog();
				break;
		}
	}

	public void showSortDialog() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
		// A primaryDarkColor of 0 leaves the dialog's own background.
		if (activity.primaryDarkColor != 0) {
			builder.backgroundColor(activity.primaryDarkColor);
		}
		builder.title(R.string.title_sort);
		builder.titleColor(activity.textHeadlineColor);
		builder.items(R.array.list_sort);
		builder.itemsColor(activity.textBodyColor);
		builder.positiveColor(activity.accentColor);
		// The positive button is labeled cancel, and its callback adds nothing to the default
		// handling.
		builder.positiveText(R.string.title_cancel);
		builder.cancelable(true);
		builder.typeface(activity.regularTypeface, activity.regularTypeface);

		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
			}
		});

		builder.itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				// The chosen row's position in R.array.list_sort is passed on as the sort kind.
				sortTracks(which);
			}
		});

		builder.build().show();
	}

	public void sortTracks(final int sortKind) {
		// The loading indicator goes up before the work is queued and comes down on the UI thread
		// whether or not a sort took place.
		activity.showLoading();
		ThreadPool.getInstance().getExecutor().execute(new Runnable() {
			// Starts false and stays false for lists with fewer than two items, so nothing is
			// refreshed then.
			public boolean sorted;

			public void run() {
				if (tracks != null && tracks.size() >= 2) {
					// Ad rows have no title or date to sort by (a date sort would fail on them):
					// they leave the list, as they do on a refresh.
					activity.dataManager.removeAdItems(tracks, null);
					sorted = activity.dataManager.sortTracks(tracks, sortKind);
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.hideLoading();
						if (sorted) {
							notifyData();
							// After the refresh, the list jumps back to the first row 100 ms
							// later.
							listTracks.postDelayed(new Runnable() {
								@Override
								public void run() {
									listTracks.setSelection(0);
								}
							}, 100);
						}
					}
				});
			}
		});
	}

	/**
	 * Picks a start index in [0, size); for 12 tracks that is 0..11. The queue gets a copy of the
	 * list without its ad rows, so a later in-place sort does not reorder it and no ad is played.
	 */
	private void playShuffled() {
		if (tracks != null && tracks.size() > 0) {
			// ArrayList.clone is shallow: the queue is a new list holding the same track objects.
			ArrayList<AudioTrack> queue = (ArrayList<AudioTrack>) tracks.clone();
			activity.dataManager.removeAdItems(queue, null);
			int startIndex = random.nextInt(queue.size());
			PlaybackManager.getInstance().setSongs(queue);
			activity.onSongPlayed(queue.get(startIndex), true);
		}
	}

	// Sets the title matching the shown group and returns its kind
	public int getSourceKind() {
		// Returns 5, 7 or 4 for the three group types and 1 when no group is loaded or its type
		// matches none of them.
		if (source != null) {
			if (source instanceof NamedPlaylist) {
				activity.setActionBarTitle(R.string.title_album);
				return 5;
			} else if (source instanceof AlbumPlaylist) {
				activity.setActionBarTitle(R.string.title_folder);
				return 7;
			} else if (source instanceof Playlist) {
				activity.setActionBarTitle(R.string.title_artist);
				return 4;
			}
		}
		return 1;
	}

	@Override
	public void onItemSelected(AudioTrack track) {
		// The queue is a copy of the group's list in its loaded order, not the sorted display
		// order; the tapped track is then played from within it.
		if (currentTracks != null && currentTracks.size() > 0) {
			PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) currentTracks.clone());
			activity.onSongPlayed(track, true);
		}
	}

	@Override
	public void onItemToggled(AudioTrack audiotrack, boolean checked) {
		// The adapter refreshes first so the row redraws its checked state.
		if (trackAdapter != null) {
			trackAdapter.notifyDataSetChanged();
		}
		if (activity != null) {
			// Adding sends the favorite action with no extra, while removing also sends the
			// track's id as a string.
			if (checked) {
				activity.sendBroadcastAction(".action.ACTION_ADD_FAVORITE");
			} else {
				activity.sendBroadcastAction(".action.ACTION_REMOVE_FAVORITE", String.valueOf(audiotrack.getId()));
			}
		}
	}

	@Override
	public void onItemClick(View view, AudioTrack audiotrack) {
		// The options menu gets the shown list, which may still hold ad rows.
		activity.showSongOptions(view, this, audiotrack, tracks);
	}
}
