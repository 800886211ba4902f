/*
 * Drives the now-playing screens through Robolectric as a user would. Each test reaches the player
 * by starting the splash screen, following it to the main screen and tapping its mini player. It
 * then taps controls, touches sliders or drags queue rows, and waits until the shared
 * PlaybackManager singleton and the on-screen text agree. Time moves only when the test idles the
 * main looper, so small helpers let frames pass after each action before anything is read. The
 * last test opens an audio file through a view intent instead and checks that screen's own
 * playback, including a scheduled media error.
 */
package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AudioTrack;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.PreferenceStore;

/** J14 to J17, J19, J20, J47: the now-playing screens (the notification opens the player: MusicServiceTest). */
public class PlayerJobsTest extends AppTest {
    @Before
    public void framesFollowTheClock() {
        // The now-playing disk turns in an endless animation; its frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    /** A returning user starts the app: the splash loads the library and opens the main screen. */
    private MainActivity main() {
        // Both flags are stored before start(...), so they are already in place when the splash
        // screen runs.
        PreferenceStore.setHelpShown(app, true);
        PreferenceStore.setFirstTime(app, true);
        // Launches with the package's launcher intent, the one the home screen would send, so the
        // manifest's launcher entry is exercised too.
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return follow(MainActivity.class);
    }

    /** Lets a frame pass: the screens lay themselves out and take the service's broadcasts. */
    private void settle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due; with frames
        // paused that is roughly six frames at 60 fps (100 / 16.7).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private PlaybackManager queue() {
        // Every call reads the singleton again, so a helper sees the queue as it is at that
        // moment, not as it was captured earlier.
        return PlaybackManager.getInstance();
    }

    private void waitPlaying(AudioTrack song) {
        // Both parts must hold: isPlaying alone may still be true for the previous song, and the
        // id check alone may match before playback has resumed.
        waitUntil(() -> queue().isPlaying() && queue().getCurrentSong().getId() == song.getId());
        // One more frame lets the screens take the broadcast for the new song before the test
        // reads their text.
        settle();
    }

    /** A tap on the mini player of the main screen: its song plays and the player opens. */
    private MusicPlayerActivity player() {
        MainActivity main = main();
        // The mini player's title is read before the tap, so the check at the end can prove the
        // tap played that very song.
        String shown = text(main, R.id.tv_small_song);
        click(main, R.id.layout_child_listen);
        serve();
        MusicPlayerActivity player = follow(MusicPlayerActivity.class);
        // Playback starts asynchronously, so the test polls for it instead of asserting at once.
        waitUntil(() -> queue().isPlaying());
        settle();
        assertEquals(shown, queue().getCurrentSong().getTitle());
        return player;
    }

    /**
     * A tap, then serve() and one settled frame; used for controls whose effect goes through the
     * service and comes back to the screen.
     */
    private void press(Activity activity, int id) {
        click(activity, id);
        serve();
        settle();
    }

    private String title(MusicPlayerActivity player) {
        // valueOf turns a not-yet-set title into "null", so the waitUntil comparisons below keep
        // polling instead of throwing.
        return String.valueOf(player.getSupportActionBar().getTitle());
    }

    /** A tap on the slider at the given fraction of its track. */
    private void touch(View slider, float fraction) {
        // x is measured inside the padding: for a 300 px slider with 20 px padding on each side,
        // fraction 0.5 gives 20 + 0.5 × 260 = 150.
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x, 50 ms apart, make a tap rather than a drag; y = 5 only
        // has to fall on the slider.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void playerControlsDriveTheServiceAndFollowItsBroadcasts() {
        // Shuffle is turned off before the player opens, so next and prev must follow the queue's
        // stored order.
        PreferenceStore.setShuffle(app, false);
        MusicPlayerActivity player = player();
        List<AudioTrack> songs = new ArrayList<>(queue().getSongs());
        // 03:20 is 200 s, so the middle of the slider later in this test corresponds to 100 s.
        assertEquals("03:20", text(player, R.id.tv_duration));
        assertEquals(icon(R.string.icon_pause), text(player, R.id.btn_play));
        // The first press pauses and the button switches to the play icon; the second press
        // resumes the same first song.
        press(player, R.id.fb_play);
        assertFalse(queue().isPlaying());
        assertEquals(icon(R.string.icon_play), text(player, R.id.btn_play));
        press(player, R.id.fb_play);
        waitPlaying(songs.get(0));
        assertEquals(icon(R.string.icon_pause), text(player, R.id.btn_play));
        // With shuffle off, next moves from songs[0] to songs[1].
        press(player, R.id.btn_next);
        waitPlaying(songs.get(1));
        // the service's broadcast reaches the screen a moment after the song plays
        waitUntil(() -> songs.get(1).getTitle().equals(title(player)));
        assertEquals(songs.get(1).getTitle(), text(player, R.id.tv_current_song));
        press(player, R.id.btn_prev);
        waitPlaying(songs.get(0));
        waitUntil(() -> songs.get(0).getTitle().equals(title(player)));
        // a tap in the middle of the slider seeks to 100 s; the time follows
        touch(player.findViewById(R.id.seekBar1), 0.5f);
        serve();
        // "01:4" accepts 01:40 through 01:49, which leaves room for the clock to run on past 100 s
        // before the label is read.
        waitUntil(() -> text(player, R.id.tv_current_time).startsWith("01:4"));
        // The media player's own position, in ms, is checked as well, so the seek must have
        // reached playback and not only the label.
        assertTrue(queue().getMediaPlayer().getCurrentPosition() >= 100000);
    }

