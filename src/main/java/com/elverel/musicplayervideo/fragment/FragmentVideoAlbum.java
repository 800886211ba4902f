/*
 * Browses video albums on two levels: a grid of albums, and for an opened album a list of its
 * videos with a back button. The back button's visibility is the only record of which level is
 * showing; openAlbum turns it on and backToAlbums turns it off, returning whether it switched.
 * Albums load once, synchronously from the data manager, guarded by the base class's loaded flag.
 * Tapping a video stops music playback and starts the video player with the album's videos, and
 * the favorite button adds or removes the video through the data manager before updating its flag
 * and the parent fragment.
 */
package com.elverel.musicplayervideo.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.musicplayervideo.VideoPlayerActivity;
import com.elverel.theme.abtractclass.fragment.DBFragment;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.Callback;
import unnamed.MediaItem;
import unnamed.VideoAdapter;
import unnamed.VideoAlbum;
import unnamed.VideoGroupAdapter;

public class FragmentVideoAlbum extends DBFragment implements AppConstants {
	public static final String TAG = FragmentVideoAlbum.class.getSimpleName();

	private ListView videoList;
	private GridView albumGrid;
	private VideoGroupAdapter albumAdapter;
	private VideoAdapter videoAdapter;
	private TextView noResultView;
	private FloatingActionButton backButton;

