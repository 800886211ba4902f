/*
 * Shows the playing song: title, artist, a favorite heart, an add-to-playlist button, and
 * round-cornered artwork that turns like a disk over the song's length. updateDisplay reads the
 * current song from PlaybackManager and sets the texts and the heart. It loads artwork and starts
 * the rotation only while imageNeedsLoad is set; otherwise it just updates paused. The rotation
 * reads paused and pausedOffset on every frame to freeze or continue. For non-premium users a
 * medium rectangle ad can replace the disk while nothing plays.
 */
package com.elverel.musicplayervideo.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elverel.musicplayervideo.MusicPlayerActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.MaterialDesignIconView;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.Callback;
import unnamed.NetworkUtils;
import unnamed.PlaybackManager;
import unnamed.PreferenceStore;
import unnamed.StringUtils;

public class FragmentPlayerListenMusic extends DBFragment implements View.OnClickListener, AppConstants {

    public static final String TAG = FragmentPlayerListenMusic.class.getSimpleName();

    private MusicPlayerActivity activity;

    private ImageView trackImage;
    private TextView titleText, artistText;

    private RelativeLayout diskLayout;


    /**
     * The current rotation; each startDiskAnimation replaces it, and onDestroy cancels it.
     */
    private RotateAnimation diskAnimation;

    private MaterialDesignIconView favoriteIcon;

    private DisplayImageOptions displayOptions;


