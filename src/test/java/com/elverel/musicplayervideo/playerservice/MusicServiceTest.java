package com.elverel.musicplayervideo.playerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.elverel.musicplayervideo.AppTest;
import com.elverel.musicplayervideo.MusicPlayerActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.musicplayervideo.widget.MusicWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AudioTrack;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.PreferenceStore;

/** Issue 8, J14 (the notification opens the player, which closes on an empty queue) and J48 to J50: the playback service, driven by the intents and broadcasts that screens and the device send. */
public class MusicServiceTest extends AppTest {
    private final List<String> status = new ArrayList<>();

    @Before
    public void service() {
        PreferenceStore.setShuffle(app, false);
        final String prefix = app.getPackageName();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.add(intent.getStringExtra("action").substring(prefix.length()));
            }
        }, new IntentFilter(prefix + ".action.ACTION_BROADCAST_PLAYER"));
    }

    /** Delivers pending broadcasts, then runs the start intents that reached the service. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        serve();
    }

    /** Sends a start action as the screens do (DBFragmentActivity.sendServiceAction). */
    private void send(String action, int value) {
        app.startService(new Intent(app, MusicService.class).setAction(app.getPackageName() + action).putExtra("value", value));
        deliver();
    }

    private PlaybackManager player() {
        return PlaybackManager.getInstance();
    }

    /** Waits until the service has loaded the song (its loading mark is cleared) and plays it. */
    private String playing() {
        waitUntil(() -> !player().isLoading() && player().isPlaying());
        return player().getCurrentSong().getTitle();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    private void press(Notification notification, int action) throws Exception {
        notification.actions[action].actionIntent.send();
        deliver();
    }

    @Test
    public void notificationShowsTheSongOpensThePlayerAndItsButtonsControlPlayback() throws Exception {
        // a screen queues the library, selects Bravo and asks the service to play it
        MusicLibrary.getInstance().loadLibrary(app);
        ArrayList<AudioTrack> songs = MusicLibrary.getInstance().getAllTracks();
        player().setSongs(new ArrayList<>(songs));
        player().selectSong(songs.get(1));
        send(".action.PLAY", 0);
        assertEquals("Bravo", playing());
        assertTrue(status.contains(".action.PLAY"));

        Notification shown = notification();
        assertEquals("Bravo", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ann", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_NO_CLEAR) != 0); // cannot be swiped away while playing

        send(".action.ACTION_SEEK", 60000);
        assertEquals(60000, player().getMediaPlayer().getCurrentPosition());

        press(shown, 0); // pause
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, notification().actions[0].getIcon().getResId());
        press(shown, 1); // next
        assertEquals("Charlie", playing());
        assertEquals("Charlie", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a tap opens the player on the song (its disk turns in an endless animation, whose frames run only as the clock moves)
        ShadowChoreographer.setPaused(true);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MusicPlayerActivity> screen = Robolectric.buildActivity(MusicPlayerActivity.class, open).setup();
        waitUntil(() -> screen.get().getSupportActionBar() != null); // built once the themes have loaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the pages lay themselves out
        assertFalse(screen.get().isFinishing());
        assertEquals("Charlie", String.valueOf(screen.get().getSupportActionBar().getTitle()));
        assertEquals("Charlie", text(screen.get(), R.id.tv_current_song));
        assertEquals("Bob", text(screen.get(), R.id.tv_current_singer));
        screen.pause().stop().destroy(); // left, so that its next frame holds back no broadcast
        press(shown, 2); // close: the queue is emptied, and a player opened then closes itself
        assertNull(notification());
        assertNull(player().getMediaPlayer());
        assertEquals(".action.STOP", status.get(status.size() - 1));
        assertNull(player().getSongs());
        assertTrue(start(MusicPlayerActivity.class, open).isFinishing());
    }

    @Test
    public void stopWhileTheSongLoadsKeepsPlaybackStopped() throws Exception {
        MusicLibrary.getInstance().loadLibrary(app);
        ArrayList<AudioTrack> songs = MusicLibrary.getInstance().getAllTracks();
        player().setSongs(new ArrayList<>(songs));
        player().selectSong(songs.get(0));
        // play, and close at once: the service takes both before the song has loaded
        app.startService(new Intent(app, MusicService.class).setAction(app.getPackageName() + ".action.PLAY"));
        app.startService(new Intent(app, MusicService.class).setAction(app.getPackageName() + ".action.STOP"));
        deliver();
        holdWorkers().countDown(); // the song is loaded
        deliver();
        assertNull(player().getMediaPlayer());
        assertNull(notification());
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsWork() {
        PreferenceStore.setTrackId(app, 2); // Bravo was played last
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.app_name), text(widget, R.id.widget_title));

        tap(widgets, id, R.id.widget_play); // cold start: the library loads and the last song resumes
        assertEquals("Bravo", playing());
        widget = widgets.getViewFor(id);
        assertEquals("Bravo", text(widget, R.id.widget_title));
        assertEquals(R.drawable.ic_pause_white_36dp, shadowOf(((ImageView) widget.findViewById(R.id.widget_play)).getDrawable()).getCreatedFromResId());

        widget.findViewById(R.id.widget_art).performClick(); // opens the player
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        tap(widgets, id, R.id.widget_prev);
        assertEquals("Alpha", playing());
        tap(widgets, id, R.id.widget_next);
        assertEquals("Bravo", playing());
        tap(widgets, id, R.id.widget_next);
        assertEquals("Charlie", playing());
        tap(widgets, id, R.id.widget_play);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_play)).getDrawable()).getCreatedFromResId());
        // next at the end of the queue without repeat stops
        tap(widgets, id, R.id.widget_next);
        assertNull(player().getSongs());
        assertNull(notification());
    }

    @Test
    public void playWithNoSongOnTheDeviceStops() {
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        send(".action.TOGGLE_PLAYBACK", 0); // e.g. the widget's play button
        waitUntil(() -> status.contains(".action.STOP")); // rather than loading the library again and again
        assertNull(player().getSongs());
    }

    private void tap(ShadowAppWidgetManager widgets, int id, int button) {
        widgets.getViewFor(id).findViewById(button).performClick();
        deliver();
    }

    private void key(int code) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // the media session's button receiver, as the system delivers a headset key to it
            new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(app, MediaButtonReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
        deliver();
    }

    @Test
    public void mediaKeysHeadsetFocusAndSleepTimerControlPlayback() {
        send(".action.PLAY", 0); // cold start: the library loads and the first song plays
        assertEquals("Alpha", playing());

        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Alpha", playing());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); // headset unplugged
        deliver();
        assertFalse(player().isPlaying());
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        playing();

        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call comes in
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Alpha", playing());

        // the sleep screen sets 1 minute (less than the song lasts); playback stops when it passes
        PreferenceStore.setSleepTime(app, 1);
        send(".action.ACTION_UPDATE_SLEEP_MODE", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(player().getMediaPlayer());
        assertNull(notification());
    }
}