	private ArrayList<VideoAlbum> albums;
	private MainActivity activity;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_album_video, container, false);
	}

	@Override
	public void setupViews() {
		activity = (MainActivity) getActivity();
		albumGrid = (GridView) rootView.findViewById(R.id.grid_album);
		videoList = (ListView) rootView.findViewById(R.id.list_videos);

		videoList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		albumGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

		if (activity.themeConfig != null) {
			videoList.setDivider(new ColorDrawable(activity.themeConfig.getDividerColor()));
			videoList.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
		}

		backButton = (FloatingActionButton) rootView.findViewById(R.id.btn_back);

		// With a theme set, the back button's icon is tinted with the theme icon color.
		if (activity.themeConfig != null) {
			videoList.setDivider(new ColorDrawable(activity.themeConfig.getDividerColor()));
			videoList.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
			Drawable icon = activity.getResources().getDrawable(R.drawable.ic_replay_white_36dp);
			icon.setColorFilter(activity.themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
			backButton.setImageDrawable(icon);
		}

		backButton.setColorNormal(activity.accentColor);
		backButton.setColorPressed(activity.accentColor);
		backButton.setColorRipple(activity.getResources().getColor(R.color.db_ripple_material_dark));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				backToAlbums();
			}
		});

		noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
		noResultView.setTypeface(activity.regularTypeface);
		noResultView.setTextColor(activity.textHeadlineColor);

		// When the fragment is not selected at start, loading waits for a later startLoadData
		// call.
		if (isSelectedOnStart()) {
			startLoadData();
		}
	}

	@Override
	public void startLoadData() {
		super.startLoadData();
		// The flag is set before loading, so repeated calls load the albums only once.
		if (!isDataLoaded() && activity != null) {
			setDataLoaded(true);
			setAlbums(activity.dataManager.getCategories());
		}
	}

	private void openAlbum(VideoAlbum album) {
		activity.logSelectContent("GoToKind", "VideoAlbum");
		// The back button becomes visible here, which backToAlbums later reads as being inside an
		// album.
		backButton.setVisibility(View.VISIBLE);
		albumGrid.setVisibility(View.GONE);
		// The empty text now speaks of videos, since showVideos may reveal it.
		noResultView.setText(R.string.info_no_video);
		showVideos(album.getVideos());
	}

	public boolean backToAlbums() {
		// Without a visible back button the grid is already showing, so false tells the caller
		// nothing was done.
		if (backButton != null && backButton.getVisibility() == View.VISIBLE) {
			videoList.setVisibility(View.GONE);
			noResultView.setText(R.string.info_no_album);
			backButton.setVisibility(View.GONE);
			// The no-result text and the grid are exact opposites: one shows only when the album
			// list is null or empty.
			noResultView.setVisibility(albums != null && albums.size() > 0 ? View.GONE : View.VISIBLE);
			albumGrid.setVisibility(albums == null || albums.size() <= 0 ? View.GONE : View.VISIBLE);
			return true;
		} else {
			return false;
		}
	}

	private void setAlbums(ArrayList<VideoAlbum> videoAlbums) {
		// The grid drops its adapter before the old album list is cleared, so it never draws from
		// a list being emptied.
		albumGrid.setAdapter(null);

		if (albums != null) {
			albums.clear();
			albums = null;
		}
		this.albums = videoAlbums;

		if (albums != null && albums.size() > 0) {
			noResultView.setVisibility(View.GONE);
			// Two columns with three margins (left, middle, right): a 1080 px screen with 24 px
			// margins gives (1080 - 72) / 2 = 504 px per item.
			int itemWidth = (activity.getScreenWidth() - 3 * activity.getResources().getDimensionPixelOffset(
					R.dimen.dialog_margin)) / 2;

			albumAdapter = new VideoGroupAdapter(activity, videoAlbums, activity.boldTypeface, activity.regularTypeface,
					activity.imageOptions, itemWidth);
			albumGrid.setAdapter(albumAdapter);
			albumAdapter.setListener(new VideoGroupAdapter.GroupActionListener() {
				@Override
				public void onGroupClick(VideoAlbum group) {
					openAlbum(group);
				}
			});
		} else {
			noResultView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void notifyData() {
		if (albumAdapter != null) {
			albumAdapter.notifyDataSetChanged();
		}
		if (videoAdapter != null) {
			videoAdapter.notifyDataSetChanged();
		}
	}

	private void showVideos(final ArrayList<MediaItem> videos) {
		// The previous album's adapter is dropped before the new list is shown or the empty state
		// is chosen.
		videoList.setAdapter(null);
		noResultView.setVisibility(videos == null || videos.size() <= 0 ? View.VISIBLE : View.GONE);
		videoList.setVisibility(videos == null || videos.size() <= 0 ? View.GONE : View.VISIBLE);

		if (videos != null && videos.size() > 0) {
			videoAdapter = new VideoAdapter(activity, videos, activity.boldTypeface, activity.regularTypeface, activity.videoImageOptions);
			videoList.setAdapter(videoAdapter);
			videoAdapter.setListener(new VideoAdapter.VideoActionListener() {
				@Override
				public void onVideoClick(MediaItem video) {
					// Music playback is told to stop before the video player opens.
					activity.sendServiceAction(".action.STOP");
					Intent videoIntent = new Intent(activity, VideoPlayerActivity.class);
					// The player gets the tapped video's position in this album's list and a
					// shallow copy of that list through the data manager.
					videoIntent.putExtra("index", videos.indexOf(video));
					activity.dataManager.setVideos((ArrayList<MediaItem>) videos.clone());
					activity.startActivity(videoIntent);
				}

				@Override
				public void onFavoriteClick(final MediaItem media) {
					// A checked video is removed from favorites by id, an unchecked one added; the
					// local flag changes only once the data manager reports completion.
					if (media.isChecked()) {
						activity.dataManager.removeVideo(activity, media.getId(), new Callback() {
							@Override
							public void onComplete() {
								updateVideoFavorite(media, false);
							}
						});
					} else {
						activity.dataManager.addVideo(activity, media, new Callback() {
							@Override
							public void onComplete() {
								updateVideoFavorite(media, true);
							}
						});
					}
				}
			});
		}
	}

	private void updateVideoFavorite(MediaItem video, boolean checked) {
		video.setChecked(checked);
		activity.dataManager.setVideoFlag(video, checked);
		// Only a parent of type FragmentAllVideoData is told to refresh; with any other parent or
		// none, nothing else is updated.
		Fragment parent = getParentFragment();
		if (parent != null && parent instanceof FragmentAllVideoData) {
			((FragmentAllVideoData) parent).notifyData();
		}
	}
}
