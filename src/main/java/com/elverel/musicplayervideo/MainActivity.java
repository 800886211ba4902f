/*
 * Runs the main screen, which holds a navigation drawer, a mini player bar, a fixed home fragment
 * and a content frame whose fragments are swapped by tag. onCreate builds the image options and
 * starts config loading. All view wiring and the restore of the last track wait for onConfigReady,
 * so view fields stay null until it runs. Player callbacks refresh the mini player and the
 * drawer's song header, and the mini player's controls send service actions. Drawer item ids drive
 * navigateTo, and the back key and the home button unwind through handleBackNavigation. Search
 * queries run on a thread pool and post their results back to the UI thread.
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elverel.musicplayervideo.fragment.FragmentAllMusic;
import com.elverel.musicplayervideo.fragment.FragmentAllVideoData;
import com.elverel.musicplayervideo.fragment.FragmentHistory;
import com.elverel.musicplayervideo.fragment.FragmentHome;
import com.elverel.musicplayervideo.fragment.FragmentPlaylist;
import com.elverel.musicplayervideo.fragment.FragmentSearchMusic;
import com.elverel.musicplayervideo.fragment.FragmentTrackInGroup;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

import unnamed.ActivityTransition;
import unnamed.AudioTrack;
import unnamed.CameraHelper;
import unnamed.Callback;
import unnamed.ColorTheme;
import unnamed.DrawerItem;
import unnamed.Logger;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.PlayerCallback;
import unnamed.PreferenceStore;
import unnamed.SearchCallback;
import unnamed.StringUtils;
import unnamed.ThreadPool;

/**
 * Activity that is the player's callback target, the search box's listener and the click listener
 * for the mini player. It keeps selectedItem and currentTrack as its shared state between
 * navigation, playback and search.
 */
@SuppressWarnings({"unchecked", "TryWithIdenticalCatches"})
public class MainActivity extends DBFragmentActivity implements View.OnClickListener, PlayerCallback, SearchCallback, DBFragmentActivity.PlayingStateListener {
    // Log tag used by the debug line in updateTrackDisplay.
    public static final String TAG = MainActivity.class.getSimpleName();

    // Built once in onCreate and nulled in onDestroy. Each option set shows its own placeholder
    // while loading and caches both in memory and on disk; circleImageOptions also uses a rounded
    // displayer.
    public DisplayImageOptions musicImageOptions, videoImageOptions, headerImageOptions, circleImageOptions;
    private DrawerLayout drawerLayout;
    private RelativeLayout leftLayout;
    private ActionBarHelper actionBarHelper;
    private ActionBarDrawerToggle drawerToggle;

    private LinearLayout menuLayout;
    // Every drawer item passed to addMenuItem, kept in the order the items appear;
    // highlightMenuItem scans this list to mark the selected item.
    private ArrayList<DrawerItem> actionItems = new ArrayList<>();
    // Id of the drawer entry whose content is showing, where 1 is home. navigateTo compares
    // against it, so picking the current id again only closes the drawer.
    private int selectedItem = 1;

    private RelativeLayout smallControlLayout;

    private ImageView smallTrackImage;
    private TextView smallSongText, smallSingerText;
    private MaterialDesignIconView smallPlayButton;
    private SeekBar smallSeekBar;
    private LinearLayout childListenLayout, premiumLayout, songLayout;
    // Two layouts for the mini player bar with the same height, swapped by showAdBanner and
    // hideAdBanner: one sits above the ad view, the other is pinned to the parent's bottom.
    private RelativeLayout.LayoutParams aboveAdLayoutParams, bottomLayoutParams;

    private FragmentHome homeFragment;
    private ImageView coverImage, circleSongImage, proVersionImage;
    private TextView circleSongText;
    // Last track passed to showTrack. It is used to tell a new track from a repeat and to restart
    // playback in ensurePlaybackQueue.
    private AudioTrack currentTrack;
    // Set in onCreateOptionsMenu and null before that, so setSearchVisible and onPurchaseDone
    // check it first.
    private Menu menu;
    // Premium flag as last seen; onResume compares it with the stored flag to catch a purchase
    // made elsewhere.
    private boolean lastProState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Paired with finish(), which sets the flag back to false when this activity closes.
        dataManager.setInitialized(true);

        PreferenceStore.setFirstTime(this, true);

