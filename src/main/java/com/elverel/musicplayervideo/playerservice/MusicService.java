/*
 * Runs music playback as a started Android service: intents from the notification, widgets, media
 * keys and the app's screens arrive in onStartCommand and are mapped onto play, pause, skip, stop,
 * seek and settings actions. Starting a track flows through startPlayback and loadSong, which
 * resolve artwork and the file path on a pool thread, then return to the main thread to rebuild
 * the media controls and prepare a fresh MediaPlayer asynchronously. The player's prepared
 * callback attaches audio effects, starts output and posts the foreground notification. The int
 * playbackState, the isLoading flag, the audio focus level, the current track and its artwork are
 * shared by all these paths. State changes are announced through one broadcast action carrying a
 * sub-action, and a sleep timer and a one-second progress ticker run on main-thread handlers.
 */
package com.elverel.musicplayervideo.playerservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;

import com.elverel.musicplayervideo.MusicPlayerActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.musicplayervideo.widget.MusicWidgetProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.PlaybackManager;
import unnamed.MusicLibrary;
import unnamed.AudioTrack;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;
import unnamed.Callback;
import unnamed.Logger;
import unnamed.FileUtils;
import unnamed.BitmapUtils;
import unnamed.NetworkHelper;
import unnamed.StringUtils;

/**
 * Focus changes come from the FocusHelper made in onCreate, which is given this instance as its
 * listener, and arrive through onAudioFocusGained and onAudioFocusLost.
 */
public class MusicService extends Service implements AudioFocusListener, AppConstants {
    public static final String TAG = MusicService.class.getSimpleName();

    /**
     * Receiver component for media keys before Lollipop; it is registered with MediaButtonHelper
     * and targeted by the RemoteControl's pending intent.
     */
    private ComponentName mediaButtonComponent;
    private Notification notification;
    /**
     * Created once, on the first pre-Lollipop track load, and reused after that; play, pause, stop
     * and loadSong keep its play state in step, and onDestroy unregisters it.
     */
    private RemoteControl remoteControl;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * Lollipop and later only; replaced on every track load by updateMediaControls and released by
     * cleanup(true). While it is null on those devices, updateForegroundNotification builds
     * nothing.
     */
    private MediaSessionCompat mediaSession;
    // 1 preparing, 2 playing, 3 paused, 4 stopped, 5 ended
    private int playbackState = 4;
    private FocusHelper focusHelper = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Starts without focus; requestFocus sets FOCUSED only when FocusHelper grants it, and
     * updatePlayState reads this level to choose full volume, ducked volume or pause.
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
    /**
     * Last notification built by updateForegroundNotification; refreshNotification re-posts it,
     * and cleanup checks it before cancelling id 100.
     */
    private Notification currentNotification = null;

    /**
     * Both handlers are created with the service, so on the main thread, and run their posts
     * there: this one carries the one-second position ticker, sleepHandler the sleep timer.
     */
    private Handler progressHandler = new Handler();
    private Handler sleepHandler = new Handler();
    /**
     * True from startPlayback until the main-thread half of loadSong runs; while set, further
     * startPlayback calls do nothing, and stop clears it so a pending load gives up.
     */
    private boolean isLoading;

    private enum AudioFocus {
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED
    }

    /**
     * Track being played or loaded, set from PlaybackManager by play, next and previous, and read
     * by the notification, media controls and history code.
     */
    private AudioTrack currentSong;
    /**
     * Artwork of the current track, decoded for a 100 by 100 target; recycled and nulled before
     * each new load and on cleanup, so readers check it for null.
     */
    private Bitmap albumArt;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // FocusHelper gets the application context and this service as listener.
        focusHelper = new FocusHelper(getApplicationContext(), this);

