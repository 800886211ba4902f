/*
 * Plays the videos returned by dataManager in a full-screen activity, with a draggable list of
 * them under the video in portrait. onConfigReady binds the views and listeners; when there are
 * videos, loadVideoList builds index pairs on a worker thread, then fills the adapter and plays
 * the starting item on the UI thread. playItem begins loading, the prepared listener starts
 * playback and the hide-controls and progress timers, and completion or error moves on through
 * playNext, or replays when repeat is on. currentIndex, currentItem, prepared, portrait and the
 * pause flags are shared by the click handlers, lifecycle callbacks and orientation changes.
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elverel.theme.view.CircularProgressBar;
import com.elverel.theme.view.DividerItemDecoration;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.SliderView;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Random;

import unnamed.AppConstants;
import unnamed.Callback;
import unnamed.DragVideoAdapter;
import unnamed.MediaItem;
import unnamed.NetworkUtils;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;

/**
 * Also a PlayingStateListener, whose onPlayingChanged callback reloads the banner when playback
 * starts.
 */
public class VideoPlayerActivity extends DBFragmentActivity implements View.OnClickListener, AppConstants, DBFragmentActivity.PlayingStateListener {

    public final static String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * Each of these buttons gets white text and this activity as click listener in onConfigReady,
     * and onClick switches on the same ids, so a new control must be added in both places.
     */
    public final static int[] controlIds = {R.id.btn_play, R.id.btn_prev, R.id.btn_next, R.id.btn_expand, R.id.btn_back, R.id.btn_shuffle, R.id.btn_repeat, };
    /**
     * Position in playlist of the current item; playItem resets it through indexOf, a finished
     * drag recomputes it, and playNext and playPrevious wrap it around the list ends.
     */
    private int currentIndex;
    private TextView titleView;
    private EMVideoView videoView;
    private TextView currentTimeView, durationView;
    private SliderView seekBar;
    private MaterialDesignIconView playButton, expandButton, shuffleButton, repeatButton;
    private RelativeLayout controlLayout, layoutHeader, layoutBottom;
    private MediaItem currentItem;
    private ArrayList<MediaItem> playlist;
    private DisplayImageOptions displayOptions;
    private DragListView listView;
    private DragVideoAdapter adapter;
    /**
     * Each entry pairs an item's position at load time, as a long, with the item; loadVideoList
     * fills it once and it backs the DragVideoAdapter.
     */
    private ArrayList<Pair<Long, MediaItem>> pairs = new ArrayList<>();
    /**
     * prepared is true only from the prepared callback until the next playItem, completion or
     * error, and gates seeking, tap-to-show and progress updates. playingBeforePause records that
     * a video was running when it was paused; paused makes onResume act only after an onPause.
     */
    private boolean prepared, playingBeforePause, paused;
    /**
     * One handler per kind of delayed task, so removeCallbacksAndMessages(null) on one cancels
     * that kind only and leaves the others pending.
     */
    private Handler hideHandler = new Handler(), orientationHandler = new Handler(), progressHandler = new Handler();
    private View fakeView;
    /**
     * portrait holds the orientation shown or requested, and goBack uses it to choose between
     * rotating back and finishing. userPaused marks a pause made with the play button, so onResume
     * does not restart a video the user stopped.
     */
    private boolean portrait = true, userPaused;
    private Random random = new Random();
    private RelativeLayout adLayout2, videoLayout;
    private CircularProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before setContentView adds content, or Android throws; the
        // full-screen flag hides the status bar.
        getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Intent intent = getIntent();
        if (intent != null) {
            // The index picks the first item played from the video list. It must be below the list
            // size, or playItem in loadVideoList fails.
            currentIndex = intent.getIntExtra("index", 0);
        }
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_video_default).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
        screenName = "VideoPlayerScreen";
        // Views are looked up in onConfigReady, not here, so fields such as videoView stay null
        // until that callback runs.
        loadConfigAndShow();
    }

    @Override
    protected void onConfigReady() {
        super.onConfigReady();
        adLayout2 = (RelativeLayout) this.findViewById(R.id.layout_ad2);
        loadAdBanner();
        initBackground();
        registerNetworkListener(this);
        videoLayout = (RelativeLayout) this.findViewById(R.id.layout_video);
        controlLayout = (RelativeLayout) this.findViewById(R.id.layout_control);
        layoutHeader = (RelativeLayout) this.findViewById(R.id.layout_header);
        layoutBottom = (RelativeLayout) this.findViewById(R.id.layout_bottom);
        titleView = (TextView) this.findViewById(R.id.tv_title);
        titleView.setTextColor(Color.WHITE);
        seekBar = (SliderView) findViewById(R.id.seekBar1);
        seekBar.setProgressColor(accentColor);
        seekBar.setBackgroundColor(textBodyColor);
        // The slider value is a percentage of the duration. For a 200000 ms video, a value of 25
        // seeks to 200000 * 25 / 100 = 50000 ms. Before prepare the duration is not usable, so the
        // seek is skipped.
        seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                try {
                    if (prepared) {
                        int position = (int) (videoView.getDuration() * value / 100.0f);
                        videoView.seekTo(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fakeView = findViewById(R.id.img_fake);
        // A tap on this overlay shows the controls and restarts the 1.5 s hide countdown, but only
        // once a video is prepared, so the controls stay hidden while loading.
        fakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prepared) {
                    setControlsVisible(true);
                    scheduleHideControls();
                }
            }
        });
        currentTimeView = (TextView) this.findViewById(R.id.tv_current_time);
        durationView = (TextView) this.findViewById(R.id.tv_duration);
        videoView = (EMVideoView) this.findViewById(R.id.surface_view);
        progressBar = (CircularProgressBar) this.findViewById(R.id.progressBar);
        progressBar.setColor(accentColor);
        playButton = (MaterialDesignIconView) this.findViewById(R.id.btn_play);
        expandButton = (MaterialDesignIconView) this.findViewById(R.id.btn_expand);
        repeatButton = (MaterialDesignIconView) this.findViewById(R.id.btn_repeat);
        shuffleButton = (MaterialDesignIconView) this.findViewById(R.id.btn_shuffle);
        // All controls start white; the shuffle and repeat buttons are then recoloured from the
        // stored preferences just below.
        for (int i = 0; i < controlIds.length; i++) {
            MaterialDesignIconView button = (MaterialDesignIconView) this.findViewById(controlIds[i]);
            button.setTextColor(getResources().getColor(R.color.white));
            button.setOnClickListener(this);
        }
        // Accent colour means the mode is on and white means off; onClick flips the preference and
        // the colour together.
        boolean shuffling = PreferenceStore.isShuffleVideo(this);
        shuffleButton.setTextColor(shuffling ? accentColor : Color.WHITE);
        boolean repeat = PreferenceStore.isRepeatVideo(this);
        repeatButton.setTextColor(repeat ? accentColor : Color.WHITE);
        // The list view has to exist before loadVideoList, whose UI callback sets the adapter on
        // it.
        setupVideoList();
        playlist = dataManager.getVideos();
        // With no videos, goBack finishes the activity, because portrait starts true.
        if (playlist != null && playlist.size() > 0) {
            setupPlayerListeners();
            loadVideoList();
        } else {
            goBack();
        }
    }

    @Override
    public void showAdBanner() {
        super.showAdBanner();
        updateBannerVisibility();
    }

    @Override
    public void hideAdBanner() {
        super.hideAdBanner();
        if (adLayout2 != null) {
            adLayout2.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the landscape banner at most once: only when the layout has no child yet, a network is
     * available and the user is not premium. onConfigurationChanged calls it on each switch to
     * landscape.
     */
    public void loadLandscapeBanner() {
        if (adLayout2 != null && adLayout2.getChildCount() == 0 && NetworkUtils.isNetworkAvailable(this) && !PreferenceStore.isPremium(this)) {
            AdView adView = new AdView(this);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdSize(AdSize.SMART_BANNER);
            adLayout2.addView(adView);
            adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
        }
    }

    private void setupVideoList() {
        listView = (DragListView) this.findViewById(R.id.list_video);
        listView.getRecyclerView().setVerticalScrollBarEnabled(true);
        listView.getRecyclerView().setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading pauses while the list scrolls and resumes once it is idle, so
                // thumbnails load only for rows that come to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resume();
                } else {
                    ImageLoader.getInstance().pause();
                }
            }
        });
        listView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drag moves the item by removing it and inserting it at the target. For
                // [A,B,C,D] dragged from 0 to 2, removal gives [B,C,D] and insertion gives
                // [B,C,A,D]. currentIndex is then looked up again, so next and previous carry on
                // from the playing item's new place. Index errors are caught and printed.
                if (playlist != null && playlist.size() > 0) {
                    synchronized (playlist) {
                        try {
                            MediaItem media = playlist.remove(fromPosition);
                            playlist.add(toPosition, media);
                            onPlaylistsChanged();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        Drawable dr = getResources().getDrawable(R.drawable.black_divider);
        tintDrawable(dr);
        listView.getRecyclerView().addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, dr));
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setCanDragHorizontally(false);
        listView.getRecyclerView().setVerticalScrollBarEnabled(false);
        listView.getRecyclerView().setHorizontalScrollBarEnabled(false);
    }

    /**
     * Pending hides are cleared first, so repeated taps restart a single 1500 ms countdown instead
     * of stacking several.
     */
    private void scheduleHideControls() {
        hideHandler.removeCallbacksAndMessages(null);
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setControlsVisible(false);
            }
        }, 1500);
    }

    // Refreshes time labels and seek bar once a second while the video is prepared.
    private void startProgressUpdates() {
        // Each run posts the next run only while prepared, so the loop ends by itself after
        // completion, error or a new playItem, and onPrepared starts it again. For 30000 ms played
        // of 120000 ms, the seek bar gets (30000 / 120000) * 100 = 25.
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (prepared) {
                        int currentTime = videoView.getCurrentPosition();
                        currentTimeView.setText(formatDuration(currentTime));
                        int duration = videoView.getDuration();
                        durationView.setText(formatDuration(duration));
                        int progress = (int) ((currentTime / (float) duration) * 100.0f);
                        seekBar.setValue(progress);
                        startProgressUpdates();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    private void setupPlayerListeners() {
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                setLoading(false);
                prepared = true;
                // The new item plays, so a pause made with the play button no longer holds.
                userPaused = false;
                playButton.setText(Html.fromHtml(getString(R.string.icon_pause_outline)));
                // Playback starts here, not in playItem, because the view can only start once the
                // path has been prepared; the hide timer and progress loop follow.
                videoView.start();
                scheduleHideControls();
                startProgressUpdates();
            }
        });
        videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError() {
                // On error the spinner goes, the button shows play, and playNext loads the next
                // item, or a random one when shuffling.
                setLoading(false);
                playButton.setText(Html.fromHtml(getString(R.string.icon_play_outline)));
                playNext();
                prepared = false;
                return false;
            }
        });
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                playButton.setText(Html.fromHtml(getString(R.string.icon_play_outline)));
                prepared = false;
                // Clearing currentItem gets past playItem's same-item check, so the item at
                // currentIndex loads again from the start; without repeat, playback goes on
                // through playNext.
                if (PreferenceStore.isRepeatVideo(VideoPlayerActivity.this)) {
                    currentItem = null;
                    playItem(playlist.get(currentIndex));
                } else {
                    playNext();
                }
            }
        });
    }

    /**
     * Without shuffle, the index steps forward and wraps: with 5 videos, index 4 becomes 0. With
     * shuffle, any index may come up, the current one included.
     */
    private void playNext() {
        if (playlist != null && playlist.size() > 0) {
            if (PreferenceStore.isShuffleVideo(this)) {
                currentIndex = random.nextInt(playlist.size());
            } else {
                currentIndex++;
                if (currentIndex >= playlist.size()) {
                    currentIndex = 0;
                }
            }
            playItem(playlist.get(currentIndex));
        }
    }

    /**
     * Mirrors playNext: without shuffle, index 0 wraps to size - 1, so with 5 videos it becomes 4.
     */
    private void playPrevious() {
        if (playlist != null && playlist.size() > 0) {
            if (PreferenceStore.isShuffleVideo(this)) {
                currentIndex = random.nextInt(playlist.size());
            } else {
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = playlist.size() - 1;
                }
            }
            playItem(playlist.get(currentIndex));
        }
    }

    /**
     * A request for the item already current does nothing, so tapping the playing row does not
     * restart it. Otherwise the state is reset, the spinner shown and any running playback stopped
     * before the new path is set; the prepared listener starts the video later. If setting the
     * path throws, the next item is tried.
     */
    private void playItem(MediaItem media) {
        if (currentItem == null || !currentItem.equals(media)) {
            currentItem = media;
            // indexOf matches with equals, so if the same item occurs twice the index points at
            // the first one.
            currentIndex = playlist.indexOf(currentItem);
            titleView.setText(currentItem.getDisplayTitle(this));
            playButton.setText(Html.fromHtml(getString(R.string.icon_play_outline)));
            prepared = false;
            setLoading(true);
            try {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                videoView.setVideoPath(media.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                playNext();
            }
        }
    }

    /**
     * While loading: spinner shown, overlay black and controls hidden. After loading: spinner
     * gone, overlay transparent and controls shown.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        fakeView.setBackgroundColor(loading ? Color.BLACK : Color.TRANSPARENT);
        setControlsVisible(!loading);
    }

    private void setControlsVisible(boolean visible) {
        controlLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        layoutBottom.setVisibility(visible ? View.VISIBLE : View.GONE);
        layoutHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // All three handlers are cleared so no posted hide, progress or orientation task runs
        // after destruction. playlist and pairs are nulled, and loadVideoList's UI callback checks
        // playlist to skip its work.
        super.onDestroy();
        random = null;
        orientationHandler.removeCallbacksAndMessages(null);
        hideHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        try {
            videoView.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (playlist != null) {
            playlist.clear();
            playlist = null;
        }
        if (pairs != null) {
            pairs.clear();
            pairs = null;
        }
        displayOptions = null;
    }

    /**
     * In landscape this forces portrait and later hands rotation back to the sensor; in portrait
     * it closes the screen.
     */
    public void goBack() {
        if (!portrait) {
            portrait = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            scheduleOrientationUnlock();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // paused is set even when nothing is playing, and playingBeforePause only when a video was
        // running, so onResume can tell the two apart.
        super.onPause();
        try {
            paused = true;
            if (videoView.isPlaying()) {
                playingBeforePause = true;
                videoView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            try {
                // The video restarts only if it was running at pause time and the user had not
                // stopped it with the play button.
                if (playingBeforePause && !userPaused) {
                    playingBeforePause = false;
                    videoView.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        if (playing) {
            // Each start of playback asks the base class to load the banner again.
            loadAdBanner();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            // Pausing sets both flags and keeps the controls on screen by cancelling the hide
            // timer; the banner is refreshed so the landscape one can show while paused. Resuming
            // works only when playingBeforePause is set, so a tap before the first video has
            // played does nothing.
            case R.id.btn_play:
                try {
                    if (videoView.isPlaying()) {
                        playingBeforePause = true;
                        userPaused = true;
                        videoView.pause();
                        hideHandler.removeCallbacksAndMessages(null);
                        setControlsVisible(true);
                        playButton.setText(Html.fromHtml(getString(R.string.icon_play_outline)));
                        updateBannerVisibility();
                    } else {
                        if (playingBeforePause) {
                            userPaused = false;
                            playingBeforePause = false;
                            playButton.setText(Html.fromHtml(getString(R.string.icon_pause_outline)));
                            videoView.start();
                            scheduleHideControls();
                            updateBannerVisibility();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_next:
                playNext();
                break;
            case R.id.btn_prev:
                playPrevious();
                break;
            // playNext and playPrevious read the preference on every call, so a change applies
            // from the next skip.
            case R.id.btn_shuffle:
                boolean shuffling = !PreferenceStore.isShuffleVideo(this);
                PreferenceStore.setShuffleVideo(this, shuffling);
                shuffleButton.setTextColor(shuffling ? accentColor : Color.WHITE);
                break;
            case R.id.btn_repeat:
                boolean repeat = !PreferenceStore.isRepeatVideo(this);
                PreferenceStore.setRepeatVideo(this, repeat);
                repeatButton.setTextColor(repeat ? accentColor : Color.WHITE);
                break;
            // Only the requested orientation changes here; the layout switch happens in
            // onConfigurationChanged once the screen has rotated.
            case R.id.btn_expand:
                try {
                    if (portrait) {
                        portrait = false;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        portrait = true;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null && listView != null) {
            // In landscape the list is hidden and the video fills the screen.
            // The seek bar is told to recalculate after the size change.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                listView.setVisibility(View.GONE);
                expandButton.setText(Html.fromHtml(getString(R.string.icon_exit_full_screen)));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                videoLayout.setLayoutParams(params);
                RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                videoParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                videoParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                videoView.setLayoutParams(videoParams);
                seekBar.setOnReCalculate(true);
                portrait = false;
                // Rotation is forced for 3 s, then handed back to the sensor, in both branches.
                scheduleOrientationUnlock();
                loadLandscapeBanner();
                updateBannerVisibility();
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                listView.setVisibility(View.VISIBLE);
                expandButton.setText(Html.fromHtml(getString(R.string.icon_full_screen)));
                // In portrait the video area and the video view go back to the fixed height from
                // resources, and the list shows again below.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.video_height_potrait_mode));
                videoLayout.setLayoutParams(params);
                RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                videoParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                videoParams.height = getResources().getDimensionPixelOffset(R.dimen.video_height_potrait_mode);
                videoView.setLayoutParams(videoParams);
                seekBar.setOnReCalculate(true);
                portrait = true;
                scheduleOrientationUnlock();
                updateBannerVisibility();
            }
        }
    }

    // Shows the banner matching the current orientation; the landscape banner hides while a video plays.
    public void updateBannerVisibility() {
        // Premium users see neither banner. Otherwise landscape always hides the portrait banner,
        // and shows the landscape one only while not playing, once it has an ad view and a
        // network; portrait shows the portrait banner if it holds an ad and hides the landscape
        // one.
        if (!PreferenceStore.isPremium(this)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adLayout.setVisibility(View.GONE);
                if (!(adLayout2 == null)) {
                    if (videoView != null && videoView.isPlaying()) {
                        adLayout2.setVisibility(View.GONE);
                    } else {
                        if (adLayout2.getChildCount() > 0 && NetworkUtils.isNetworkAvailable(this)) {
                            adLayout2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                if (adLayout.getChildCount() > 0) {
                    adLayout.setVisibility(View.VISIBLE);
                }
                if (!(adLayout2 == null)) {
                    adLayout2.setVisibility(View.GONE);
                }
            }
        } else {
            if (!(adLayout2 == null)) {
                adLayout2.setVisibility(View.GONE);
            }
            adLayout.setVisibility(View.GONE);
        }
    }

    // Hands orientation back to the sensor a few seconds after a forced rotation.
    private void scheduleOrientationUnlock() {
        try {
            orientationHandler.removeCallbacksAndMessages(null);
            orientationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadVideoList() {
        showLoading();
        // Pairs are built off the UI thread, from a copy of the list and into a list of their own,
        // because onDestroy clears and drops playlist and pairs. The adapter and the first playItem
        // must wait for runOnUiThread, because they touch views, and are skipped once the screen is
        // destroyed.
        final ArrayList<MediaItem> items = new ArrayList<>(playlist);
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Pair<Long, MediaItem>> built = new ArrayList<>();
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    // The key is the item's position as a long; the third video, for example, gets
                    // 2L.
                    built.add(new Pair<Long, MediaItem>((long) i, items.get(i)));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playlist == null) return;
                        pairs.addAll(built);
                        hideLoading();
                        setupAdapter();
                        // currentIndex still holds the index from the intent here, so that item
                        // plays first.
                        playItem(playlist.get(currentIndex));
                    }
                });
            }
        });
    }

    /**
     * With no pairs no adapter is set. After setting it, the scroll to currentIndex waits 100 ms
     * so that the list has laid out its rows first.
     */
    private void setupAdapter() {
        if (pairs != null && pairs.size() > 0) {
            adapter = new DragVideoAdapter(this, pairs, boldTypeface, regularTypeface, displayOptions, true);
            listView.setAdapter(adapter, true);
            adapter.setListener(new DragVideoAdapter.DragVideoActionListener() {
                @Override
                public void onVideoClick(MediaItem item) {
                    // Passes through playItem, so a tap on the item already playing is ignored.
                    playItem(item);
                }

                @Override
                public void onFavoriteClick(final MediaItem media) {
                    // A checked item is a favorite, so the tap removes it, and an unchecked one is
                    // added. The local flag changes only in the data manager's completion
                    // callback.
                    if (media.isChecked()) {
                        dataManager.removeVideo(VideoPlayerActivity.this, media.getId(), new Callback() {
                            @Override
                            public void onComplete() {
                                setFavorite(media, false);
                            }
                        });
                    } else {
                        dataManager.addVideo(VideoPlayerActivity.this, media, new Callback() {
                            @Override
                            public void onComplete() {
                                setFavorite(media, true);
                            }
                        });
                    }
                }
            });
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        listView.getRecyclerView().scrollToPosition(currentIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        }
    }

    /**
     * Updates the item and the data manager flag, refreshes the rows so the favorite mark changes,
     * then broadcasts the add or remove action.
     */
    public void setFavorite(MediaItem media, boolean add) {
        media.setChecked(add);
        dataManager.setVideoFlag(media, add);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        sendBroadcastAction(add ? ".action.ACTION_ADD_FAVORITE" : ".action.ACTION_REMOVE_FAVORITE");
    }
}