        // The four option sets differ only in their loading placeholder, plus the rounded
        // displayer on the circle set.
        musicImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_rec_music_default).resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
        videoImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_video_default).resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
        headerImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.music_header_bg).resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
        circleImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_circle_music_default).resetViewBeforeLoading(false)
                .displayer(new RoundedBitmapDisplayer(1000)).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        screenName = "MainScreen";
        // Taken before any screen shows, so onResume can tell whether premium changed while this
        // activity was away.
        lastProState = PreferenceStore.isPremium(this);
        setExitConfirmEnabled(true);
        // Views are not set up here. Setup happens in onConfigReady, and until then the drawer and
        // mini player fields are null.
        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        // Order matters here. The toolbar must exist before the title is set and before initDrawer
        // builds ActionBarHelper from the support action bar. The mini player views must exist
        // before onSongPlayed or showTrack run at the end.
        super.onConfigReady();
        setupToolbar();
        setActionBarTitle(R.string.title_home);
        initSmallControls();
        loadAdBanner();
        initDrawer();
        initFragmentList();
        registerPlayerCallback(this);
        initAppIndex();
        saveDefaultBackground();
        initBackground();
        showRateDialog();
        registerNetworkListener(this);
        // Looked up before any track is shown, because showTrack calls onPlaylistsChanged, which
        // skips refreshData while homeFragment is null.
        homeFragment = (FragmentHome) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
        homeFragment.applyTheme();
        // When the player already has a song, shouldCheckCurrentSong is true, so onSongPlayed
        // checks it against the player and fixes the play icon. Otherwise the saved track id, or
        // the first library track if that id is not found, is only displayed and queued.
        AudioTrack currentSong = PlaybackManager.getInstance().getCurrentSong();

        if (currentSong != null) {
            onSongPlayed(currentSong, true);
            updateTrackDisplay(currentSong);
        } else {
            ArrayList<AudioTrack> defaultTracks = dataManager.getAllTracks();
            if (defaultTracks != null && defaultTracks.size() > 0) {
                AudioTrack audioTrack = dataManager.findTrackById(PreferenceStore.getTrackId(this));
                if (audioTrack == null) {
                    audioTrack = defaultTracks.get(0);
                }
                // The queue gets a shallow clone of the library list, so changes to the queue's
                // order or size leave the library list as it is. The track objects themselves are
                // shared.
                PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) defaultTracks.clone());
                // Passing false shows the restored track without starting playback.
                onSongPlayed(audioTrack, false);
                updateTrackDisplay(audioTrack);
            }
        }
        // Runs once per install state. Setting the trial flag before showing the offer means later
        // starts skip this block.
        if (dataManager.isTrialExpired() && !PreferenceStore.isTrial(this) && !PreferenceStore.isPremium(this)) {
            PreferenceStore.setTrial(this, true);
            showPremiumIfNeeded(0, true);
        }
    }

    /* change position of layout so that album image and button dont go under ad layout */
    @Override
    public void showAdBanner() {
        super.showAdBanner();
        childListenLayout.setLayoutParams(aboveAdLayoutParams);
    }

    @Override
    public void hideAdBanner() {
        super.hideAdBanner();
        childListenLayout.setLayoutParams(bottomLayoutParams);
    }

    // Locked-closed shows the back arrow, and onOptionsItemSelected then treats the home button as
    // back. Unlocked shows the menu icon, and the home button opens the drawer.
    public void setDrawerLocked(boolean locked) {
        if (locked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setHomeAsUpIndicator(menuIcon);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Cleared after super.finish(), undoing the setInitialized(true) from onCreate.
        dataManager.setInitialized(false);
    }

    // Binds the mini player bar, colours it from the theme and sets up its seek bar. It also
    // builds the two layout params that the ad banner methods switch between.
    private void initSmallControls() {
        childListenLayout = (LinearLayout) findViewById(R.id.layout_child_listen);
        smallControlLayout = (RelativeLayout) findViewById(R.id.layout_small_control);
        smallControlLayout.setBackgroundColor(primaryColor);
        smallPlayButton = (MaterialDesignIconView) findViewById(R.id.btn_small_play);
        MaterialDesignIconView smallNextButton = (MaterialDesignIconView) findViewById(R.id.btn_small_next);
        MaterialDesignIconView smallPreviousButton = (MaterialDesignIconView) findViewById(R.id.btn_small_prev);
        setRippleClick(R.id.layout_play, this);
        setRippleClick(R.id.layout_next, this);
        setRippleClick(R.id.layout_prev, this);
        smallNextButton.setTextColor(themeConfig.getIconColor());
        smallPreviousButton.setTextColor(themeConfig.getIconColor());
        smallPlayButton.setTextColor(themeConfig.getIconColor());
        childListenLayout.setOnClickListener(this);
        smallSongText = (TextView) findViewById(R.id.tv_small_song);
        smallSongText.setTypeface(boldTypeface);
        smallSongText.setTextColor(textHeadlineColor);

        smallSingerText = (TextView) findViewById(R.id.tv_small_singer);
        smallSingerText.setTypeface(regularTypeface);
        smallSingerText.setTextColor(textBodyColor);
        smallTrackImage = (ImageView) findViewById(R.id.img_small_track);

        // The bar works in percent of the track's duration, as onPositionChanged does when it sets
        // progress.
        smallSeekBar = (SeekBar) findViewById(R.id.small_seekBar);
        smallSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The calls to setProgress from onPositionChanged and showTrack
                // also fire this listener, and skipping them keeps the display from seeking the
                // player.
                if (fromUser) {
                    try {
                        MediaPlayer mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
                        AudioTrack playbackSong = PlaybackManager.getInstance().getCurrentSong();
                        if (mediaPlayer != null && playbackSong != null) {
                            // Percent to player position. For example, progress 40 on a track with
                            // duration 200000 gives 200000 * 40 / 100 = 80000, which is sent as
                            // the seek target.
                            int seek = (int) (playbackSong.getDuration() * progress / 100f);
                            sendSeekAction(seek);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Tints only the clip layer with id progressshape in the bar's layer-list drawable, so the
        // filled part takes the accent colour.
        LayerDrawable progressDrawable = (LayerDrawable) smallSeekBar.getProgressDrawable();
        ClipDrawable progressClip = (ClipDrawable) progressDrawable.findDrawableByLayerId(R.id.progressshape);
        progressClip.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        // Both params use the same height; only the placement rule differs.
        aboveAdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.height_child_listen_music));
        aboveAdLayoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_ad);

        bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.height_child_listen_music));
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    @Override
    public void onSongPlayed(AudioTrack song, boolean shouldCheckCurrentSong) {
        this.showTrack(song);
        if (!shouldCheckCurrentSong) return;

        AudioTrack currentSong = PlaybackManager.getInstance().getCurrentSong();
        if (currentSong == null || currentSong.getId() != song.getId()) {
            if (PlaybackManager.getInstance().selectSong(song)) {
                sendServiceAction(".action.PLAY");
            }
        } else {
            // The song already matches the player's, so only the play button is synced to the
            // player's real state.
            try {
                MediaPlayer mediaPlayer = PlaybackManager.getInstance().getMediaPlayer();
                if (mediaPlayer != null) {
                    smallPlayButton.setText(Html.fromHtml(mediaPlayer.isPlaying() ? getString(R.string.icon_pause) : getString(R.string.icon_play)));
                } else {
                    smallPlayButton.setText(Html.fromHtml(getString(R.string.icon_play)));
                    if (PlaybackManager.getInstance().selectSong(song)) {
                        sendServiceAction(".action.PLAY");
                    }
                }
            } catch (Exception e) {
                // On any failure the button falls back to play and the service is told to stop, so
                // the icon and the service agree.
                e.printStackTrace();
                smallPlayButton.setText(Html.fromHtml(getString(R.string.icon_play)));
                sendServiceAction(".action.STOP");
            }
        }
    }

    // Null tracks are ignored, which lets callers pass the player's current song without checking
    // it.
    private void showTrack(AudioTrack audioTrack) {
        if (audioTrack != null) {
            // Worked out before currentTrack is replaced; doing it after would always compare the
            // track with itself.
            boolean newTrack = currentTrack == null || currentTrack.getId() != audioTrack.getId();
            currentTrack = null;
            currentTrack = audioTrack.copy();
            // The mini player stays hidden until the first track is shown.
            if (childListenLayout.getVisibility() != View.VISIBLE) {
                childListenLayout.setVisibility(View.VISIBLE);
            }
            Uri imageUri = audioTrack.getContentUri();
            // Artwork comes from the track's content URI unless the track is flagged as having
            // failed to load, in which case the default icon is set directly.
            if (imageUri != null && !audioTrack.isLoadingFailed()) {
                String uriString = imageUri.toString();
                ImageLoader.getInstance().displayImage(uriString, smallTrackImage, musicImageOptions);
            } else {
                smallTrackImage.setImageResource(R.drawable.ic_rec_music_default);
            }
            // A TextView runs its marquee only while selected, so long titles and artists can
            // scroll.
            smallSongText.setSelected(true);
            smallSingerText.setSelected(true);
            smallSongText.setText(Html.fromHtml(audioTrack.getTitle()));
            String singer = audioTrack.getArtist();
            // An empty artist, or the placeholder "<unknown>" in any letter case, is shown as the
            // localized unknown title.
            if (StringUtils.isEmpty(singer) || singer.equalsIgnoreCase("<unknown>")) {
                smallSingerText.setText(R.string.title_unknown);
            } else {
                smallSingerText.setText(singer);
            }
            // Each newly shown track starts the mini seek bar at zero until onPositionChanged reports a
            // position; the same track shown again (on pause or play) keeps its place.
            if (newTrack) smallSeekBar.setProgress(0);
            // Each displayed track also refreshes the history list, if shown, and the home
            // fragment.
            FragmentHistory historyFragment = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
            if (historyFragment != null) {
                historyFragment.refresh();
            }
            onPlaylistsChanged();
        }
    }

    // Acts only when the player has no current song. It fills an empty queue with a clone of the
    // library, then replays currentTrack with checking on, which selects it and sends PLAY. If
    // nothing was ever shown, the queue may be filled but nothing starts.
    private void ensurePlaybackQueue() {
        AudioTrack currentSong = PlaybackManager.getInstance().getCurrentSong();
        if (currentSong == null) {
            ArrayList<AudioTrack> songs = PlaybackManager.getInstance().getSongs();
            if (songs == null || songs.size() == 0) {
                ArrayList<AudioTrack> defaultTracks = dataManager.getAllTracks();
                if (defaultTracks != null && defaultTracks.size() > 0) {
                    PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) defaultTracks.clone());
                }
            }
            if (currentTrack != null) {
                onSongPlayed(currentTrack, true);
            }
        }
    }

    // Ensures a queue and song first, so the player screen opens with something loaded.
    private void openMusicPlayer() {
        ensurePlaybackQueue();
        Intent intent = new Intent(this, MusicPlayerActivity.class);
        intent.putExtra("type", true);
        startActivity(intent);
    }

    // Builds the drawer and its menu: one item per entry in the base class's parallel menu arrays,
    // then the background and settings entries. Ends unlocked with home highlighted.
    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.main_color));
        leftLayout = (RelativeLayout) findViewById(R.id.left_layout);
        leftLayout.setBackgroundColor(primaryDarkColor);
        drawerLayout.setDrawerListener(new DrawerForwarder());
        drawerLayout.setDrawerTitle(GravityCompat.START, getString(R.string.app_name));
        // The helper turns on the home-as-up button. The toggle's own indicator is disabled below,
        // so the icon set by setDrawerLocked is the one shown.
        actionBarHelper = new ActionBarHelper();
        actionBarHelper.init();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(false);

        menuLayout = (LinearLayout) findViewById(R.id.layout_menu_left);

        // menuTypes, menuTitles and menuIcons are read at the same index as menuCounts, so they
        // must be at least as long as menuCounts.
        for (int i = 0; i < menuCounts.length; i++) {
            DrawerItem item = new DrawerItem(this, menuTypes[i], getString(menuTitles[i]), menuCounts[i], menuIcons[i]);
            item.setDividerVisible(false);
            addMenuItem(item);
        }
        // 17: add background, 10: settings
        DrawerItem menuItem = new DrawerItem(this, 17, getString(R.string.title_add_your_background), 0, R.string.icon_gallery);
        menuItem.setEnabled(false);
        addMenuItem(menuItem);
        menuItem = new DrawerItem(this, 10, getString(R.string.title_settings), 0, R.string.icon_setting);
        menuItem.setEnabled(false);
        addMenuItem(menuItem);
        // Premium views are set up before the drawer is unlocked and home is highlighted;
        // highlighting also closes the drawer if it is open.
        initPremiumViews();
        setDrawerLocked(false);
        highlightMenuItem(1);
    }

    // Binds the drawer header. A premium user sees the pro badge and the song header; others see
    // the upgrade row instead. onPurchaseDone repeats the same three visibility rules.
    private void initPremiumViews() {
        coverImage = (ImageView) findViewById(R.id.img_cover);
        songLayout = (LinearLayout) findViewById(R.id.layout_song);
        circleSongImage = (ImageView) findViewById(R.id.img_circle_song);
        circleSongText = (TextView) findViewById(R.id.tv_circle_song);
        circleSongText.setTypeface(regularTypeface);
        circleSongText.setTextColor(accentColor);
        circleSongText.setSelected(true);

        premiumLayout = (LinearLayout) findViewById(R.id.layout_premium);
        premiumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before the premium offer opens over it.
                if (drawerLayout.isDrawerOpen(leftLayout)) {
                    drawerLayout.closeDrawer(leftLayout);
                }
                showPremiumIfNeeded(0, true);
            }
        });
        TextView updateText = (TextView) findViewById(R.id.tv_update_pre);
        updateText.setTypeface(regularTypeface);
        updateText.setTextColor(accentColor);

        tintViewById(R.id.img_get_pre, accentColor, R.drawable.ic_pro_version, false);
        updateText.setText(getString(R.string.title_update_pre).toUpperCase());

        proVersionImage = (ImageView) findViewById(R.id.img_pro_version);
        tintViewById(R.id.img_pro_version, accentColor, R.drawable.ic_pro_version, false);

        proVersionImage.setVisibility(PreferenceStore.isPremium(this) ? View.VISIBLE : View.GONE);
        premiumLayout.setVisibility(PreferenceStore.isPremium(this) ? View.GONE : View.VISIBLE);
        songLayout.setVisibility(PreferenceStore.isPremium(this) ? View.VISIBLE : View.GONE);
    }

    // Main router for drawer ids. An id that is already selected only closes the drawer. Folder
    // and favorite switch tabs in place when their fragment already exists. Any other id pops the
    // current content fragment and then shows a new fragment or starts an activity.
    public void navigateTo(final int itemId) {
        if (itemId == selectedItem) {
            if (drawerLayout.isDrawerOpen(leftLayout)) {
                drawerLayout.closeDrawer(leftLayout);
            }
        } else {
            selectedItem = itemId;
            // selectedItem and the highlight are updated before any branch, so the tab-switch
            // shortcuts below keep them in step too.
            highlightMenuItem(itemId);
            FragmentAllMusic allMusicFragment = (FragmentAllMusic) getSupportFragmentManager().findFragmentByTag("TAG_ALL_MUSIC");
            // Folder view (7) inside an open all-songs fragment only selects tab 3, and favorite
            // (3) inside an open history fragment only selects tab 0; no fragment is replaced.
            if (allMusicFragment != null && selectedItem == 7) {
                allMusicFragment.selectTab(3);
            } else {
                FragmentHistory historyFragment = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
                if (historyFragment != null && selectedItem == 3) {
                    historyFragment.setCurrentTab(0);
                } else {
                    popFragment(null);
                    // The bundle is null only for ids 10 and 11, and neither branch reads it;
                    // every fragment branch gets an empty bundle or one with a type.
                    Bundle bundle = itemId == 10 || itemId == 11 ? null : new Bundle();
                    String fragmentName;
                    switch (itemId) {
                        // Home only resets the title, because the content fragment was already
                        // popped above.
                        case 1: {
                            setActionBarTitle(R.string.title_home);
                            logSelectContent("GoToKind", "Home");
                        }
                        break;
                        case 2: {
                            setActionBarTitle(R.string.title_all_songs);
                            fragmentName = FragmentAllMusic.class.getName();
                            showFragment("TAG_ALL_MUSIC", R.id.content_frame, fragmentName, R.id.fragment_home, bundle);
                            logSelectContent("GoToKind", "All Songs");
                        }
                        break;
                        // Album (5), artist (4) and folder (7) all reuse FragmentAllMusic with
                        // types 3, 4 and 2. Unlike all songs (2), they leave the title as it was.
                        case 5: {
                            bundle.putInt("type", 3);
                            fragmentName = FragmentAllMusic.class.getName();
                            showFragment("TAG_ALL_MUSIC", R.id.content_frame, fragmentName, R.id.fragment_home, bundle);
                            logSelectContent("GoToKind", "Album");
                        }
                        break;
                        case 4: {
                            bundle.putInt("type", 4);
                            fragmentName = FragmentAllMusic.class.getName();
                            showFragment("TAG_ALL_MUSIC", R.id.content_frame, fragmentName, R.id.fragment_home, bundle);
                            logSelectContent("GoToKind", "Artist");
                        }
                        break;
                        case 6: {
                            setActionBarTitle(R.string.title_playlist);
                            showFragment("TAG_PLAYLIST", R.id.content_frame, FragmentPlaylist.class.getName(), R.id.fragment_home, bundle);
                            logSelectContent("GoToKind", "Playlist");
                        }
                        break;
                        case 7: {
                            bundle.putInt("type", 2);
                            fragmentName = FragmentAllMusic.class.getName();
                            showFragment("TAG_ALL_MUSIC", R.id.content_frame, fragmentName, R.id.fragment_home, bundle);
                            logSelectContent("GoToKind", "Folder");
                        }
                        break;
                        // Favorite and history (8) share FragmentHistory under one tag; favorite
                        // passes type 6, while history passes an empty bundle.
                        case 3: {
                            setActionBarTitle(R.string.title_favorite);
                            bundle.putInt("type", 6);
                            fragmentName = FragmentHistory.class.getName();
                            showFragment("TAG_HISTORY", R.id.content_frame, fragmentName, R.id.fragment_home, bundle);
                            logSelectContent("GoToKind", "Favorite");
                        }
                        break;
                        case 18: {
                            setActionBarTitle(R.string.title_video);
                            fragmentName = FragmentAllVideoData.class.getName();
                            showFragment("TAG_VIDEO_TRACK", R.id.content_frame, fragmentName, R.id.fragment_home, bundle);
                            logSelectContent("GoToKind", "Video");
                        }
                        break;
                        case 8: {
                            fragmentName = FragmentHistory.class.getName();
                            showFragment("TAG_HISTORY", R.id.content_frame, fragmentName, R.id.fragment_home, bundle);
                            logSelectContent("GoToKind", "History");
                        }
                        break;
                        // Entries that open another activity set selectedItem back to 1, so
                        // picking the same entry later runs this case again instead of only
                        // closing the drawer. The launch waits for maybeShowInterstitial's
                        // callback.
                        case 11: { // equalizer
                            selectedItem = 1;
                            maybeShowInterstitial(new Callback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(MainActivity.this, EqualizerActivity.class);
                                    ActivityTransition.startWithTransition(MainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, false,
                                            intent);
                                }
                            });
                        }
                        break;
                        case 14: { // social
                            selectedItem = 1;
                            maybeShowInterstitial(new Callback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(MainActivity.this, SocialActivity.class);
                                    ActivityTransition.startWithTransition(MainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, false,
                                            intent);
                                }
                            });
                        }
                        break;
                        case 13: { // theme
                            selectedItem = 1;
                            // Records where the current theme sits in the theme list before the
                            // theme screen opens. indexOf gives -1 when the current theme is not
                            // in the list.
                            ArrayList<ColorTheme> themes = dataManager.getThemes();
                            if (themes != null && themes.size() > 0) {
                                dataManager.setThemeIndex(themes.indexOf(dataManager.getCurrentTheme(this)));
                            }
                            maybeShowInterstitial(new Callback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(MainActivity.this, ThemeActivity.class);
                                    ActivityTransition.startWithTransition(MainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true,
                                            intent);
                                }
                            });
                        }
                        break;
                        case 15: { // sleep mode
                            selectedItem = 1;
                            maybeShowInterstitial(new Callback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(MainActivity.this, SleepModeActivity.class);
                                    ActivityTransition.startWithTransition(MainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, false,
                                            intent);
                                }
                            });
                        }
                        break;
                        case 10: { // settings
                            selectedItem = 1;
                            maybeShowInterstitial(new Callback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                                    ActivityTransition.startWithTransition(MainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true,
                                            intent);
                                }
                            });
                        }
                        break;
                        case 16: {
                            setActionBarTitle(R.string.title_search_music);
                            fragmentName = FragmentSearchMusic.class.getName();
                            showFragment("TAG_SEARCH_MUSIC", R.id.content_frame, fragmentName, R.id.fragment_home, bundle);
                            // The search fragment is shown first and the search box is focused
                            // after.
                            focusSearch();
                            logSelectContent("GoToKind", "Search Music");
                        }
                        break;
                        case 17: { // add background
                            this.selectedItem = 1;
                            // Without a camera it goes straight to the gallery; with one, the user
                            // chooses between photo sources.
                            if (!CameraHelper.isCameraAvailable(this)) {
                                openGallery();
                            } else {
                                showPhotoOptions();
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPlaylistsChanged() {
        if (homeFragment != null) {
            homeFragment.refreshData();
        }
    }

    @Override
    public void onSongDeleted() {
        this.onPlaylistsChanged();
        AudioTrack currentSong = PlaybackManager.getInstance().getCurrentSong();
        this.showTrack(currentSong);
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).refresh();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first collapses an expanded search box, then tries handleBackNavigation; only if
        // both decline does the default handling, such as the exit confirmation, run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                return true;
            } else if (handleBackNavigation()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Back is handled in this order: a video folder's list, the playlist's inner list, track
    // detail, then any other fragment back to home. Returning false lets the key reach the default
    // handling.
    private boolean handleBackNavigation() {
        FragmentAllVideoData videoFragment = (FragmentAllVideoData) getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK");
        if (videoFragment != null && videoFragment.backToAlbums()) {
            // While a video folder's list shows, back returns to the folders and nothing is popped.
            return true;
        }
        // The playlist fragment returning from a playlist's tracks to the list of playlists
        // unlocks the drawer and restores the playlist title.
        FragmentPlaylist playlistFragment = (FragmentPlaylist) getSupportFragmentManager().findFragmentByTag("TAG_PLAYLIST");
        if (playlistFragment != null && playlistFragment.backToList()) {
            setDrawerLocked(false);
            setActionBarTitle(R.string.title_playlist);
            return true;
        }
        // Leaving track detail restores the drawer entry the detail was opened from, as reported
        // by getSourceKind, instead of home.
        FragmentTrackInGroup detailFragment = (FragmentTrackInGroup) getSupportFragmentManager().findFragmentByTag("TAG_DETAIL_TRACK");
        if (detailFragment != null) {
            setDrawerLocked(false);
            selectedItem = detailFragment.getSourceKind();
            popFragment(null);
            highlightMenuItem(selectedItem);
            return true;
        }
        // Any other popped fragment leaves home on screen, so the search item, elevation,
        // selection, drawer and title are all reset to home's state.
        if (popFragment(null)) {
            setSearchVisible(true);
            setupActionBarElevation();
            selectedItem = 1;
            highlightMenuItem(1);
            setDrawerLocked(false);
            setActionBarTitle(R.string.title_home);
            return true;
        }
        return false;
    }

    // Also closes the drawer, so each navigation through navigateTo ends with the drawer shut. Ids
    // with no matching item leave every item unselected.
    public void highlightMenuItem(int itemId) {
        if (drawerLayout.isDrawerOpen(leftLayout)) {
            drawerLayout.closeDrawer(leftLayout);
        }
        if (actionItems != null && actionItems.size() > 0) {
            for (DrawerItem item : actionItems) {
                if (item.getId() == itemId) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
        }
    }

    // Items appear in the drawer in the order added, with full width and natural height.
    public void addMenuItem(final DrawerItem item) {
        actionItems.add(item);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuLayout.addView(item.getView(), params);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A drawer item's id is what navigateTo switches on.
                navigateTo(item.getId());
            }
        });
    }

    // Syncs the toggle after the activity state is restored. The toggle is null if onConfigReady
    // has not run yet.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    // Lets the toggle adjust its indicator after a configuration change, once it exists.
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(config);
        }
    }

    @Override
    public void onExit() {
        // The stored online flag is cleared on exit. Playback state and the library are released
        // only when no media player exists; otherwise they are left as they are.
        super.onExit();
        PreferenceStore.setOnline(this, false);
        try {
            if (PlaybackManager.getInstance().getMediaPlayer() == null) {
                PlaybackManager.getInstance().reset();
                MusicLibrary.getInstance().release();
            }
        } catch (Exception e) {
            // A failure while releasing is logged and does not stop the exit.
            e.printStackTrace();
        }
    }

    // Keeps the menu for later visibility changes. For non-premium users the pro icon is tinted
    // with the theme's icon colour if the theme config is loaded; premium users do not see the
    // item.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        setupSearchMenu(menu, R.id.action_search, this);
        MenuItem proVersionMenu = this.menu.findItem(R.id.action_pro_version);
        if (!PreferenceStore.isPremium(this)) {
            if (themeConfig != null) {
                final Drawable upArrow = getResources().getDrawable(R.drawable.ic_pro_version_24dp);
                upArrow.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
                proVersionMenu.setIcon(upArrow);
            }
        } else {
            proVersionMenu.setVisible(false);
        }
        return true;
    }

    // Does nothing until the options menu has been created.
    private void setSearchVisible(boolean visible) {
        if (menu != null) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first refusal. The home button goes back while the drawer is
        // locked closed and opens the drawer while it is unlocked; any other lock mode falls
        // through to super.
        if (!drawerToggle.onOptionsItemSelected(item)) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                int drawerLockMode = drawerLayout.getDrawerLockMode(leftLayout);
                if (drawerLockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    // The result of back navigation is returned, so false lets the framework
                    // handle the item.
                    return handleBackNavigation();
                } else if (drawerLockMode == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    if (!drawerLayout.isDrawerOpen(leftLayout)) {
                        drawerLayout.openDrawer(leftLayout);
                    }
                    return true;
                }
            } else if (id == R.id.action_search) {
                if (searchView != null) {
                    searchView.setIconified(false);
                }
                return true;
            } else if (id == R.id.action_pro_version) {
                openProVersion();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Opens the premium screen for a result with request code 10002.
    public void openProVersion() {
        Intent intent = new Intent(this, ShowPremiumActivity.class);
        startActivityForResult(intent, 10002);
    }

    private FragmentSearchMusic getSearchFragment() {
        return (FragmentSearchMusic) getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_MUSIC");
    }

    // Every text change and every submit go through dispatchSearch, so each keystroke queues its
    // own background search.
    @Override
    public void onQueryTextChange(String query) {
        dispatchSearch(query);
    }

    @Override
    public void onQueryTextSubmit(String query) {
        dispatchSearch(query);
    }

    // Empty queries are dropped. The worker chooses video or audio search by whether the video
    // fragment is present when the task runs.
    private void dispatchSearch(final String query) {
        if (!StringUtils.isEmpty(query)) {
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    FragmentAllVideoData videoFragment = (FragmentAllVideoData) getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK");
                    if (videoFragment != null) {
                        searchVideo(query);
                    } else {
                        searchAudio(query);
                    }
                }
            });
        }
    }

    // The query runs on the worker thread; only the fragment work is posted to the UI thread. If
    // no search fragment exists, navigating to id 16 creates one, and it is looked up again before
    // the results are shown.
    private void searchAudio(final String query) {
        final ArrayList<AudioTrack> tracks = dataManager.searchTracks(query);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getSearchFragment() == null) {
                    navigateTo(16);
                }
                FragmentSearchMusic searchFragment = getSearchFragment();
                if (searchFragment != null) {
                    searchFragment.showTracks(tracks);
                }
            }
        });
    }

    // Results are discarded if the video fragment is gone by the time the UI thread runs.
    private void searchVideo(final String query) {
        final ArrayList videos = dataManager.searchVideos(this, query);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentAllVideoData videoFragment = (FragmentAllVideoData) getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK");
                if (videoFragment != null) {
                    videoFragment.showVideos(videos);
                }
            }
        });
    }

    @Override
    public void onSearchOpened() {
        FragmentAllVideoData videoFragment = (FragmentAllVideoData) getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK");
        if (videoFragment != null) {
            videoFragment.resetState();
            setActionBarTitle(R.string.title_search_video);
            if (searchEditText != null) {
                searchEditText.setHint(R.string.title_search_video);
            }
        } else {
            if (getSearchFragment() == null) {
                FragmentTrackInGroup detailFragment = (FragmentTrackInGroup) getSupportFragmentManager().findFragmentByTag("TAG_DETAIL_TRACK");
                if (detailFragment != null) {
                    detailFragment.getSourceKind();
                    popFragment(null);
                }
                navigateTo(16);
            }
            FragmentSearchMusic searchFragment = getSearchFragment();
            if (searchFragment != null) {
                searchFragment.loadTracks();
            }
            setActionBarTitle(R.string.title_search_music);
            if (searchEditText != null) {
                searchEditText.setHint(R.string.title_search_music);
            }
        }
    }

    @Override
    public void onSearchClosed() {
    }

    // Drops the track and image option references after the base teardown.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentTrack = null;
        musicImageOptions = null;
        videoImageOptions = null;
        headerImageOptions = null;
        circleImageOptions = null;
    }

    @Override
    public void onPlaybackStateChanged(boolean playing) {
        smallPlayButton.setText(Html.fromHtml(getString(playing ? R.string.icon_pause : R.string.icon_play)));
        showTrack(PlaybackManager.getInstance().getCurrentSong());
    }

    @Override
    public void onPlaybackStopped() {
        smallPlayButton.setText(Html.fromHtml(getString(R.string.icon_play)));
    }

    // Forwards each drawer event to the toggle. On open and close it also swaps the action bar
    // title and rebuilds the options menu.
    private class DrawerForwarder implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(View drawerView) {
            drawerToggle.onDrawerOpened(drawerView);
            actionBarHelper.showOpenTitle();
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            drawerToggle.onDrawerClosed(drawerView);
            actionBarHelper.showClosedTitle();
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            drawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            drawerToggle.onDrawerStateChanged(newState);
        }
    }

    // Wraps the support action bar; init must run after the toolbar is set so the action bar
    // exists.
    private class ActionBarHelper {
        private final ActionBar actionBar;
        private CharSequence closedTitle;
        private CharSequence openTitle;

        public ActionBarHelper() {
            this.actionBar = getSupportActionBar();
        }

        public void init() {
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setDisplayShowHomeEnabled(false);
            // Both titles start as the activity title, so opening and closing the drawer show the
            // same text.
            this.closedTitle = this.openTitle = getTitle();
        }

        public void showClosedTitle() {
            this.actionBar.setTitle(this.closedTitle);
        }

        public void showOpenTitle() {
            this.actionBar.setTitle(this.openTitle);
        }
    }

    @Override
    public void onTrackLoading() {
        AudioTrack currentSong = PlaybackManager.getInstance().getCurrentSong();
        this.updateTrackDisplay(currentSong);
    }

    // Refreshes the all-songs list and sets the drawer's song name, circle art and cover art from
    // the track's content URI. A null track or a missing URI puts both default images back but
    // leaves the last title text in place.
    private void updateTrackDisplay(AudioTrack track) {
        FragmentAllMusic allMusicFragment = (FragmentAllMusic) getSupportFragmentManager().findFragmentByTag("TAG_ALL_MUSIC");
        if (allMusicFragment != null) {
            allMusicFragment.refreshSongs();
        }
        if (track != null) {
            circleSongText.setText(track.getTitle());
            Uri imageUri = track.getContentUri();
            if (imageUri != null) {
                String uriString = imageUri.toString();
                Logger.debug(TAG, "========>uri=" + uriString);
                ImageLoader.getInstance().displayImage(uriString, circleSongImage, circleImageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        // Only the circle image falls back on a failed load; the cover keeps the
                        // header placeholder from its own options.
                        circleSongImage.setImageResource(R.drawable.ic_circle_music_default);
                    }
                });
                ImageLoader.getInstance().displayImage(uriString, coverImage, headerImageOptions);
                // Returning here skips the default images below, which are for a null track or a
                // missing URI only.
                return;
            }
        }
        circleSongImage.setImageResource(R.drawable.ic_circle_music_default);
        coverImage.setImageResource(R.drawable.music_header_bg);
    }

    @Override
    public void onTrackLoaded() {
    }

    @Override
    public void onPositionChanged(int position) {
        AudioTrack playbackSong = PlaybackManager.getInstance().getCurrentSong();
        if (position > 0 && playbackSong != null) {
            int seek = (int) ((float) position / (float) playbackSong.getDuration() * 100);
            smallSeekBar.setProgress(seek);
        }
    }

    @Override
    public void onPlaybackError() {
    }

    @Override
    public void onPlayModeChanged() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_child_listen:
                openMusicPlayer();
                break;
            case R.id.btn_small_play:
                // The queue and song are ensured first, so toggling with nothing selected has a
                // track to play.
                ensurePlaybackQueue();
                sendServiceAction(".action.TOGGLE_PLAYBACK");
                break;
            case R.id.btn_small_next:
                sendServiceAction(".action.NEXT");
                break;
            case R.id.btn_small_prev:
                sendServiceAction(".action.PREVIOUS");
                break;
        }
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        if (playing) {
            this.refreshFragments();
            this.loadAdBanner();
        }
    }

    @Override
    public void onBroadcastAction(String action, String data) {
        super.onBroadcastAction(action, data);
        FragmentHistory historyFragment;
        if (action.equalsIgnoreCase(".action.ACTION_ADD_FAVORITE") || action.equalsIgnoreCase(".action.ACTION_REMOVE_FAVORITE")) {
            historyFragment = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
            if (historyFragment != null) {
                historyFragment.notifyTrackChanged(action, data);
            }
            if (fragments != null && fragments.size() > 0) {
                // Every fragment other than FragmentHistory in the list is refreshed through
                // DBFragment, since the history fragment was already notified above.
                for (Fragment fragment : fragments) {
                    if (!(fragment instanceof FragmentHistory)) {
                        ((DBFragment) fragment).refresh();
                    }
                }
            }
            this.onPlaylistsChanged();
        } else if (action.equalsIgnoreCase(".action.ACTION_HISTORY")) {
            historyFragment = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
            if (historyFragment != null) {
                historyFragment.refresh();
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_ADD_TO_PLAYLIST") || action.equalsIgnoreCase(".action.ACTION_DELETE_TO_PLAYLIST")) {
            FragmentPlaylist fragment = (FragmentPlaylist) getSupportFragmentManager().findFragmentByTag("TAG_PLAYLIST");
            if (fragment != null) {
                // A delete removes the item named by data from the shown list; an add reloads the
                // whole list.
                if (action.equalsIgnoreCase(".action.ACTION_DELETE_TO_PLAYLIST")) {
                    fragment.removeTrack(data);
                } else {
                    fragment.refresh();
                }
            }
            this.onPlaylistsChanged();
        }
    }

    // Detail goes under the tag that handleBackNavigation and onSearchOpened look for, so back and
    // search can unwind it.
    public void openTrackDetail(String name) {
        String fragmentName = FragmentTrackInGroup.class.getName();
        showFragment("TAG_DETAIL_TRACK", R.id.content_frame, fragmentName, name, new Bundle());
    }

    @Override
    public void onPurchaseDone() {
        super.onPurchaseDone();
        proVersionImage.setVisibility(PreferenceStore.isPremium(this) ? View.VISIBLE : View.GONE);
        premiumLayout.setVisibility(PreferenceStore.isPremium(this) ? View.GONE : View.VISIBLE);
        songLayout.setVisibility(PreferenceStore.isPremium(this) ? View.VISIBLE : View.GONE);
        if (menu != null) {
            menu.findItem(R.id.action_pro_version).setVisible(!PreferenceStore.isPremium(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a change from the last seen premium flag counts. A change to premium runs
        // onPurchaseDone; a change away from premium is only recorded.
        if (this.lastProState != PreferenceStore.isPremium(this)) {
            this.lastProState = PreferenceStore.isPremium(this);
            if (this.lastProState) {
                this.onPurchaseDone();
            }
        }
    }
}