        mediaButtonComponent = new ComponentName(MusicService.this, MusicIntentReceiver.class);
        // Arms the sleep timer from the stored preference as soon as the service exists.
        updateSleepTimer();
    }

    /**
     * update sleep mode
     */
    private void updateSleepTimer() {
        // Stored sleep time in minutes; zero or less leaves no timer at all.
        int minutes = PreferenceStore.getSleepTime(MusicService.this);

        // Any timer already pending is dropped first, so a new setting replaces the old one
        // instead of adding a second.
        sleepHandler.removeCallbacksAndMessages(null);
        if (minutes > 0) {
            // The delay is minutes * 60000 ms, so a setting of 30 fires after 1,800,000 ms.
            // cleanup removes every sleepHandler callback, so any stop disarms the timer until
            // ACTION_UPDATE_SLEEP_MODE or a new service instance arms it again.
            sleepHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        stop(true);
                        // Unless the app's screens are up (the "online" flag), the sleep timer also
                        // empties the play queue and the library.
                        if (!PreferenceStore.isOnline(MusicService.this)) {
                            PlaybackManager.getInstance().clearPlaylist();
                            MusicLibrary.getInstance().clearLists();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, minutes * 60000);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients reach the service only through start intents and hear
        // back through its broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action string is the package name plus a suffix such as .action.TOGGLE_PLAYBACK.
        String pkg = getPackageName();
        String action = intent.getAction();

        if (!StringUtils.isEmpty(action)) {
            if (action.equals(pkg + ".action.TOGGLE_PLAYBACK")) {
                togglePlayback();
            } else if (action.equals(pkg + ".action.PLAY")) {
                // The explicit PLAY action passes forcePlay true, so the current track is reloaded
                // from the start even when it is only paused.
                play(true);
            } else if (action.equals(pkg + ".action.PAUSE")) {
                pause();
            } else if (action.equals(pkg + ".action.ACTION_UPDATE_SLEEP_MODE")) {
                updateSleepTimer();
            } else if (action.equals(pkg + ".action.NEXT")) {
                // User skips pass false; only the player's completion listener passes true.
                next(false);
            } else if (action.equals(pkg + ".action.STOP")) {
                stop(true);
            } else if (action.equals(pkg + ".action.PREVIOUS")) {
                previous();
            } else if (action.equals(pkg + ".action.ACTION_SEEK")) {
                // A missing extra reads as -1, and seekTo ignores it as it ignores any position
                // not above zero.
                seekTo(intent.getIntExtra("value", -1));
            } else if (action.equals(pkg + ".action.SHUFFLE")) {
                // Shuffle and repeat only change stored preferences here; widgets and broadcast
                // listeners are then told to refresh.
                PreferenceStore.setShuffle(MusicService.this, intent.getBooleanExtra("value", false));
                updateWidgets(false);
                sendAction(".action.UPDATE_STATUS");
            } else if (action.equals(pkg + ".action.REPEAT")) {
                PreferenceStore.setRepeatMode(MusicService.this, intent.getIntExtra("value", 0));
                updateWidgets(false);
                sendAction(".action.UPDATE_STATUS");
            } else if (action.equalsIgnoreCase(pkg + ".action.UPDATE_STATUS")) {
                refreshNotification();
            } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                // Media keys, from the support MediaButtonReceiver or from MusicIntentReceiver.
                handleMediaButton((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
            }
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated until another
        // start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Headset hook and play/pause toggle, play, pause, next, previous and stop keys; acts on the
     * key press only.
     */
    private void handleMediaButton(KeyEvent event) {
        // A key press also produces an ACTION_UP event; reacting only to ACTION_DOWN keeps one
        // press from acting twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // The play key starts only from paused (3) or stopped (4); while preparing or
                // playing it is ignored, unlike the toggle key.
                if (playbackState == 3 || playbackState == 4) {
                    play(false);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                next(false);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                previous();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stop(true);
                break;
        }
    }

    /*
    * if previous song was available will play it, otherwise stop
    * */
    private void previous() {
        try {
            // PlaybackManager picks the previous track; a null result ends playback and tears
            // everything down.
            currentSong = PlaybackManager.getInstance().getPreviousSong(this);
            if (currentSong != null) {
                startPlayback();
            } else {
                playbackState = 5;
                stop(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * toggle play/ pause
    * */
    private void togglePlayback() {
        try {
            // Paused (3) and stopped (4) resume or start; every other state, preparing included,
            // goes to pause, which only acts in state 2.
            if ((playbackState == 3) || (playbackState == 4)) {
                play(false);
            } else {
                pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void play(boolean forcePlay) {
        // A null song list means the library has not been loaded yet. Playback is retried from the
        // callback once loading finishes on the main thread, if the load filled the queue; with no
        // song on the device the service stops instead of loading again.
        if (PlaybackManager.getInstance().getSongs() == null) {
            loadLibrary(new Callback() {
                @Override
                public void onComplete() {
                    if (PlaybackManager.getInstance().getSongs() != null) {
                        play(false);
                    } else {
                        playbackState = 5;
                        stop(true);
                    }
                }
            });
        } else {
            // The queue exists, but a null current track means nothing is selected, so playback
            // ends.
            currentSong = PlaybackManager.getInstance().getCurrentSong();
            if (currentSong == null) {
                playbackState = 5;
                stop(true);
            } else {
                // From stopped or playing, or when forced, the current track loads again from
                // scratch; from paused the existing player resumes and keeps its position.
                // Example: state 3 with forcePlay false takes the resume branch.
                if (playbackState == 4 || playbackState == 2 || forcePlay) {
                    startPlayback();
                    // Listeners get the same NEXT sub-action the completion listener sends when a
                    // new track starts.
                    sendAction(".action.NEXT");
                } else if (playbackState == 3) {
                    // State 2 is set before updatePlayState because that method only acts in
                    // states 2 and 3; without focus the player stays paused, and
                    // onAudioFocusGained later starts it since the state already reads 2.
                    playbackState = 2;
                    updatePlayState();
                    updateForegroundNotification();
                }
                // The legacy remote control exists only before Lollipop; later devices use the
                // media session.
                if (remoteControl != null && !FileUtils.isAtLeastLollipop()) {
                    // playing
                    remoteControl.setPlaybackState(RemoteControl.PLAYSTATE_PLAYING);
                }
            }
        }
    }

    /**
     * Update MediaSession or Remote control
     */
    private void updateMediaControls() {
        //update for Android Lollipop and above device
        if (FileUtils.isAtLeastLollipop()) {
            //release old media session
            try {
                // Each loaded track gets a fresh session, and the old one is released before the
                // new one is created.
                if (mediaSession != null) {
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //create new media session for Lollipop
            try {
                // The support MediaButtonReceiver is the session's button receiver; the keys it
                // forwards come back as ACTION_MEDIA_BUTTON intents handled in onStartCommand.
                ComponentName eventReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(eventReceiver);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

                mediaSession = new MediaSessionCompat(this, TAG, eventReceiver, mediaPendingIntent);
                // These flags ask the system to route media buttons and transport controls to this
                // session.
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                // Keys sent to the active session take the same way as those the receiver forwards.
                mediaSession.setCallback(new MediaSessionCompat.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                        handleMediaButton((KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                        // Returning true marks the button intent as consumed, so the compat
                        // callback's default key handling does not run as well.
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //update remote control for older devices
            if (currentSong != null) {
                try {
                    String artist = currentSong.getArtist();
                    // An empty artist or the literal <unknown> is shown as the localized unknown
                    // title.
                    if (StringUtils.isEmpty(artist) || artist.equalsIgnoreCase("<unknown>")) {
                        artist = getString(R.string.title_unknown);
                    }

                    // The media key receiver is registered on every pre-Lollipop track load; the
                    // remote control is built and registered only once.
                    MediaButtonHelper.register(audioManager, mediaButtonComponent);
                    if (remoteControl == null) {
                        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        mediaButtonIntent.setComponent(mediaButtonComponent);

                        remoteControl = new RemoteControl(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
                        RemoteControlHelper.register(audioManager, remoteControl);
                    }
                    // playing
                    remoteControl.setPlaybackState(RemoteControl.PLAYSTATE_PLAYING);
                    // previous, play, pause, stop and next keys
                    remoteControl.setTransportControlFlags(181);

                    // Title, artist (also stored as author) and duration go into one edit that
                    // apply() commits at the end.
                    RemoteControl.MetadataEditor mediaEditor = remoteControl.editMetadata(true);
                    mediaEditor
                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle())
                            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, currentSong.getDuration());

                    // Artwork is attached only while it is present and not yet recycled.
                    if (albumArt != null && !albumArt.isRecycled()) {
                        // artwork key
                        mediaEditor.putBitmap(RemoteControl.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
                    }
                    mediaEditor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Start new play back
     */
    private synchronized void startPlayback() {
        // Focus is requested before the loading guard, so even a call that is ignored asks for
        // focus.
        requestFocus();
        // Guard against overlapping loads: a call during a load returns at once, and the running
        // load later notices currentSong changed and calls this again. Example: three quick skips
        // start one load; when it returns, its track differs from currentSong, so the third track
        // is loaded.
        if (!isLoading) {
            // State stays 4 throughout loading; prepareSource moves it to 1.
            playbackState = 4;
            isLoading = true;

            if (currentSong == null) {
                playbackState = 5;
                stop(true);
            } else {
                loadSong();
            }
        }
    }

    /**
     * load Artwork and play current song
     */
    private synchronized void loadSong() {
        if (currentSong != null) {
            try {
                if (remoteControl != null && !FileUtils.isAtLeastLollipop()) {
                    // stopped while loading
                    remoteControl.setPlaybackState(RemoteControl.PLAYSTATE_STOPPED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The previous track's artwork is freed before the new one is decoded on the pool
            // thread.
            recycleArtwork();
            // Screens are told a load has begun; DIMISS_LOADING ends it from onPrepared, onError
            // or a missing source.
            sendAction(".action.LOADING");
            // Marked as loading. Cleared in onPrepared, in onError, or when no source
            // is found.
            PlaybackManager.getInstance().setLoading(true);

            //load Artwork and source in new thread, of this song: a skip or a stop on the main
            //thread may change currentSong meanwhile
            final AudioTrack song = currentSong;
            // Artwork and the playable path are resolved on the pool thread; the result goes back
            // to the main thread, where the service's state is changed.
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                public String uriStream;

                @Override
                public void run() {
                    //Load Artwork
                    if (!StringUtils.isEmpty(song.getCachedName())) {
                        // A cached name, from the network or a local file, is tried first;
                        // otherwise the picture embedded in the audio file, or the default cover,
                        // is used.
                        loadArtworkFromPath(song);
                    } else {
                        loadEmbeddedArtwork(song);
                    }

                    //load source
                    uriStream = song.getFilePath(MusicService.this);
                    Logger.debug(TAG, "=========>uriStream=" + uriStream);
                    //back to main thread
                    ThreadPool.getInstance().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            // A stop while loading cleared isLoading, so nothing plays; after a
                            // skip while loading, the song now current loads instead.
                            if (!isLoading) return;
                            isLoading = false;
                            if (song != currentSong) {
                                startPlayback();
                                return;
                            }
                            if (!StringUtils.isEmpty(uriStream)) {
                                // Media controls are rebuilt before preparing so that the
                                // notification built in onPrepared finds the new session on
                                // Lollipop and later.
                                updateMediaControls();
                                prepareSource(uriStream);

                                // History is written on the pool thread; addToHistory reads
                                // currentSong at the time it runs.
                                ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        addToHistory();
                                    }
                                });
                            } else {
                                // An empty path ends playback as if the queue ran out, after
                                // clearing the loading indicator and flag.
                                sendAction(".action.DIMISS_LOADING");
                                playbackState = 5;
                                PlaybackManager.getInstance().setLoading(false);
                                stop(true);
                            }
                        }
                    });
                }
            });
        }
    }


    /*
   * prepare new audio source
   * */
    private boolean prepareSource(String uriStream) {
        try {
            // The old player and its effects go first, so each track gets its own player and audio
            // session.
            releasePlayer();
            createMediaPlayer();

            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(uriStream);
                // State 1 lasts until onPrepared sets 2 or onError ends playback.
                playbackState = 1;
                // prepareAsync returns at once; the rest happens in the listeners set by
                // createMediaPlayer.
                mediaPlayer.prepareAsync();
                return true;
            }
        } catch (Exception e) {
            Logger.debug("MusicService", "IOException playing next song: " + e.getMessage());
            e.printStackTrace();
            // stop(false) keeps the foreground notification, the session and the queue, releasing
            // only the player, artwork and handler callbacks.
            stop(false);
        }
        // False when no player could be created or setDataSource threw.
        return false;
    }

    /**
     * Load Artwork from path
     */
    private void loadArtworkFromPath(AudioTrack song) {
        String cacheName = song.getCachedName();
        try {
            //load artwork from online cover
            if (cacheName.startsWith("http")) {
                // Names starting with http are fetched over the network and decoded for a 100 by
                // 100 target, then the stream is closed; a null stream leaves albumArt unset.
                try {
                    InputStream stream = NetworkHelper.openStream(cacheName);
                    if (stream != null) {
                        albumArt = BitmapUtils.decodeStream(stream, 100, 100);
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //load artwork from local cover
                cacheName = cacheName.replace("file://", "");
                // The file URI prefix is removed above, leaving a plain path for File and
                // BitmapFactory.
                File cover = new File(cacheName);
                // A missing file leaves albumArt null; the widgets then fall back to the default
                // drawable.
                if (cover.exists() && cover.isFile()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image size without allocating pixels; the
                    // sample size computed from it lets the second pass decode a subsampled
                    // bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cacheName, options);

                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 100, 100);
                    options.inJustDecodeBounds = false;
                    albumArt = BitmapFactory.decodeFile(cacheName, options);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load Artwork from embedded meta data
     */
    private void loadEmbeddedArtwork(AudioTrack song) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            ByteArrayInputStream bis = null;
            // The track is read through its content URI.
            mmr.setDataSource(this, song.getContentUri());

            // Both branches release the retriever right after reading the picture and before
            // decoding it.
            byte[] data = mmr.getEmbeddedPicture();
            if (data != null && data.length > 0) {
                bis = new ByteArrayInputStream(data);
                mmr.release();
            } else {
                mmr.release();
            }

            if (bis != null) {
                albumArt = BitmapUtils.decodeStream(bis, 100, 100);
            } else {
                // No embedded picture gives the bundled default cover.
                albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rec_music_default);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure marks the track and falls back to the default cover. The retriever is
            // released here as well, e.g. when the track cannot be read.
            song.setLoadingFailed(true);
            try {
                albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rec_music_default);
                mmr.release();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /*
    * pause method
    * */
    private void pause() {
        if ((currentSong != null) && (mediaPlayer != null)) {
            try {
                // Only a playing track pauses; with a track and player in any other state, nothing
                // changes except the remote control state below.
                if (playbackState == 2) {
                    playbackState = 3;
                    mediaPlayer.pause();
                    updateForegroundNotification();
                    sendAction(".action.PAUSE");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If pausing throws, playback moves on to the next track.
                next(false);
            }
            if (remoteControl != null && !FileUtils.isAtLeastLollipop()) {
                // paused
                remoteControl.setPlaybackState(RemoteControl.PLAYSTATE_PAUSED);
            }
        } else {
            // Without a track or a player there is nothing to pause, so the service tears down as
            // at the end of the queue.
            playbackState = 5;
            stop(true);
        }
    }

    /**
     * next song
     */
    private void next(boolean completed) {
        try {
            // completed is passed on to PlaybackManager; the track it returns becomes current and
            // is loaded.
            currentSong = PlaybackManager.getInstance().getNextSong(this, completed);
            if (currentSong != null) {
                startPlayback();
            } else {
                playbackState = 5;
                stop(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop song and clean up
     */
    private void stop(boolean stopPlayback) {
        // Clearing isLoading first makes any load in flight drop its result when it returns to the
        // main thread.
        isLoading = false;
        try {
            // With true this also leaves the foreground, clears the queue, releases the session
            // and cancels the notification.
            cleanup(stopPlayback);
            if (remoteControl != null && !FileUtils.isAtLeastLollipop()) {
                // stopped
                remoteControl.setPlaybackState(RemoteControl.PLAYSTATE_STOPPED);
            }
            sendAction(".action.STOP");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Widgets are refreshed even if teardown threw; with no player they show the not-playing
        // state.
        updateWidgets(false);
    }

    /**
     * load all song
     */
    private void loadLibrary(final Callback callback) {
        final Context context = getApplicationContext();
        final MusicLibrary library = MusicLibrary.getInstance();

        //show loading widget
        updateWidgets(true);
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            private ArrayList<AudioTrack> tracks;

            @Override
            public void run() {
                // The library and the playlists are both loaded on the pool thread before the
                // queue is filled.
                library.loadLibrary(context);
                library.loadPlaylists(context);

                tracks = library.getAllTracks();
                // With no tracks the queue is not set, so when called from play it stays null and
                // the callback stops the service.
                if (tracks != null && tracks.size() > 0) {
                    // The queue gets a shallow copy of the list, so changing the queue's order
                    // leaves the library's list as it was; the id saved by addToHistory then
                    // selects the track to resume.
                    PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) tracks.clone());
                    PlaybackManager.getInstance().selectSongById(PreferenceStore.getTrackId(context));
                }

                // Widgets, library listeners and the callback run back on the main thread, where
                // the rest of the service state is changed.
                ThreadPool.getInstance().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        updateWidgets(true);
                        library.notifyLoaded(getApplicationContext());

                        //callback when data loaded successful
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Full teardown first, then the remote control is unregistered and focus is given back.
        cleanup(true);
        if (remoteControl != null) {
            RemoteControlHelper.unregister(audioManager, remoteControl);
        }
        try {
            abandonFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentNotification = null;
    }

    /**
     * Clean up all information and reset app data
     *
     * @param stopPlayback true if need stop playback and dimiss notification and release media session
     */
    private void cleanup(boolean stopPlayback) {
        progressHandler.removeCallbacksAndMessages(null);
        recycleArtwork();

        // Every cleanup, with either flag, cancels the sleep timer along with the progress ticks.
        sleepHandler.removeCallbacksAndMessages(null);
        releasePlayer();

        if (stopPlayback) {
            try {
                // stopForeground(true) also removes the foreground notification.
                stopForeground(true);
                PlaybackManager.getInstance().clearPlaylist();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (stopPlayback) {
            try {
                if (mediaSession != null) {
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (currentNotification != null) {
                    // Id 100 is the same one used by startForeground and refreshNotification.
                    notificationManager.cancel(100);
                    currentNotification = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Release artwork from memory
     */
    private void recycleArtwork() {
        try{
            if (albumArt != null) {
                // Nulled after recycling so later null checks treat the artwork as absent.
                albumArt.recycle();
                albumArt = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
     * Stops playing music and go into Idle State
     * */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                // reset before release returns the player to idle; the manager's player reference
                // is cleared and releaseEffects called, as the effects were made on this player's
                // session.
                mediaPlayer.reset();
                mediaPlayer.release();
                PlaybackManager.getInstance().setMediaPlayer(null);
                PlaybackManager.getInstance().releaseEffects();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // State becomes 4 whether or not a player existed, so callers that set 5 just before stop
        // also end at 4.
        playbackState = 4;
    }

    /*
    * Initialing and Create new Media Player
    * */
    private void createMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running while the player plays with the screen
            // off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    sendAction(".action.DIMISS_LOADING");
                    PlaybackManager.getInstance().setLoading(false);
                    playbackState = 2;
                    // Effects are attached to the new session before updatePlayState starts output
                    // and the notification is built.
                    setupEqualizer();
                    updatePlayState();
                    updateForegroundNotification();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // End of a track: next(true) is the only call that passes true, and NEXT is
                    // broadcast afterwards.
                    playbackState = 4;
                    next(true);
                    sendAction(".action.NEXT");
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    try {
                        PlaybackManager.getInstance().setLoading(false);
                        Logger.error(TAG, "Error: what=" + what + ", extra=" + extra);
                        sendAction(".action.DIMISS_LOADING");

                        playbackState = 5;
                        stop(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returning true tells MediaPlayer the error is handled, so the completion
                    // listener is not also called.
                    return true;
                }
            });
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            //init media player pass by reference to manager for updating from other activity
            PlaybackManager.getInstance().setMediaPlayer(mediaPlayer);
        } catch (Exception e) {
            e.printStackTrace();
            // If the player cannot be built playback ends, and mediaPlayer may be left null, which
            // prepareSource checks.
            playbackState = 5;
            stop(true);
        }
    }

    /**
     * Setup Equalizer
     */
    private void setupEqualizer() {
        boolean enable = PreferenceStore.isEqualizerOn(MusicService.this);
        try {
            // Priority 0 on the new player's audio session; the one enable preference drives every
            // effect.
            Equalizer equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            equalizer.setEnabled(enable);

            applyEqualizerPreset(equalizer);
            // The manager keeps the effect so other code can reach it; releasePlayer later calls
            // releaseEffects.
            PlaybackManager.getInstance().setEqualizer(equalizer);

            setupBassBoostVirtualizer();
            setupReverb();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setup reverb preference
     */
    private void setupReverb() {
        try{
            boolean enable = PreferenceStore.isEqualizerOn(MusicService.this);

            PresetReverb reverb = new PresetReverb(0, mediaPlayer.getAudioSessionId());
            reverb.setEnabled(enable);
            // The reverb preset number is taken straight from preferences.
            reverb.setPreset(PreferenceStore.getReverb(MusicService.this));

            PlaybackManager.getInstance().setReverb(reverb);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Setup bass boost and virtualizer
     */
    private void setupBassBoostVirtualizer() {
        try {
            boolean enable = PreferenceStore.isEqualizerOn(MusicService.this);

            BassBoost bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            Virtualizer virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());

            // Both effects are kept only when both support strength; otherwise both are released
            // and neither reaches the manager.
            if (bassBoost.getStrengthSupported() && virtualizer.getStrengthSupported()) {
                short bassLevel = PreferenceStore.getBassBoost(MusicService.this);
                short virtualizerLevel = PreferenceStore.getVirtualizer(MusicService.this);

                bassBoost.setEnabled(enable);
                virtualizer.setEnabled(enable);

                // Stored levels are scaled by 10: a level of 50 gives strength 500, inside the 0
                // to 1000 range these effects accept.
                bassBoost.setStrength((short) (bassLevel * 10));
                virtualizer.setStrength((short) (virtualizerLevel * 10));

                PlaybackManager.getInstance().setBassBoost(bassBoost);
                PlaybackManager.getInstance().setVirtualizer(virtualizer);
            } else {
                try {
                    bassBoost.release();
                    virtualizer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * support 2 mode of equalizer setting
     */
    private void applyEqualizerPreset(Equalizer equalizer) {
        if (equalizer != null) {
            boolean preset = false;
            String key = PreferenceStore.getEqualizerPreset(MusicService.this);

            // Only a numeric key is parsed; an empty or non-numeric key goes to the custom bands.
            if (!StringUtils.isEmpty(key) && StringUtils.isNumeric(key)) {
                short eqPreset = Short.parseShort(key);

                int totalPresets = equalizer.getNumberOfPresets();
                if (totalPresets > 0) {
                    // Keys "0" to count-1 select a preset; any other key (the count itself marks
                    // the custom setting) falls through to the custom bands.
                    if (eqPreset < totalPresets && eqPreset >= 0) {
                        try {
                            preset = true;
                            equalizer.usePreset(eqPreset);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (!preset) {
                applyCustomEqualizerBands(equalizer);
            }
        }
    }

    /**
     * Apply custom equalizer setting to equalizer
     * depend on user setting
     */
    private void applyCustomEqualizerBands(Equalizer equalizer) {
        if (equalizer != null) {
            String bands = PreferenceStore.getEqualizerParam(MusicService.this);
            if (!StringUtils.isEmpty(bands)) {
                // Band levels are stored colon separated in band order; "300:-150:0" gives band 0
                // the level 300, band 1 the level -150 and band 2 the level 0.
                String parts[] = bands.split(":");
                if (parts != null && parts.length > 0) {
                    int index = 0;
                    for (String part : parts) {
                        equalizer.setBandLevel((short) (index++), Short.parseShort(part));
                    }
                    // The preset key is then set to the preset count, which applyEqualizerPreset
                    // reads as the custom setting next time; with 10 presets the key becomes "10".
                    PreferenceStore.setEqualizerPreset(MusicService.this, String.valueOf(equalizer.getNumberOfPresets()));
                }
            }
        }
    }

    @Override
    public void onAudioFocusGained() {
        try {
            // Only a track in state 2 restarts or returns to full volume; a user pause (state 3)
            // stays paused.
            audioFocus = AudioFocus.FOCUSED;
            if (playbackState == 2) {
                updatePlayState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFocusLost(boolean canDuck) {
        try {
            // Losing focus while audible pauses or ducks through updatePlayState; playbackState
            // keeps its value, so regaining focus can resume.
            audioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                updatePlayState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestFocus() {
        try {
            // Asked only when focus is not yet held; a refused request leaves the level unchanged,
            // and updatePlayState then keeps output paused if that level is NO_FOCUS_NO_DUCK.
            if (audioFocus != null && audioFocus != AudioFocus.FOCUSED && focusHelper != null && focusHelper.request()) {
                audioFocus = AudioFocus.FOCUSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void abandonFocus() {
        try {
            // Focus is given back only if held; success resets the level to NO_FOCUS_NO_DUCK.
            if (audioFocus != null && audioFocus == AudioFocus.FOCUSED && focusHelper != null && focusHelper.abandon()) {
                audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePlayState() {
        try {
            if (mediaPlayer == null) return;
            // Acts only in playing or paused state; preparing, stopped or ended leave the player
            // untouched.
            if (playbackState == 2 || playbackState == 3) {
                // Without focus and without ducking the player pauses, but playbackState is not
                // changed, so onAudioFocusGained can resume it.
                if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        progressHandler.removeCallbacksAndMessages(null);
                        sendAction(".action.PAUSE");
                    }
                } else {
                    if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                        // Ducked output plays at a tenth of full volume on both channels.
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    } else {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    // start() and a new ticker run only if the player is not already playing, so
                    // calls that only change volume do not stack tickers.
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        scheduleProgressUpdate();
                        sendAction(".action.PLAY");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleProgressUpdate() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick broadcasts the position and reposts itself while before the end.
                // Example: duration 180000 ms and position 179400 post another tick; at 180000 the
                // chain ends. cleanup and a focus pause remove pending ticks.
                if (mediaPlayer != null && currentSong != null) {
                    try {
                        int pos = mediaPlayer.getCurrentPosition();
                        broadcastAction(".action.UPDATE_POS", pos);
                        if (pos < currentSong.getDuration()) {
                            scheduleProgressUpdate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);
    }

    /**
     * send broadcast messenge
     */
    public void broadcastAction(String action, int value) {
        try {
            // Every event uses this one broadcast action, with the event itself in the action
            // extra as package name plus suffix. Example: (".action.UPDATE_POS", 42000) also
            // carries value 42000; with -1 the value extra is left out.
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            if (value != -1) {
                intent.putExtra("value", value);
            }
            intent.putExtra("action", getPackageName() + action);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAction(String action) {
        // -1 marks events that carry no value extra.
        broadcastAction(action, -1);
    }

    /**
     * Add current Track to played list
     */
    private void addToHistory() {
        try {
            // Adds the track to library list 3, broadcasting ACTION_HISTORY once that completes,
            // then saves its id, which loadLibrary selects the next time the queue is filled.
            if (currentSong != null) {
                //add to history list
                MusicLibrary.getInstance().addTrackToList(MusicService.this, currentSong, 3, new Callback() {
                    @Override
                    public void onComplete() {
                        sendAction(".action.ACTION_HISTORY");
                    }
                });

                //save last song playing recently
                PreferenceStore.setTrackId(MusicService.this, currentSong.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * refresh current notification to update icon, album art and song name
     */
    private void refreshNotification() {
        try {
            if (currentNotification != null) {
                // Re-posts the notification as last built; changes made since then are not shown
                // until it is rebuilt.
                notificationManager.notify(100, currentNotification);
            }
            updateWidgets(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Create or update playing notification
    * */
    private void updateForegroundNotification() {
        if (currentSong != null) {
            // On Lollipop and later a session must exist, made by updateMediaControls during the
            // load; older devices need none.
            if (mediaSession != null || !FileUtils.isAtLeastLollipop()) {
                try {
                    // The session is made active on first use so the system routes media keys to
                    // it.
                    if (FileUtils.isAtLeastLollipop() && mediaSession != null && !mediaSession.isActive()) {
                        mediaSession.setActive(true);
                    }
                    String packageName = getPackageName();

                    //intent to open activity when click on notification
                    Intent openPlayerIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
                    openPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_CANCEL_CURRENT replaces any earlier pending activity intent with
                    // request code 100.
                    PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 100, openPlayerIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    //build notification layout
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(MusicService.this);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setSmallIcon(R.drawable.ic_small_notification_24dp);
                    builder.setColor(getResources().getColor(R.color.widget_color));
                    builder.setShowWhen(false);

                    String artist = currentSong.getArtist();
                    if (StringUtils.isEmpty(artist) || artist.equalsIgnoreCase("<unknown>")) {
                        artist = getString(R.string.title_unknown);
                    }

                    //check if meet requirement and then update MediaSessionCompat metadata
                    if (FileUtils.isAtLeastLollipop()) {
                        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt)
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.getTitle())
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                                .build();
                        mediaSession.setMetadata(metadata);
                    }
                    //play next track
                    Intent nextIntent = new Intent(this, MusicIntentReceiver.class);
                    nextIntent.setAction(packageName + ".action.NEXT");
                    // The three broadcasts share request code 100 but differ in action, so they
                    // stay separate PendingIntents.
                    PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 100, nextIntent, 0);

                    //close player
                    Intent closeIntent = new Intent(this, MusicIntentReceiver.class);
                    closeIntent.setAction(packageName + ".action.STOP");
                    PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 100, closeIntent, 0);

                    //toggle play/pause
                    Intent playIntent = new Intent(this, MusicIntentReceiver.class);
                    playIntent.setAction(packageName + ".action.TOGGLE_PLAYBACK");
                    // The toggle button's icon follows PlaybackManager.isPlaying at build time, so
                    // the notification is rebuilt on each play and pause.
                    PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 100, playIntent, 0);

                    //add action button play/pause, next, close into notification layout
                    builder.addAction(PlaybackManager.getInstance().isPlaying()
                            ? R.drawable.ic_pause_white_36dp
                            : R.drawable.ic_play_arrow_white_36dp, "Pause", playPendingIntent);

                    builder.addAction(R.drawable.ic_skip_next_white_36dp, "Next", nextPendingIntent);
                    builder.addAction(R.drawable.ic_close_white_36dp, "Close", closePendingIntent);

                    NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();
                    if (FileUtils.isAtLeastLollipop() && mediaSession != null) {
                        style.setMediaSession(mediaSession.getSessionToken());
                    }
                    // All three actions, toggle, next and close, show in the compact view.
                    style.setShowActionsInCompactView(0, 1, 2);
                    builder.setStyle(style);

                    builder.setContentTitle(getString(R.string.app_name));
                    builder.setContentText(currentSong.getTitle());
                    builder.setSubText(artist);

                    builder.setLargeIcon(albumArt);
                    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    currentNotification = builder.build();

                    currentNotification.contentIntent = pi;
                    // FLAG_NO_CLEAR keeps the user from clearing the notification while it is
                    // posted.
                    currentNotification.flags |= Notification.FLAG_NO_CLEAR;
                    // startForeground with id 100 keeps the service in the foreground;
                    // cleanup(true) leaves the foreground and cancels the same id.
                    startForeground(100, currentNotification);
                    updateWidgets(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Update desktop widget's UI
     */
    private void updateWidgets(boolean showTitle) {
        try {
            AppWidgetManager appWM = AppWidgetManager.getInstance(MusicService.this);
            ComponentName widget = new ComponentName(getApplicationContext(), MusicWidgetProvider.class);
            int[] widgetIds = appWM.getAppWidgetIds(widget);

            // Widgets get the current artwork or, if none is loaded, the default drawable; the
            // playing flag is false while no player exists.
            if (albumArt != null) {
                MusicWidgetProvider.update(MusicService.this, appWM, widgetIds, mediaPlayer != null ? mediaPlayer.isPlaying() : false, showTitle, albumArt);
            } else {
                MusicWidgetProvider.update(MusicService.this, appWM, widgetIds, mediaPlayer != null ? mediaPlayer.isPlaying() : false, showTitle, R.drawable.ic_rec_music_default);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * seek to this position
     */
    private void seekTo(int position) {
        try {
            // Seeks only while playing or paused and only to positions above 0 ms; a request while
            // preparing is dropped.
            if ((playbackState == 2 || playbackState == 3) && position > 0 && mediaPlayer != null) {
                mediaPlayer.seekTo(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