    @Test
    public void shuffleAndRepeatChangeWhatPlaysNextAndShowTheirState() {
        // Unlike the other tests, shuffle is left at its stored value here.
        MusicPlayerActivity player = player();
        List<AudioTrack> songs = new ArrayList<>(queue().getSongs());
        ImageView shuffle = (ImageView) player.findViewById(R.id.cb_shuffle);
        ImageView repeat = (ImageView) player.findViewById(R.id.cb_repeat);
        // Built with the same colours and mode the screen uses, so assertEquals can match them
        // against the drawables' filters.
        PorterDuffColorFilter on = new PorterDuffColorFilter(player.accentColor, PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter off = new PorterDuffColorFilter(player.textBodyColor, PorterDuff.Mode.SRC_ATOP);
        // shuffle is on at first; a tap turns it off
        assertEquals(on, shuffle.getDrawable().getColorFilter());
        press(player, R.id.cb_shuffle);
        assertFalse(PreferenceStore.isShuffle(app));
        assertEquals(off, shuffle.getDrawable().getColorFilter());
        // repeat one: the song that ends plays again
        press(player, R.id.cb_repeat);
        // The drawable's resource id shows which repeat mode is set; the first tap from off
        // selects repeat one.
        assertEquals(R.drawable.ic_repeat_one_grey600_36dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getDrawable().getColorFilter());
        // The current MediaPlayer is kept so the test can notice when playback moves on to a new
        // instance after the song ends.
        MediaPlayer ended = queue().getMediaPlayer();
        // 201 s is just past the 200 s song length, so the song reaches its end during this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        // With repeat one, the wait needs a new MediaPlayer that is playing, and the next line
        // requires it to hold songs[0] again.
        waitUntil(() -> queue().getMediaPlayer() != ended && queue().isPlaying());
        assertEquals(songs.get(0).getId(), queue().getCurrentSong().getId());
        // repeat all: previous from the first song wraps to the last
        press(player, R.id.cb_repeat);
        assertEquals(R.drawable.ic_repeat_all_grey600_36dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getDrawable().getColorFilter());
        // With repeat all, prev from songs[0] wraps round to songs[2], the last entry of the
        // three-song queue.
        press(player, R.id.btn_prev);
        waitPlaying(songs.get(2));
        // off
        press(player, R.id.cb_repeat);
        // After the third tap the stored mode is 0, so the cycle runs one, all, off.
        assertEquals(0, PreferenceStore.getRepeatMode(app));
        assertEquals(off, repeat.getDrawable().getColorFilter());
    }

    @Test
    public void heartOnTheNowPlayingPageFavouritesAndUnfavouritesTheSong() {
        MusicPlayerActivity player = player();
        AudioTrack song = queue().getCurrentSong();
        assertEquals(icon(R.string.icon_heart_outline), text(player, R.id.icon_favorite));
        click(player, R.id.icon_favorite);
        waitUntil(() -> text(player, R.id.icon_favorite).equals(icon(R.string.icon_heart)));
        // Checks that the library itself holds the song after the tap, not only that the icon
        // changed.
        assertTrue(MusicLibrary.getInstance().containsTrack(1, song.getId()));
        click(player, R.id.icon_favorite);
        waitUntil(() -> text(player, R.id.icon_favorite).equals(icon(R.string.icon_heart_outline)));
        assertFalse(MusicLibrary.getInstance().containsTrack(1, song.getId()));
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // callers wait for the rows and let a frame pass first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(RecyclerView list, int position) {
        return text(row(list, position), R.id.tv_song);
    }

    @Test
    public void queuePageShowsTheOrderJumpsToATappedSongAndReordersWhatPlaysNext() {
        // Shuffle is turned off so the queue order equals the row order checked below.
        PreferenceStore.setShuffle(app, false);
        MusicPlayerActivity player = player();
        List<AudioTrack> songs = new ArrayList<>(queue().getSongs());
        ((ViewPager) player.findViewById(R.id.pager)).setCurrentItem(0, false);
        DragListView dragList = (DragListView) player.findViewById(R.id.list_song);
        RecyclerView list = dragList.getRecyclerView();
        // All three rows must be laid out before any of them is looked up by position.
        waitUntil(() -> list.getChildCount() == 3);
        settle();
        for (int i = 0; i < 3; i++) {
            assertEquals(songs.get(i).getTitle(), rowTitle(list, i));
        }
        // drag the last song above the second: it plays next
        View last = row(list, 2);
        // The drag goes from the middle of the last row to 2 px below the top of row 1, so the
        // drop lands in the upper part of the second row.
        float x = last.getWidth() / 2f, from = last.getTop() + last.getHeight() / 2f, to = row(list, 1).getTop() + 2;
        long now = SystemClock.uptimeMillis();
        // The order of events matters: the down event comes first, the long click on the handle
        // starts the drag, and the move and up carry the row to its target.
        dragList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        last.findViewById(R.id.layout_drag_drop).performLongClick();
        dragList.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        dragList.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, to, 0));
        // The reorder has to reach the playback queue, not only the list: songs[2] must become the
        // queue's second entry.
        waitUntil(() -> queue().getSongs().get(1).getId() == songs.get(2).getId());
        settle();
        assertEquals(songs.get(2).getTitle(), rowTitle(list, 1));
        press(player, R.id.btn_next);
        // Next now plays the dragged song, which proves the new order drives playback.
        waitPlaying(songs.get(2));
        // a tap on a row plays that song
        row(list, 0).findViewById(R.id.layout_root).performClick();
        serve();
        waitPlaying(songs.get(0));
        assertEquals(songs.get(0).getTitle(), title(player));
    }

    @Test
    public void quotePageShowsAQuoteInTheAppLanguageAndANewOneOnTheNextSong() {
        MusicPlayerActivity player = player();
        ((ViewPager) player.findViewById(R.id.pager)).setCurrentItem(2, false);
        List<String> english = Arrays.asList("Where words fail, music speaks.", "Music is the universal language of mankind.",
                "Without music, life would be a mistake.", "Music is the shorthand of emotion.");
        // Any of the four English quotes is accepted, because the page picks one from a set rather
        // than a fixed text.
        waitUntil(() -> english.contains(text(player, R.id.tv_info_quote)));
        assertFalse(text(player, R.id.tv_author).isEmpty());
        // the user picks French; the next song brings a French quote
        PreferenceStore.setLanguage(app, "FR");
        press(player, R.id.btn_next);
        List<String> french = Arrays.asList("Sans la musique, la vie serait une erreur.",
                "Là où s'arrêtent les mots, commence la musique.");
        waitUntil(() -> french.contains(text(player, R.id.tv_info_quote)));
    }

    @Test
    public void anAudioFileOpenedFromAnotherAppPlaysInItsOwnScreen() throws Exception {
        // The file is created empty; its length and behaviour come from the MediaInfo registered
        // for its URI below.
        File file = new File(folder.newFolder("Download"), "My Song.mp3");
        assertTrue(file.createNewFile());
        Uri uri = Uri.fromFile(file);
        // 200000 ms is 03:20, the duration the screen must show; the second argument is the
        // preparation delay of 0.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200000, 0);
        info.scheduleErrorAtOffset(150000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // the file is damaged there
        // The info is keyed by the URI string, the same data source the screen opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), info);
        // a player that fails at once when called in a state that does not allow the call
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg");
        // Checks that the manifest routes an audio/mpeg view intent to PlayLocalActivity before
        // the test starts that activity directly.
        assertEquals(PlayLocalActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        PlayLocalActivity local = start(PlayLocalActivity.class, view.setClass(app, PlayLocalActivity.class));
        // the music service is stopped first
        assertEquals(app.getPackageName() + ".action.STOP", shadowOf(app).getNextStartedService().getAction());
        assertEquals("My Song", text(local, R.id.tv_songs));
        assertEquals("03:20", text(local, R.id.tv_duration));
        // Waiting for 00:02 rather than 00:00 shows that the time actually advances while the file
        // plays.
        waitUntil(() -> text(local, R.id.tv_current_time).equals("00:02"));
        View timeRow = (View) local.findViewById(R.id.tv_duration).getParent();
        // The time row must sit in the lower half of its parent, so its top is compared with half
        // of the parent's height.
        assertTrue(timeRow.getTop() > ((View) timeRow.getParent()).getHeight() / 2);
        // pause: the time stands still; play goes on
        click(local, R.id.btn_play);
        // Three seconds pass while paused, and the label must still read 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:02", text(local, R.id.tv_current_time));
        click(local, R.id.btn_play);
        waitUntil(() -> text(local, R.id.tv_current_time).equals("00:03"));
        // a tap in the middle of the slider seeks to 100 s
        touch(local.findViewById(R.id.seekBar1), 0.5f);
        waitUntil(() -> text(local, R.id.tv_current_time).startsWith("01:4"));
        // playback fails at 150 s; play starts the file again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(app.getString(R.string.info_play_song_error), ShadowToast.getTextOfLatestToast());
        click(local, R.id.btn_play);
        // After the error, play starts the file from the beginning, so the time climbs back to
        // 00:02 instead of carrying on from 150 s.
        waitUntil(() -> text(local, R.id.tv_current_time).equals("00:02"));
        // back closes the screen
        local.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(local.isFinishing());
    }
}
