/*
 * Drives the now-playing screen: track title and artist, play/next/prev controls, seek slider,
 * shuffle and repeat toggles, and a three-page pager of playlist, song and quote. onCreate only
 * reads the intent, and the views are bound later in onConfigReady, which reads the playlist and
 * current track from the PlaybackManager singleton. User actions go to the playback service as
 * string actions through sendServiceAction, and the service reports back through the
 * PlayerCallback methods, which update the icon, times, slider and pages. Shuffle and repeat are
 * stored in PreferenceStore first and then sent to the service. Back and home both pass through
 * handleBack, which may show an interstitial once before exiting.
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elverel.musicplayervideo.fragment.FragmentPlayerListSongs;
import com.elverel.musicplayervideo.fragment.FragmentPlayerListenMusic;
import com.elverel.musicplayervideo.fragment.FragmentPlayerQuote;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.CircularProgressBar;
import com.elverel.theme.view.LinePageIndicator;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.SliderView;

import java.util.ArrayList;

import unnamed.ActivityTransition;
import unnamed.AudioTrack;
import unnamed.Callback;
import unnamed.PlaybackManager;
import unnamed.PlayerCallback;
import unnamed.PreferenceStore;
import unnamed.TitledPagerAdapter;

public class MusicPlayerActivity extends DBFragmentActivity implements View.OnClickListener,
        PlayerCallback, DBFragmentActivity.PlayingStateListener {

    public static final String TAG = MusicPlayerActivity.class.getSimpleName();
    private TextView currentTimeView, durationView;
    private MaterialDesignIconView playIcon;
    private SliderView seekBar;
    private LinePageIndicator pageIndicator;
    private ViewPager viewPager;
    private ArrayList<AudioTrack> playlist;
    private LinearLayout contentLayout;
    private RelativeLayout controlLayout;
    private RelativeLayout.LayoutParams fullBottomParams, adAboveParams;
    private ArrayList<String> pageTitles;
    private boolean openedFromMain;
    private ImageView shuffleButton, repeatButton;
    private CircularProgressBar progressBar;
    public DisplayImageOptions displayOptions;
    private TitledPagerAdapter pagerAdapter;
    public AudioTrack currentSong;
    private MaterialDesignIconView nextButton, prevButton;
    private FragmentPlayerListSongs songsFragment;
    private FragmentPlayerListenMusic listenFragment;
    private FragmentPlayerQuote quoteFragment;
    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        Intent actionIntent = getIntent();
        if (null != actionIntent) {
            // True when MainActivity opened it. exitToMain then only finishes instead of opening
            // MainActivity.
            openedFromMain = actionIntent.getBooleanExtra("type", false);
        }

        // No views are bound here. All view lookup and listener setup happen in onConfigReady.
        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        super.onConfigReady();
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
        appState.attach(this);

        playlist = PlaybackManager.getInstance().getSongs();
        currentSong = PlaybackManager.getInstance().getCurrentSong();
        // With no playlist or no current track there is nothing to show. The screen finishes
        // directly when there is no theme config, otherwise it exits through handleBack. In both
        // cases the rest of the setup is skipped.
        if (playlist == null || playlist.size() == 0 || currentSong == null) {
            if (themeConfig == null) {
                finish();
            } else {
                handleBack();
            }
            return;
        }
        updateTitle();

        pageTitles = new ArrayList<String>();
        initFragmentList();
        // The loading image is shown as a placeholder, and images are cached both in memory and on
        // disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_rec_music_default)
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        viewPager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (LinePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setUnselectedColor(textBodyColor);
        pageIndicator.setSelectedColor(accentColor);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);
        // The spinner starts visible. setLoading at the end of setup sets it from the manager's
        // real loading state.
        progressBar.setVisibility(View.VISIBLE);

        controlLayout = (RelativeLayout) findViewById(R.id.layout_control);
        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        currentTimeView = (TextView) findViewById(R.id.tv_current_time);
        currentTimeView.setTypeface(lightTypeface);
        currentTimeView.setTextColor(textBodyColor);
        durationView = (TextView) findViewById(R.id.tv_duration);
        durationView.setTypeface(lightTypeface);

        durationView.setTextColor(textBodyColor);
        bindControlButtons();
        seekBar = (SliderView) findViewById(R.id.seekBar1);
        seekBar.setProgressColor(accentColor);
        seekBar.setBackgroundColor(textBodyColor);
        seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                if (currentSong == null) {
                    return;
                }

                // value = 0..100
                int msec = (int) (value * currentSong.getDuration() / 100f);
                // With a value of 25 and a 200000 ms track, msec = 25 * 200000 / 100 = 50000. The
                // float division is truncated to an int.
                sendSeekAction(msec);
            }

        });

        shuffleButton = (ImageView) findViewById(R.id.cb_shuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored flag and then reads it back, so the tint and the value sent
                // to the service both match what was persisted.
                boolean isShuffle = PreferenceStore.isShuffle(MusicPlayerActivity.this);
                PreferenceStore.setShuffle(MusicPlayerActivity.this, !isShuffle);

                boolean isNewShuffle = PreferenceStore.isShuffle(MusicPlayerActivity.this);
                int color = isNewShuffle ? accentColor : textBodyColor;
                tintViewById(R.id.cb_shuffle, color, R.drawable.ic_shuffle_grey600_36dp, false);

                sendServiceAction(".action.SHUFFLE", PreferenceStore.isShuffle(MusicPlayerActivity.this));
            }
        });
        // The initial tint comes from the stored flag: accent color when shuffle is on, body text
        // color when it is off.
        int color = PreferenceStore.isShuffle(this) ? accentColor : textBodyColor;
        tintViewById(R.id.cb_shuffle, color, R.drawable.ic_shuffle_grey600_36dp, false);

        repeatButton = (ImageView) findViewById(R.id.cb_repeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cycle through the repeat modes 0..2
                int newMode = PreferenceStore.getRepeatMode(MusicPlayerActivity.this) + 1;
                // Modes advance 0→1→2→0. For example, a stored 2 becomes 3 and wraps to 0.
                if (newMode > 2) {
                    newMode = 0;
                }
                PreferenceStore.setRepeatMode(MusicPlayerActivity.this, newMode);
                updateRepeatIcon();
                sendServiceAction(".action.REPEAT", PreferenceStore.getRepeatMode(MusicPlayerActivity.this));
            }
        });
        updateRepeatIcon();
        // Registered before updatePlaybackUi so later state changes reach onPlaybackStateChanged.
        registerPlayerCallback(this);
        updatePlaybackUi();
        setupPager();
        saveDefaultBackground();
        initBackground();
        PreferenceStore.setOnline(this, true);

        screenName = "PlayerScreen";

        // There are two placements for the control bar: pinned to the parent's bottom, or stacked
        // above the ad layout. showAdBanner and hideAdBanner swap between them.
        fullBottomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fullBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        adAboveParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adAboveParams.addRule(RelativeLayout.ABOVE, R.id.layout_ad);
        loadAdBanner();

        registerNetworkListener(this);
        // Sets the loading state one last time from the manager, overriding whatever
        // updatePlaybackUi derived from the audio session.
        setLoading(PlaybackManager.getInstance().isLoading());

    }


    /**
     * The play button is a floating action button wired to this activity's onClick. The next,
     * prev, shuffle and repeat layouts get ripple click handling with the same listener. This
     * needs themeConfig to be set, because the play icon color comes from it.
     */
    private void bindControlButtons() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fb_play);
        playIcon = (MaterialDesignIconView) findViewById(R.id.btn_play);
        fab.setOnClickListener(this);
        fab.setColorNormal(accentColor);
        fab.setColorPressed(accentColor);

        nextButton = (MaterialDesignIconView) findViewById(R.id.btn_next);
        setRippleClick(R.id.layout_next, this);
        setRippleClick(R.id.layout_prev, this);
        prevButton = (MaterialDesignIconView) findViewById(R.id.btn_prev);
        setRippleClick(R.id.layout_shuffle, this);
        setRippleClick(R.id.layout_repeat, this);

        nextButton.setTextColor(accentColor);
        prevButton.setTextColor(accentColor);
        playIcon.setTextColor(themeConfig.getTextColor());
    }


    /**
     * Mode 0 shows the repeat-all icon in body color (off), 1 shows repeat-one in accent, and 2
     * shows repeat-all in accent. Any other value leaves the icon unchanged.
     */
    private void updateRepeatIcon() {
        int repeatMode = PreferenceStore.getRepeatMode(this);
        if (repeatMode == 0) {
            tintViewById(R.id.cb_repeat, textBodyColor,  R.drawable.ic_repeat_all_grey600_36dp, false);
        } else if (repeatMode == 1) {
            tintViewById(R.id.cb_repeat, accentColor,  R.drawable.ic_repeat_one_grey600_36dp, false);
        } else if (repeatMode == 2) {
            tintViewById(R.id.cb_repeat, accentColor,  R.drawable.ic_repeat_all_grey600_36dp, false);
        }
    }

    /**
     * Removes color filters from the repeat-one and shuffle drawables loaded from resources.
     * exitToMain calls it while leaving. Any exception is printed and ignored.
     */
    public void clearIconFilters() {
        try {
            Drawable repeatOneIcon = getResources().getDrawable(R.drawable.ic_repeat_one_grey600_36dp);
            repeatOneIcon.clearColorFilter();
            Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_grey600_36dp);
            shuffleIcon.clearColorFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTitle() {
        if (currentSong != null) {
            setActionBarTitle(currentSong.getTitle());
            getSupportActionBar().setSubtitle(currentSong.getArtist());
        }
    }

    @Override
    public void showAdBanner() {
        super.showAdBanner();
        controlLayout.setLayoutParams(adAboveParams);
        setBannerShown(true);
    }

    @Override
    public void hideAdBanner() {
        super.hideAdBanner();
        controlLayout.setLayoutParams(fullBottomParams);
        setBannerShown(false);

    }

    /**
     * Adding order fixes the page positions: 0 is the playlist, 1 the song and 2 the quote.
     * pageTitles is filled in parallel so that each title matches its fragment index.
     */
    private void setupPager() {
        songsFragment = (FragmentPlayerListSongs) Fragment.instantiate(this, FragmentPlayerListSongs.class.getName(), null);
        fragments.add(songsFragment);
        pageTitles.add(getString(R.string.title_playlist));

        listenFragment = (FragmentPlayerListenMusic) Fragment.instantiate(this, FragmentPlayerListenMusic.class.getName(), null);
        fragments.add(listenFragment);
        listenFragment.setSelectedOnStart(true);
        pageTitles.add(getString(R.string.title_song));

        quoteFragment = (FragmentPlayerQuote) Fragment.instantiate(this, FragmentPlayerQuote.class.getName(), null);
        fragments.add(quoteFragment);
        pageTitles.add(getString(R.string.title_quote));

        pagerAdapter = new TitledPagerAdapter(getSupportFragmentManager(), fragments, pageTitles);

        viewPager.setAdapter(pagerAdapter);
        // The indicator starts on page 1, the song page, matching the setCurrentItem call below.
        pageIndicator.setViewPager(viewPager, 1);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page is cast to DBFragment, and its data loads only when the page is
                // selected.
                DBFragment fragment = (DBFragment)fragments.get(position);
                fragment.startLoadData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A limit of 3 keeps all three pages alive, so switching pages does not recreate
        // fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(1, false);

    }


    /**
     * Shows the pause glyph while playing and the play glyph otherwise. The screen stays in
     * loading state until the manager has an audio session. Any exception, for example from a null
     * current track, is printed and skipped.
     */
    private void updatePlaybackUi() {
        try {
            int text = PlaybackManager.getInstance().isPlaying() ? R.string.icon_pause : R.string.icon_play;
            playIcon.setText(Html.fromHtml(getString(text)));
            setLoading(!PlaybackManager.getInstance().hasAudioSession());
            durationView.setText(formatDuration(currentSong.getDuration()));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_listen, menu);
        optionsMenu = menu;
        if (themeConfig != null) {
            Drawable drawableEqualizer = getResources().getDrawable(R.drawable.ic_equalizer_white_24dp);
            drawableEqualizer.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
            // Menu items are looked up by position: index 1 gets the equalizer icon and index 0
            // the alarm icon, both tinted with the theme icon color.
            menu.getItem(1).setIcon(drawableEqualizer);

            Drawable drawableSleep = getResources().getDrawable(R.drawable.ic_access_alarm_white_24dp);
            drawableSleep.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
            menu.getItem(0).setIcon(drawableSleep);

            MenuItem item = optionsMenu.findItem(R.id.action_pro_version);
            // Non-premium users see the tinted pro item, and premium users have it hidden.
            if (!PreferenceStore.isPremium(this)) {
                if (themeConfig != null) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_pro_version_24dp);
                    drawable.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
                    item.setIcon(drawable);
                }
            }else{
                item.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                break;

            case R.id.action_sleep_mode:
                // Sleep mode and the equalizer open only in the completion callback, after any
                // interstitial has been handled.
                maybeShowInterstitial(new Callback() {
                    @Override
                    public void onComplete() {
                        Intent sleep = new Intent(MusicPlayerActivity.this, SleepModeActivity.class);
                        startActivity(sleep);
                    }
                });
                break;

            case R.id.action_equalizer:
                maybeShowInterstitial(new Callback() {
                    @Override
                    public void onComplete() {
                        Intent equalizerIntent = new Intent(MusicPlayerActivity.this, EqualizerActivity.class);
                        ActivityTransition.startWithTransition(
                                MusicPlayerActivity.this,
                                R.anim.slide_in_from_right,
                                R.anim.slide_out_to_left, false,
                                equalizerIntent);
                    }
                });
                break;

            case R.id.action_pro_version:
                // The premium screen is started for a result with request code 10002.
                startActivityForResult(new Intent(this, ShowPremiumActivity.class),
                        10002);
                break;

            default:
                break;
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void handleBack() {
        // The shown flag is set before the ad is requested, so repeated back presses show the
        // interstitial at most once while the flag stays set. The exit then happens in the ad's
        // completion callback.
        if (!appState.isAdShown()) {
            appState.setAdShown(true);
            showInterstitialAd(new Callback() {
                @Override
                public void onComplete() {
                    exitToMain();
                }
            });
        } else {
            exitToMain();
        }
    }

    private void exitToMain() {
        // Opens MainActivity only when this screen was neither opened from main nor started while
        // main was alive. Otherwise finishing returns to whatever is below.
        if (!openedFromMain && !appState.isFromMain()) {
            ActivityTransition.startWithTransition(
                    this,
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right,
                    true, new Intent(this, MainActivity.class));
        } else {
            finish();
        }

        // This runs on both branches, after the next screen is started or this one finishes.
        clearIconFilters();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fb_play:
                // Play/pause only sends a toggle. The icon changes when the service reports back
                // through onPlaybackStateChanged.
                sendServiceAction(".action.TOGGLE_PLAYBACK");
                break;

            case R.id.btn_next:
                // Marks the listen page as not playing until onPlaybackStateChanged reports the new
                // state.
                setListenMode(false);
                sendServiceAction(".action.NEXT");
                break;

            case R.id.btn_prev:
                setListenMode(false);
                sendServiceAction(".action.PREVIOUS");
                break;
        }
    }


    @Override
    public void onPlaybackStateChanged(boolean isPlaying) {
        // The current track is read from the manager again because a state change can come with a
        // different track, for example after next or prev.
        playIcon.setText(Html.fromHtml(getString(isPlaying ? R.string.icon_pause : R.string.icon_play)));
        currentSong = PlaybackManager.getInstance().getCurrentSong();
        if (currentSong != null) {
            durationView.setText(formatDuration(currentSong.getDuration()));
        }
        updateTitle();
        setListenMode(isPlaying);
    }

    private void setListenMode(boolean isPlaying) {
        if (null != listenFragment) {
            listenFragment.updateDisplay(isPlaying);
        }
    }


    private void refreshListenPage() {
        if (null != listenFragment) {
            listenFragment.refresh();
        }
    }

    @Override
    public void onPlaybackError() {
        this.showShortToast(R.string.info_play_song_error);
        sendServiceAction(".action.STOP");
        setLoading(false);
    }

    @Override
    public void onPlaybackStopped() {
        // need reset play icon
        playIcon.setText(Html.fromHtml(getString(R.string.icon_play)));
        // refresh durations
        seekBar.setValue(0);
        currentTimeView.setText(formatDuration(0));
        durationView.setText(formatDuration(0));
        refreshListenPage();
        if (listenFragment != null) {
            listenFragment.pauseDiskState();
        }
    }

    @Override
    public void onPositionChanged(int position) {
        // Positions of zero or below are ignored. For example, position 60000 on a 240000 track
        // gives 60000 / 240000 * 100 = 25 on the slider.
        if (position > 0 && currentSong != null) {
            currentTimeView.setText(formatDuration(position));
            int progress = (int) ((position / (float) currentSong.getDuration()) * 100);
            seekBar.setValue(progress);
        }
    }

    @Override
    public void onTrackLoading() {
        // While a new track loads, the content is hidden behind the spinner, the song page is
        // refreshed and a new quote is requested.
        setLoading(true);
        refreshListenPage();
        if (null != quoteFragment) {
            quoteFragment.loadQuote();
        }
    }

    @Override
    public void onTrackLoaded() {
        setLoading(false);
    }


    private void setLoading(boolean loading) {
        // Content becomes INVISIBLE rather than GONE, so the layout keeps its size while the
        // spinner shows.
        contentLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }


    public void playSong(final AudioTrack songClicked) {
        AudioTrack currentSongPlaying = PlaybackManager.getInstance().getCurrentSong();
        // Tracks are matched by id. Tapping the track that is already current does nothing.
        boolean isCurrent = currentSongPlaying != null && currentSongPlaying.getId() == songClicked.getId();
        if (!isCurrent) {
            // If the manager cannot select the track, its list is replaced with a copy of the
            // playlist page's tracks and the selection is retried once. Play is sent only when a
            // selection succeeds.
            boolean isSet = PlaybackManager.getInstance().selectSong(songClicked);
            if (isSet) {
                sendServiceAction(".action.PLAY");
            } else {
                // Fall back to the songs shown in the playlist fragment
                if (null != songsFragment) {
                    ArrayList<AudioTrack> songsCurrent = songsFragment.getTracks();
                    if (null != songsCurrent && songsCurrent.size() > 0) {
                        // need clone otherwise update one will update other
                        PlaybackManager.getInstance().setSongs(
                                (ArrayList<AudioTrack>) songsCurrent.clone());
                        isSet = PlaybackManager.getInstance().selectSong(songClicked);
                        if (isSet) {
                            sendServiceAction(".action.PLAY");
                        }
                    }
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        displayOptions = null;
        if (pageTitles != null) {
            pageTitles.clear();
            pageTitles = null;
        }
    }

    @Override
    public void onPlayModeChanged() {
        // reload repeat/ shuffle
        updateRepeatIcon();
        int color = PreferenceStore.isShuffle(this) ? accentColor : textBodyColor;
        tintViewById(R.id.cb_shuffle, color,R.drawable.ic_shuffle_grey600_36dp, false);
    }

    @Override
    public void onBroadcastAction(String action, String data) {
        super.onBroadcastAction(action, data);

        // Actions are matched ignoring case. Adding or removing a favorite refreshes both the song
        // page and the playlist page.
        if (action.equalsIgnoreCase(".action.ACTION_ADD_FAVORITE") ||
                action.equalsIgnoreCase(".action.ACTION_REMOVE_FAVORITE")) {
            if (null != listenFragment) {
                listenFragment.refresh();
            }
            if (null != songsFragment) {
                songsFragment.refresh();
            }
        }
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        // Only the start of playback reloads the banner and asks every page to update its ad
        // visibility. Each page must be a DBFragment.
        if (isPlaying) {
            loadAdBanner();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    DBFragment dbFragment = (DBFragment) fragment;
                    dbFragment.updateAdsVisibility();
                }
            }
        }
    }


    @Override
    public void onPurchaseDone() {
        super.onPurchaseDone();
        // After a purchase the pro item is hidden for premium users, and every page is told that
        // the purchase state changed.
        if (null != optionsMenu) {
            MenuItem item = optionsMenu.findItem(R.id.action_pro_version);
            item.setVisible(!PreferenceStore.isPremium(this));
        }

        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                DBFragment dbFragment = (DBFragment) fragment;
                dbFragment.onPurchaseChanged();
            }
        }
    }
}