    /**
     * While imageNeedsLoad is true, the next updateDisplay loads artwork and restarts the
     * rotation. The rotation reads paused on each frame, and while it is true the disk stands
     * still.
     */
    private boolean imageNeedsLoad, paused;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_player_listen_music, container, false);
    }

    @Override
    public void setupViews() {
        activity = (MusicPlayerActivity) getActivity();
        trackImage = (ImageView) rootView.findViewById(R.id.img_track);
        diskLayout = (RelativeLayout) rootView.findViewById(R.id.layout_disk);
        titleText = (TextView) rootView.findViewById(R.id.tv_current_song);
        artistText = (TextView) rootView.findViewById(R.id.tv_current_singer);


        titleText.setTypeface(activity.boldTypeface);
        titleText.setTextColor(activity.textHeadlineColor);
        artistText.setTypeface(activity.regularTypeface);
        artistText.setTextColor(activity.textBodyColor);


        setUpAds(activity, AdSize.MEDIUM_RECTANGLE);

        favoriteIcon = (MaterialDesignIconView) rootView.findViewById(R.id.icon_favorite);
        favoriteIcon.setOnClickListener(this);
        rootView.findViewById(R.id.icon_add_playlist).setOnClickListener(this);

        favoriteIcon.setTextColor(activity.textHeadlineColor);


        activity.tintViewById(R.id.icon_add_playlist,
                activity.textHeadlineColor,
                R.drawable.ic_playlist_white_48dp,
                false);


        // The default disk shows while artwork loads; images are cached in memory and on disk and
        // drawn with corner radius 1000.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .showImageOnLoading(R.drawable.ic_disk)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(1000))
                .considerExifParams(true).build();


        // Makes the first updateDisplay load the artwork.
        imageNeedsLoad = true;

        if (isSelectedOnStart()) {
            startLoadData();
        }
    }

    @Override
    public void startLoadData() {
        super.startLoadData();
        if (activity != null && !isDataLoaded()) {
            setDataLoaded(true);
            // Passing false makes the first display go through updateAdsVisibility rather than
            // hideAds.
            updateDisplay(false);
        }
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        if (activity != null) {
            setUpAds(activity, AdSize.MEDIUM_RECTANGLE);
        }
    }

    @Override
    public void updateAdsVisibility() {
        // For premium users nothing here runs, and the layouts keep their current visibility.
        if (activity != null && !PreferenceStore.isPremium(activity)) {
            boolean isPlaying = PlaybackManager.getInstance().isPlaying();

            if (adsLayout != null && adsLayout.getChildCount() > 0) {
                // The ad shows only while nothing plays, and only once the ad layout holds a child
                // view.
                adsLayout.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
            }
            if (diskLayout != null) {
                // The disk is hidden, keeping its space, only when the network is up, nothing
                // plays and an ad view is present; otherwise it shows.
                if (NetworkUtils.isNetworkAvailable(activity)
                        && !isPlaying && adsLayout.getChildCount() > 0) {

                    diskLayout.setVisibility(View.INVISIBLE);

                } else {
                    diskLayout.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    @Override
    public void hideAds() {
        super.hideAds();
        // Whenever ads are hidden, the disk is shown again.
        if (diskLayout != null) {
            diskLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The next updateDisplay reloads the artwork; startDiskAnimation then sets paused again from
     * the media player.
     */
    public void resetDiskState() {
        imageNeedsLoad = true;
        paused = false;
    }

    /**
     * Like resetDiskState, but the disk stays frozen until updateDisplay or startDiskAnimation
     * clears paused.
     */
    public void pauseDiskState() {
        imageNeedsLoad = true;
        paused = true;
    }

    public void updateDisplay(boolean isPlaying) {
        if (activity != null) {
            // While playing, ads are hidden and the disk shown.
            if (isPlaying) {
                hideAds();
            } else {
                updateAdsVisibility();
            }

            final AudioTrack track = PlaybackManager.getInstance().getCurrentSong();

            if (track != null) {

                // List 1 is the one the heart reflects; onClick adds to and removes from the same
                // list.
                boolean isFavorite = activity.dataManager.containsTrack(1, track.getId());
                favoriteIcon.setText(Html.fromHtml(activity.getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));

                artistText.setSelected(true);
                titleText.setSelected(true);

                titleText.setText(String.format(activity.getString(R.string.format_current_song), track.getTitle()));

                artistText.setText(String.format(activity.getString(R.string.format_current_singer), track.getArtist()));

                String artist = track.getArtist();
                // An empty artist, or the literal "<unknown>" in any case, shows the unknown-title
                // string instead.
                if (StringUtils.isEmpty(artist) || artist.equalsIgnoreCase("<unknown>")) {

                    artistText.setText(String.format(activity.getString(R.string.format_current_singer)
                            , activity.getString(R.string.title_unknown)));

                } else {
                    artistText.setText(String.format(activity.getString(R.string.format_current_singer), track.getArtist()));
                }


                if (imageNeedsLoad) {

                    // Tracks with a path use getContentUri directly. A null uri falls back to the
                    // default disk image.
                    if (!StringUtils.isEmpty(track.getPath())) {

                        Uri uri = track.getContentUri();
                        if (uri != null) {
                            String image = uri.toString();
                            ImageLoader.getInstance().displayImage(image, trackImage, displayOptions);
                        } else {
                            trackImage.setImageResource(R.drawable.ic_disk);
                        }

                        // imageNeedsLoad is cleared only for a positive duration, so a song with
                        // no duration reloads its artwork on each updateDisplay and never turns.
                        long duration = track.getDuration();
                        if (duration > 0) {

                            imageNeedsLoad = false;

                            startDiskAnimation(duration);
                        }
                    } else {


                        // Tracks without a path: an empty uri or an earlier failed load shows the
                        // default disk, and imageNeedsLoad stays set.
                        String imageUri = track.getContentUri().toString();
                        if (StringUtils.isEmpty(imageUri)
                                || track.isLoadingFailed()) {
                            trackImage.setImageResource(R.drawable.ic_disk);
                        } else {

                            // Cleared before the load starts, so a failure is not retried on the
                            // next call; the listener below marks the track instead.
                            imageNeedsLoad = false;

                            ImageLoader.getInstance().displayImage(imageUri, trackImage,
                                    displayOptions, new SimpleImageLoadingListener() {

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                            super.onLoadingFailed(imageUri, view, failReason);

                                            // The flag sends later displays of this track straight
                                            // to the default disk.
                                            track.setLoadingFailed(true);

                                            trackImage.setImageResource(R.drawable.ic_disk);
                                        }
                                    });

                            long duration = track.getDuration();
                            if (duration > 0) {


                                startDiskAnimation(duration);
                            }


                        }

                    }
                } else {
                    // Artwork already shown: only update the paused state of the disk

                    paused = !isPlaying;
                    if (paused) {
                        // Zero makes the next rotation frame record a fresh offset, so the disk
                        // freezes at its current angle.
                        pausedOffset = 0;
                    }
                }
            }
        }
    }

    /**
     * Elapsed rotation time captured when the disk pauses; 0 means none is captured yet.
     */
    private long pausedOffset = 0;
    /**
     * Builds a rotation about the view's centre that lasts the song's length and starts at the
     * player's position. Only whole 30-second blocks count: a 185000 ms song gives 6.17, cut to 6,
     * so 2160 degrees. A song under 30 s gives 0 degrees and does not turn.
     */
    private void startDiskAnimation(long duration) {

        // Any earlier rotation is stopped first, so two never run on the image at once.
        if (diskAnimation != null) {
            trackImage.clearAnimation();
            diskAnimation.cancel();
            diskAnimation = null;
        }

        // One full turn for every 30 seconds of the song
        final float degrees = (int) (duration / 30000f) * 360;

        int diskCurrentPosition = 0;
        try {
            MediaPlayer mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
            if (mediaPlayer != null) {
                // Position in ms. paused now follows the player, overriding resetDiskState or
                // pauseDiskState; with no player the position stays 0 and paused is unchanged.
                // Failures are printed.
                diskCurrentPosition = mediaPlayer.getCurrentPosition();
                paused = !mediaPlayer.isPlaying();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final int startPosition = diskCurrentPosition;

        diskAnimation = new RotateAnimation(0, degrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f) {

            private boolean started;

            @Override
            public boolean getTransformation(long currentTime, Transformation outTransformation) {
                if (!started) {
                    started = true;
                    // On the first frame the start time moves back by the playback position, e.g.
                    // 60000 ms into a 180000 ms song starts the turn a third of the way round.
                    setStartTime(currentTime - startPosition);
                }

                if (paused && pausedOffset == 0) {
                    // Elapsed time at the moment of pausing, e.g. 45000 ms, kept until
                    // updateDisplay resets it.
                    pausedOffset = currentTime - getStartTime();
                }

                // While paused, keep the animation frozen at the stored offset
                if (paused) {
                    setStartTime(currentTime - pausedOffset);
                }

                // Once paused is cleared the start time no longer moves, so the turn goes on from
                // the frozen angle.
                return super.getTransformation(currentTime, outTransformation);
            }
        };
        // The duration equals the song length, so rotation progress follows playback time.
        diskAnimation.setDuration(duration);
        trackImage.startAnimation(diskAnimation);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        displayOptions = null;
        if (diskAnimation != null) {
            diskAnimation.cancel();
            diskAnimation = null;
        }
    }

    @Override
    public void onClick(View view) {
        final AudioTrack track = PlaybackManager.getInstance().getCurrentSong();
        switch (view.getId()) {
            case R.id.icon_favorite:
                if (track != null) {
                    // The heart toggles membership in list 1; the icon and broadcast change only
                    // in the data manager's callback.
                    if (!activity.dataManager.containsTrack(1, track.getId())) {
                        activity.dataManager.addTrackToList(activity, track, 1, new Callback() {

                            @Override
                            public void onComplete() {
                                favoriteIcon.setText(Html.fromHtml(getString(R.string.icon_heart)));
                                activity.sendBroadcastAction(".action.ACTION_ADD_FAVORITE");
                            }
                        });
                    } else {
                        activity.dataManager.removeTrackFromList(activity, track, 1, new Callback() {

                            @Override
                            public void onComplete() {
                                favoriteIcon.setText(Html.fromHtml(getString(R.string.icon_heart_outline)));
                                // Only removal puts the track id in the broadcast.
                                activity.sendBroadcastAction(".action.ACTION_REMOVE_FAVORITE", String.valueOf(track.getId()));
                            }
                        });
                    }

                }
                break;

            case R.id.icon_add_playlist:
                if (track != null) {
                    // The broadcast goes out only after the chooser's callback completes.
                    activity.showPlaylistChooser(track, new Callback() {

                        @Override
                        public void onComplete() {
                            activity.sendBroadcastAction(".action.ACTION_ADD_TO_PLAYLIST");
                        }
                    });
                }
                break;
        }

    }

    @Override
    public void notifyData() {
        super.notifyData();
        // Skipped until setupViews has bound the icon.
        if (favoriteIcon != null) {
            final AudioTrack currentSong = PlaybackManager.getInstance().getCurrentSong();
            if (currentSong != null) {
                boolean isFavorite = activity.dataManager.containsTrack(1, currentSong.getId());
                favoriteIcon.setText(Html.fromHtml(getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));
            }
            // The next updateDisplay reloads the artwork and restarts the rotation unpaused.
            resetDiskState();
        }
    }
}
