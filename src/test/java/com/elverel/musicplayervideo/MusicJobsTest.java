/*
 * Drives the music library's screens through MainActivity and checks what the user sees, what
 * PlaybackManager queues and plays, and what MusicLibrary stores. Song lists are read back by
 * asking each adapter for fresh row views and keeping those with a song title. Favourites use a
 * RecyclerView that is measured and laid out by hand. Playback checks go through waitPlaying,
 * which runs the service between polls until the media player and the mini player agree on the
 * song. The tests share the main field, which each test sets first.
 */
package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elverel.theme.abtractclass.fragment.DBTabFragment;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AudioTrack;
import unnamed.FileUtils;
import unnamed.JsonListParser;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.PreferenceStore;

/** J5 to J13, J21 to J23, J32, J33: the music library's jobs, from the screens. */
public class MusicJobsTest extends AppTest {

    /**
     * Set at the start of each test, since the page, back and waitPlaying helpers read it.
     */
    private MainActivity main;

    /**
     * As on a device, a song takes a moment to prepare, so the commands of one tap (the mini player's
     * first play sends PLAY and TOGGLE_PLAYBACK) all reach the service before it plays.
     */
    @Before
    public void preparingTakesAMoment() {
        // The paths are built under the test folder's Music directory for the three titles.
        // MediaInfo takes the 200 s duration and a 50 ms preparation delay.
        for (String title : new String[]{"Alpha", "Bravo", "Charlie"}) {
            String path = new File(folder.getRoot(), "Music/" + title + ".mp3").getAbsolutePath();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(200000, 50));
        }
    }

    /** The view of a page of the tabbed screen shown under the tag. */
    private View page(String tag, int index) {
        DBTabFragment tabs = (DBTabFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // The page's view is null until its fragment has been created, so callers wait for it
        // where that matters.
        return tabs.fragments.get(index).getView();
    }

    /** The list of songs a screen shows, once it has loaded. */
    private ListView songList(View root) {
        ListView list = (ListView) root.findViewById(R.id.list_tracks);
        // The wait needs a titled row, so a screen that shows no songs never satisfies it.
        waitUntil(() -> list.getAdapter() != null && !titles(list).isEmpty());
        return list;
    }

    /** The home tile "All songs": its list of songs. */
    private ListView allSongs() {
        click(main, R.id.layout_all_songs);
        return songList(page("TAG_ALL_MUSIC", 0));
    }

    /** The rows of a list as the user sees them (the list's header and ad rows have no song title). */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds a new view for each position rather than reusing one. The result
            // follows the adapter's data, not what is laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.tv_song) != null) rows.add(row);
        }
        return rows;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) titles.add(text(row, R.id.tv_song));
        return titles;
    }

    private static View row(ListView list, String title) {
        for (View row : rows(list)) {
            if (text(row, R.id.tv_song).equals(title)) return row;
        }
        // Finds only the first row with that title. A missing title fails the test.
        throw new AssertionError("no row " + title);
    }

    /** The tiles of a group grid: "name: count". */
    private static List<String> tiles(GridView grid) {
        List<String> tiles = new ArrayList<>();
        // The adapter is checked on every pass, so a grid without an adapter yields an empty list.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            tiles.add(text(tile, R.id.tv_name) + ": " + text(tile, R.id.tv_number_music));
        }
        return tiles;
    }

    private void back() {
        // A key-down event is dispatched for the back key; no matching key-up is sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static boolean playing(String title) {
        MediaPlayer player = PlaybackManager.getInstance().getMediaPlayer();
        AudioTrack song = PlaybackManager.getInstance().getCurrentSong();
        // A song counts as playing only if the player exists and is running, and the current song
        // has that title.
        return player != null && player.isPlaying() && song != null && song.getTitle().equals(title);
    }

    /** The service plays the song and the mini player shows it. */
    private void waitPlaying(String title) {
        waitUntil(() -> {
            // The service gets a turn on every poll, so commands still queued reach the player
            // while waiting.
            serve();
            return playing(title) && text(main, R.id.tv_small_song).equals(title);
        });
    }

    private static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (AudioTrack song : PlaybackManager.getInstance().getSongs()) titles.add(song.getTitle());
        return titles;
    }

    @Test
    public void artistAlbumAndFolderGridsShowTheirGroups() {
        main = startMain();
        click(main, R.id.layout_all_artist);
        GridView artists = (GridView) page("TAG_ALL_MUSIC", 1).findViewById(R.id.grid_artist);
        waitUntil(() -> tiles(artists).size() > 0);
        // The tile text is the name plus a pluralised count, "1 song" against "2 songs".
        assertEquals(Arrays.asList("Ann: 2 songs", "Bob: 1 song"), tiles(artists));
        View tile = artists.getAdapter().getView(0, null, artists);
        // The name's text colour must differ from the colour of the bar behind it.
        assertNotEquals(((TextView) tile.findViewById(R.id.tv_name)).getCurrentTextColor(),
                ((ColorDrawable) tile.findViewById(R.id.layout_bottom).getBackground()).getColor());
        back();
        click(main, R.id.layout_all_album);
        GridView albums = (GridView) page("TAG_ALL_MUSIC", 2).findViewById(R.id.grid_artist);
        waitUntil(() -> tiles(albums).size() > 0);
        assertEquals(Arrays.asList("First: 2 songs", "Second: 1 song"), tiles(albums));
        back();
        drawer(main, R.string.title_folder);
        // Pages 1, 2 and 3 of the all-music screen hold the artist, album and folder grids. All
        // three use the grid_artist id.
        GridView folders = (GridView) page("TAG_ALL_MUSIC", 3).findViewById(R.id.grid_artist);
        waitUntil(() -> tiles(folders).size() > 0);
        assertEquals(Arrays.asList("Music: 3 songs"), tiles(folders));
    }

    /** Opens the group at the position of the grid; its songs show. */
    private ListView openGroup(GridView grid, int position) {
        waitUntil(() -> tiles(grid).size() > position);
        // The click goes to a freshly built tile view, so the listener the adapter attached to its
        // image fires.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.layout_img).performClick();
        idle();
        return songList(main.getSupportFragmentManager().findFragmentByTag("TAG_DETAIL_TRACK").getView());
    }

    @Test
    public void openAFolderAndSortItsSongs() {
        main = startMain();
        drawer(main, R.string.title_folder);
        ListView songs = openGroup((GridView) page("TAG_ALL_MUSIC", 3).findViewById(R.id.grid_artist), 0);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(songs));
        assertEquals("3 songs", text(songs, R.id.tv_number_song));
        songs.findViewById(R.id.fb_sortby).performClick();
        // Option 3 reverses the title order and option 2 restores it. The waits allow for the list
        // to reload.
        choose(3);
        waitUntil(() -> titles(songs).equals(Arrays.asList("Charlie", "Bravo", "Alpha")));
        songs.findViewById(R.id.fb_sortby).performClick();
        choose(2);
        waitUntil(() -> titles(songs).equals(Arrays.asList("Alpha", "Bravo", "Charlie")));
    }

    @Test
    public void shufflePlayAFolderQueuesItsSongs() {
        main = startMain();
        drawer(main, R.string.title_folder);
        ListView songs = openGroup((GridView) page("TAG_ALL_MUSIC", 3).findViewById(R.id.grid_artist), 0);
        songs.findViewById(R.id.fb_play).performClick();
        idle();
        // The queue keeps the folder's order, but the current song can be any of them. Its title
        // is therefore read from the manager rather than assumed.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), queue());
        String title = PlaybackManager.getInstance().getCurrentSong().getTitle();
        waitPlaying(title);
    }

    @Test
    public void miniPlayerPlaysPausesSkipsAndSeeks() {
        // With shuffle off, the song after Alpha is Bravo, and previous returns to Alpha.
        PreferenceStore.setShuffle(app, false);
        main = startMain();
        assertEquals("Alpha", text(main, R.id.tv_small_song));
        main.findViewById(R.id.btn_small_play).performClick();
        waitPlaying("Alpha");
        assertEquals(icon(R.string.icon_pause), text(main, R.id.btn_small_play));
        main.findViewById(R.id.btn_small_play).performClick();
        // Pausing is checked only after the service has processed the toggle.
        serve();
        assertFalse(PlaybackManager.getInstance().getMediaPlayer().isPlaying());
        assertEquals(icon(R.string.icon_play), text(main, R.id.btn_small_play));
        main.findViewById(R.id.btn_small_next).performClick();
        waitPlaying("Bravo");
        main.findViewById(R.id.btn_small_prev).performClick();
        waitPlaying("Alpha");
        // a tap in the middle of the seek bar goes to the middle of the song (200 s)
        SeekBar bar = (SeekBar) main.findViewById(R.id.small_seekBar);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        serve();
        int position = PlaybackManager.getInstance().getMediaPlayer().getCurrentPosition();
        // The middle of a 200 s song is 100000 ms. The upper bound leaves 2 s for playback to move
        // on after the seek.
        assertTrue("at " + position, position >= 100000 && position < 102000);
    }

    /** The favourites as stored on disk. */
    private List<String> storedFavourites() {
        String data = FileUtils.readFile(MusicLibrary.getInstance().getStorageDir(app, false).getAbsolutePath(),
                "list_favorite_tracks.dat");
        List<String> titles = new ArrayList<>();
        ArrayList<AudioTrack> tracks = JsonListParser.parseHistory(data);
        // Unparsable or missing data gives an empty list rather than a failure.
        for (int i = 0; tracks != null && i < tracks.size(); i++) titles.add(tracks.get(i).getTitle());
        return titles;
    }

    @Test
    public void markAndUnmarkAFavouriteInTheSongList() {
        main = startMain();
        ListView songs = allSongs();
        row(songs, "Charlie").findViewById(R.id.img_favorite).performClick();
        // The favourite count on the main screen confirms the toggle before the icon and the
        // stored file are checked.
        waitUntil(() -> text(main, R.id.tv_number_favorite).equals("1 song"));
        assertEquals(icon(R.string.icon_heart), text(row(songs, "Charlie"), R.id.img_favorite));
        assertEquals(Arrays.asList("Charlie"), storedFavourites());
        row(songs, "Charlie").findViewById(R.id.img_favorite).performClick();
        waitUntil(() -> text(main, R.id.tv_number_favorite).equals("0 songs"));
        assertEquals(icon(R.string.icon_heart_outline), text(row(songs, "Charlie"), R.id.img_favorite));
        // Unmarking removes Charlie from the stored file as well as from the count.
        assertEquals(Arrays.asList(), storedFavourites());
    }

    @Test
    public void allSongsListsTheDeviceSongsTapASongToPlayItAndRecentlyPlayedShowsThePlayedSongs() {
        PreferenceStore.setShuffle(app, false);
        main = startMain();
        // History is open when a song starts: the service's history broadcast reaches its recently played list
        drawer(main, R.string.title_history);
        waitUntil(() -> page("TAG_HISTORY", 1) != null);
        ListView recent = (ListView) page("TAG_HISTORY", 1).findViewById(R.id.list_tracks);
        main.findViewById(R.id.btn_small_play).performClick();
        waitPlaying("Alpha");
        waitUntil(() -> recent.getAdapter() != null && titles(recent).equals(Arrays.asList("Alpha")));
        back();
        // all songs lists the device's songs; a tap on one plays it, with the list as the queue
        ListView songs = allSongs();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(songs));
        row(songs, "Bravo").findViewById(R.id.layout_root).performClick();
        idle();
        waitPlaying("Bravo");
        // Tapping a row queues the whole list in its shown order and starts the tapped song.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), queue());
        // History opened again lists the played songs, the latest first
        drawer(main, R.string.title_history);
        // Both plays are listed with the latest first, and Alpha from the earlier play is kept.
        assertEquals(Arrays.asList("Bravo", "Alpha"), titles(songList(page("TAG_HISTORY", 1))));
    }

    @Test
    public void recentlyAddedListsTheDevicesSongsNewestFirst() {
        main = startMain();
        drawer(main, R.string.title_history);
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(2).performClick();
        // The list is expected newest first, the reverse of the titles' alphabetical order.
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titles(songList(page("TAG_HISTORY", 2))));
    }

    private void option(ListView songs, String title, String option) {
        row(songs, title).findViewById(R.id.img_menu).performClick();
        choosePopupItem(option);
    }

    @Test
    public void songOptionsOfferWhatTheLibraryHasAndDoIt() {
        main = startMain();
        ListView songs = allSongs();
        row(songs, "Alpha").findViewById(R.id.layout_root).performClick();
        waitPlaying("Alpha");
        row(songs, "Charlie").findViewById(R.id.img_menu).performClick();
        idle();
        // The song menu offers exactly these four entries, in this order.
        assertEquals(Arrays.asList("Play next", "Add to playlist", "Add to favorites", "Remove from library"), popupItems());
        option(songs, "Charlie", "Play next");
        // After Play next, the next button skips Bravo and plays Charlie.
        main.findViewById(R.id.btn_small_next).performClick();
        waitPlaying("Charlie");
        option(songs, "Bravo", "Remove from library");
        // Removing a song updates both the open list and the song count on the main screen.
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(songs));
        assertEquals("2 songs", text(main, R.id.tv_number_song));
    }

    @Test
    public void searchListsAllSongsThenTheMatchingOnes() {
        main = startMain();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The toolbar menu is filled after start, so the search item may not exist yet.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        idle();
        View search = main.getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_MUSIC").getView();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(songList(search)));
        main.searchEditText.setText("ann");
        // "ann" selects Alpha and Bravo even though neither title contains it, so the search
        // matches more than titles.
        waitUntil(() -> titles(songList(search)).equals(Arrays.asList("Alpha", "Bravo")));
        main.searchEditText.setText("cha");
        waitUntil(() -> titles(songList(search)).equals(Arrays.asList("Charlie")));
    }

    /** Puts the song in a stored list of the library (1 favourites, 3 recently played). */
    private void store(int list, String title) {
        MusicLibrary library = MusicLibrary.getInstance();
        for (AudioTrack track : library.getAllTracks()) {
            if (track.getTitle().equals(title)) {
                // Every track with the title is added, and each add is awaited until the library
                // reports it. The next step then sees the change.
                library.addTrackToList(main, track, list, null);
                waitUntil(() -> library.containsTrack(list, track.getId()));
            }
        }
    }

    /** The rows of the favourites list, laid out as on the screen. */
    private static List<View> rows(RecyclerView list) {
        // A RecyclerView creates child views only once laid out. An exact 1000 by 2000 size gives
        // it room for its rows, and only the children it has created are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) titles.add(text(row, R.id.tv_song));
        return titles;
    }

    private void touch(View view, int action, float y) {
        // Every touch is at x = 10 with a zero time. Only the y position chooses the row.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        idle();
    }

    @Test
    public void favouritesListKeepsItsNewOrderAndPlays() {
        main = startMain();
        store(1, "Alpha");
        store(1, "Bravo");
        store(1, "Charlie");
        // Charlie is also put in recently played so that page can mark it again after it leaves
        // the favourites.
        store(3, "Charlie");
        click(main, R.id.layout_all_favorite);
        DragListView drag = (DragListView) page("TAG_HISTORY", 0).findViewById(R.id.list_tracks);
        RecyclerView list = drag.getRecyclerView();
        // Favourites stored as Alpha, Bravo, Charlie show newest first.
        waitUntil(() -> list.getAdapter() != null && titles(list).equals(Arrays.asList("Charlie", "Bravo", "Alpha")));
        // Charlie unmarked through its options leaves the list
        rows(list).get(0).findViewById(R.id.img_menu).performClick();
        choosePopupItem(main.getString(R.string.base_remove_favorite));
        waitUntil(() -> titles(list).equals(Arrays.asList("Bravo", "Alpha")));
        // Charlie marked again on the "recently played" page: it joins the list first, as stored
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        // Re-marking from another page must put Charlie back at the head of the stored list.
        row(songList(page("TAG_HISTORY", 1)), "Charlie").findViewById(R.id.img_favorite).performClick();
        waitUntil(() -> storedFavourites().equals(Arrays.asList("Charlie", "Bravo", "Alpha")));
        tabs.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titles(list));
        // a long press on Alpha's handle, then a drag above Charlie
        View first = rows(list).get(0), last = rows(list).get(2);
        // The drag list gets the same bounds as its RecyclerView, so touch positions taken from
        // the rows fall inside it. The long press on the drag handle between the down and the move
        // starts the drag, and the up drops Alpha at the first row's position.
        drag.layout(0, 0, 1000, 2000);
        touch(drag, MotionEvent.ACTION_DOWN, last.getTop() + 5);
        last.findViewById(R.id.layout_drag_drop).performLongClick();
        touch(drag, MotionEvent.ACTION_MOVE, first.getTop() + 5);
        touch(drag, MotionEvent.ACTION_UP, first.getTop() + 5);
        // The new order must reach the stored file as well as the shown list.
        waitUntil(() -> storedFavourites().equals(Arrays.asList("Alpha", "Charlie", "Bravo")));
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), titles(list));
        rows(list).get(1).findViewById(R.id.layout_root).performClick();
        waitPlaying("Charlie");
        // Tapping a row queues the favourites in their new order.
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), queue());
        // Alpha removed from the library through its options leaves the open list
        rows(list).get(0).findViewById(R.id.img_menu).performClick();
        choosePopupItem("Remove from library");
        // Removing Alpha from the library also updates the favourites list that is already open,
        // with no reload step.
        assertEquals(Arrays.asList("Charlie", "Bravo"), titles(list));
    }
}
