/*
 * Exercises the playlist screens end to end. Each test starts the main screen and opens either the
 * playlist list or one playlist's songs. It acts through taps, option menus, name dialogs and
 * drags, then compares what the rows show with what the MusicLibrary singleton holds and with what
 * the library reads back from its files. Playlists come either from the screens or from
 * givenPlaylist, which adds tracks to the library by their titles. Time advances only through
 * explicit looper idles, so the helpers let frames pass after each action before rows are read.
 */
package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AudioTrack;
import unnamed.CloudPlaylist;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;

/** J18, J25 to J31: the playlists, from the screens. */
public class PlaylistJobsTest extends AppTest {

    /**
     * Assigned from startMain() at the start of every test; all the row, list and dialog helpers
     * look up views through it, so it must be set before any of them runs.
     */
    private MainActivity main;

    private ListView playlistList() {
        return (ListView) main.findViewById(R.id.list_playlist);
    }

    /** The home tile "Playlist": the list of playlists once loaded. */
    private void openPlaylists() {
        click(main, R.id.layout_all_playlist);
        waitUntil(() -> playlistList().getVisibility() == View.VISIBLE);
    }

    /** The rows of the playlist list as the user reads them: "name: n songs". */
    static List<String> shown(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_playlist);
        List<String> rows = new ArrayList<>();
        // The loop starts after the header views, so index 0 is the first playlist; rows are built
        // from the adapter with no recycled view, so rows scrolled off screen are read as well.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A new playlist named Road with no songs reads "Road: 0 song".
            rows.add(text(row, R.id.tv_song) + ": " + text(row, R.id.tv_artist));
        }
        return rows;
    }

    private View row(int position) {
        ListView list = playlistList();
        // Callers count playlists only, so the header count is added before the adapter is asked
        // for the row.
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    /** The letter that the row's icon draws. */
    private static String letter(View row) {
        Drawable icon = ((ImageView) row.findViewById(R.id.img_track)).getDrawable();
        // The icon is drawn into a 40x40 bitmap so that the shadow canvas records its first drawn
        // text; a playlist renamed Night yields "N".
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        icon.setBounds(0, 0, 40, 40);
        icon.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    private static List<String> describe(List<CloudPlaylist> playlists) {
        List<String> result = new ArrayList<>();
        for (CloudPlaylist playlist : playlists) {
            StringBuilder s = new StringBuilder(playlist.getTitle()).append(":");
            // A playlist with a null item list still yields its title and colon, e.g. "Road:".
            if (playlist.getItems() != null) {
                for (AudioTrack track : playlist.getItems()) {
                    // Titles are appended in item order, so the strings check the order too, as in
                    // "Road: Bravo Charlie Alpha".
                    s.append(" ").append(track.getTitle());
                }
            }
            result.add(s.toString());
        }
        return result;
    }

    /** The playlists as the library holds them now. */
    private static List<String> stored() {
        // Reflects the in-memory state; reloaded() gives what was saved.
        return describe(MusicLibrary.getInstance().getPlaylists());
    }

    /** The playlists as the library reads them back from its files, once the app's saves are done. */
    private List<String> reloaded() {
        return describe(reloadLibrary().getPlaylists());
    }

    private void press(MaterialDialog dialog, DialogAction action) {
        // idle() after the click lets the dialog's callback and anything it sets off run before
        // the test looks.
        dialog.getActionButton(action).performClick();
        idle();
    }

    /** Types the name into the open name dialog and saves it. */
    private void enterName(String name) {
        MaterialDialog dialog = dialog();
        // The name is set directly on the dialog's input field, so no key events are needed.
        dialog.getInputEditText().setText(name);
        press(dialog, DialogAction.POSITIVE);
    }

    private void createPlaylist(String name) {
        main.findViewById(R.id.btn_add_playlist).performClick();
        enterName(name);
        // Waits until the shown rows catch up with the library's count, because the list refreshes
        // only after the save.
        waitUntil(() -> shown(main).size() == MusicLibrary.getInstance().getPlaylists().size());
    }

    /** The options of the playlist at the position: 0 play, 1 rename, 2 delete. */
    private void playlistOption(int position, int option) {
        row(position).findViewById(R.id.img_menu).performClick();
        choose(option);
    }

    /** A playlist made with the library, holding the named songs in that order. */
    private void givenPlaylist(String name, String... titles) {
        MusicLibrary library = MusicLibrary.getInstance();
        // The id is the current count plus one, so given playlists get 1, 2 and so on in the order
        // they are made.
        CloudPlaylist playlist = new CloudPlaylist(library.getPlaylists().size() + 1, name);
        playlist.setTrackIds(new ArrayList<Long>());
        library.addPlaylist(app, playlist);
        for (String title : titles) {
            for (AudioTrack track : library.getAllTracks()) {
                // Titles match exactly; each matching track is added in the order the titles are
                // given, and a title with no match adds nothing.
                if (track.getTitle().equals(title)) {
                    library.addTrackToPlaylist(main, track, playlist, false, null);
                }
            }
        }
    }

    private static List<String> titles(List<AudioTrack> tracks) {
        List<String> titles = new ArrayList<>();
        for (AudioTrack track : tracks) {
            titles.add(track.getTitle());
        }
        return titles;
    }

    private DragListView songList() {
        return (DragListView) main.findViewById(R.id.list_detail_playlist);
    }

    /** Lets the screen draw its next frames. */
    private void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the playlist at the position: its songs. */
    private RecyclerView openPlaylist(int position) {
        row(position).findViewById(R.id.layout_root).performClick();
        frames();
        return songList().getRecyclerView();
    }

    /** The song rows of the open playlist, as shown. */
    private List<String> songs(RecyclerView songs) {
        frames();
        List<String> titles = new ArrayList<>();
        // Only the attached children are read, so the result is the rows on screen in their
        // laid-out order.
        for (int i = 0; i < songs.getChildCount(); i++) {
            titles.add(text(songs.getChildAt(i), R.id.tv_song));
        }
        return titles;
    }

    private void touch(View view, int action, float y) {
        // The event's down time is 0 and its event time is now; x = 10 lies inside the rows, and
        // each event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a song by its handle, with a long press, down onto the row at the other position. */
    private void drag(RecyclerView songs, int from, int to) {
        View row = songs.getChildAt(from);
        // The drag starts from the middle of the source row.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(songList(), MotionEvent.ACTION_DOWN, y);
        row.findViewById(R.id.layout_drag_drop).performLongClick();
        // The target is the other row's top plus half a row, which is that row's middle when rows
        // share one height.
        float target = songs.getChildAt(to).getTop() + row.getHeight() / 2f;
        // The move is split into ten steps with a frame after each; going from y = 30 to y = 150,
        // the steps fall at 42, 54, … 150.
        for (int step = 1; step <= 10; step++) {
            touch(songList(), MotionEvent.ACTION_MOVE, y + (target - y) * step / 10);
            frames();
        }
        touch(songList(), MotionEvent.ACTION_UP, target);
        // A full second lets the drop settle before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void createPlaylistRefusesAnEmptyName() {
        main = startMain();
        openPlaylists();
        main.findViewById(R.id.btn_add_playlist).performClick();
        // Two spaces count as an empty name: the toast appears and no playlist is stored.
        enterName("  ");
        assertEquals(main.getString(R.string.info_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MusicLibrary.getInstance().getPlaylists().size());
        createPlaylist("Road");
        assertEquals(Arrays.asList("Road: 0 song"), shown(main));
        // A count of one uses the singular "playlist".
        assertEquals("1 playlist", text(main, R.id.tv_number_playlist));
        assertEquals(Arrays.asList("Road:"), reloaded());
    }

    @Test
    public void renamePlaylist() {
        main = startMain();
        openPlaylists();
        createPlaylist("Road");
        // Option 1 is rename, and its dialog opens filled with the old name.
        playlistOption(0, 1);
        assertEquals("Road", dialog().getInputEditText().getText().toString());
        enterName("Night");
        waitUntil(() -> shown(main).equals(Arrays.asList("Night: 0 song")));
        // The icon's letter follows the new name.
        assertEquals("N", letter(row(0)));
        assertEquals(Arrays.asList("Night:"), reloaded());
    }

    @Test
    public void deletePlaylistAfterConfirming() {
        main = startMain();
        openPlaylists();
        createPlaylist("Road");
        createPlaylist("Night");
        playlistOption(0, 2);
        // Cancelling the confirmation keeps both playlists.
        press(dialog(), DialogAction.NEGATIVE);
        assertEquals(2, shown(main).size());
        playlistOption(0, 2);
        assertEquals(main.getString(R.string.info_delete_playlist), dialog().getContentView().getText().toString());
        press(dialog(), DialogAction.POSITIVE);
        waitUntil(() -> shown(main).equals(Arrays.asList("Night: 0 song")));
        assertEquals("1 playlist", text(main, R.id.tv_number_playlist));
        assertEquals(Arrays.asList("Night:"), reloaded());
    }

    @Test
    public void playWholePlaylist() {
        main = startMain();
        // "Empty" is given no titles, so it has no songs.
        givenPlaylist("Empty");
        givenPlaylist("Road", "Charlie", "Alpha");
        openPlaylists();
        playlistOption(0, 0);
        // Playing the empty playlist only shows a toast.
        assertEquals(main.getString(R.string.info_nosong_playlist), ShadowToast.getTextOfLatestToast());
        playlistOption(1, 0);
        // The queue takes the playlist's own order, Charlie then Alpha rather than alphabetical
        // order, and starts at its first song.
        assertEquals(Arrays.asList("Charlie", "Alpha"), titles(PlaybackManager.getInstance().getSongs()));
        assertEquals("Charlie", PlaybackManager.getInstance().getCurrentSong().getTitle());
        assertEquals("Charlie", text(main, R.id.tv_small_song));
        // The play request reaches the service as the package-prefixed PLAY action.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".action.PLAY", service.getAction());
    }

    @Test
    public void reorderPlaylistSongsKeepsTheOrderAndPlaysOne() {
        main = startMain();
        givenPlaylist("Road", "Alpha", "Bravo", "Charlie");
        openPlaylists();
        RecyclerView songs = openPlaylist(0);
        assertEquals("Road", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), songs(songs));
        // Dragging row 0 onto row 2 moves Alpha to the end of the list.
        drag(songs, 0, 2);
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), songs(songs));
        // The first back leaves the song list for the playlist list; the second leaves the
        // playlists, so the order checked after reopening comes from a freshly opened list.
        back();
        assertEquals(View.VISIBLE, playlistList().getVisibility());
        assertEquals(main.getString(R.string.title_playlist), main.getSupportActionBar().getTitle());
        back();
        openPlaylists();
        songs = openPlaylist(0);
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), songs(songs));
        // Tapping the second row plays Charlie, and the queue holds the whole playlist in its new
        // order.
        songs.getChildAt(1).findViewById(R.id.layout_root).performClick();
        idle();
        assertEquals("Charlie", PlaybackManager.getInstance().getCurrentSong().getTitle());
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), titles(PlaybackManager.getInstance().getSongs()));
        assertEquals(Arrays.asList("Road: Bravo Charlie Alpha"), reloaded());
    }

    @Test
    public void removeSongFromPlaylistThroughItsOptions() {
        main = startMain();
        givenPlaylist("Road", "Alpha", "Bravo");
        openPlaylists();
        RecyclerView songs = openPlaylist(0);
        songs.getChildAt(0).findViewById(R.id.img_menu).performClick();
        // The popup item is picked by its label.
        choosePopupItem(main.getString(R.string.base_remove_from_playlist));
        assertEquals(Arrays.asList("Bravo"), songs(songs));
        assertEquals(Arrays.asList("Road: Bravo"), reloaded());
    }

    @Test
    public void aSongAddedToTheOpenPlaylistAfterARemovalShowsAndDragsAsItself() {
        main = startMain();
        givenPlaylist("Road", "Alpha", "Bravo", "Charlie");
        openPlaylists();
        RecyclerView songs = openPlaylist(0);
        songs.getChildAt(0).findViewById(R.id.img_menu).performClick();
        choosePopupItem(main.getString(R.string.base_remove_from_playlist));
        // After the removal two rows remain, and dragging row 1 onto row 0 gives Charlie, Bravo.
        drag(songs, 1, 0);
        assertEquals(Arrays.asList("Charlie", "Bravo"), songs(songs));
        // the playing song, Alpha, goes back into Road from the now-playing page; the open list shows it last
        click(main, R.id.layout_child_listen);
        follow(MusicPlayerActivity.class).findViewById(R.id.icon_add_playlist).performClick();
        choose(1);
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), songs(songs));
        // The appended Alpha must drag like any other row: moved from position 2 to 0, it heads
        // the list.
        drag(songs, 2, 0);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), songs(songs));
        assertEquals(Arrays.asList("Road: Alpha Charlie Bravo"), reloaded());
    }

    @Test
    public void addThePlayingSongToAPlaylistFromTheNowPlayingPage() {
        main = startMain();
        givenPlaylist("Road", "Bravo");
        click(main, R.id.layout_child_listen);
        MusicPlayerActivity player = follow(MusicPlayerActivity.class);
        player.findViewById(R.id.icon_add_playlist).performClick();
        // Choice 1 is the first existing playlist, Road; choice 0, used further down, opens the
        // name dialog for a new playlist.
        choose(1);
        assertEquals("Added Alpha to Road", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.icon_add_playlist).performClick();
        choose(1);
        // Adding the same song to Road a second time is refused with a toast.
        assertEquals(player.getString(R.string.info_song_already_playlist), ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.icon_add_playlist).performClick();
        choose(0);
        enterName("Night");
        // Road keeps Bravo first with Alpha appended, and Night holds only Alpha.
        assertEquals(Arrays.asList("Road: Bravo Alpha", "Night: Alpha"), stored());
        assertEquals(Arrays.asList("Road: Bravo Alpha", "Night: Alpha"), reloaded());
    }
}
