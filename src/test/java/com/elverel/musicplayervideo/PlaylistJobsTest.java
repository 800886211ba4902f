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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import unnamed.AudioTrack;
import unnamed.CloudPlaylist;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;

/** J18, J25 to J31: the playlists, from the screens. */
public class PlaylistJobsTest extends AppTest {

    private MainActivity main;

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void startMain() {
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitUntil(() -> text(R.id.tv_number_song).equals("3 songs"));
    }

    private ListView playlistList() {
        return (ListView) main.findViewById(R.id.list_playlist);
    }

    /** The home tile "Playlist": the list of playlists once loaded. */
    private void openPlaylists() {
        click(main, R.id.layout_all_playlist);
        waitUntil(() -> playlistList().getVisibility() == View.VISIBLE);
    }

    /** The rows of the playlist list as the user reads them: "name: n songs". */
    private List<String> shown() {
        ListView list = playlistList();
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_song)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.tv_artist)).getText());
        }
        return rows;
    }

    private View row(int position) {
        ListView list = playlistList();
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    /** The letter that the row's icon draws. */
    private static String letter(View row) {
        Drawable icon = ((ImageView) row.findViewById(R.id.img_track)).getDrawable();
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        icon.setBounds(0, 0, 40, 40);
        icon.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    private static List<String> describe(List<CloudPlaylist> playlists) {
        List<String> result = new ArrayList<>();
        for (CloudPlaylist playlist : playlists) {
            StringBuilder s = new StringBuilder(playlist.getTitle()).append(":");
            if (playlist.getItems() != null) {
                for (AudioTrack track : playlist.getItems()) {
                    s.append(" ").append(track.getTitle());
                }
            }
            result.add(s.toString());
        }
        return result;
    }

    /** The playlists as the library holds them now. */
    private static List<String> stored() {
        return describe(MusicLibrary.getInstance().getPlaylists());
    }

    /** The playlists as the library reads them back from its files, once the app's saves are done. */
    private List<String> reloaded() {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) ThreadPool.getInstance().getExecutor();
        waitUntil(() -> workers.getActiveCount() == 0 && workers.getQueue().isEmpty());
        MusicLibrary.getInstance().release();
        MusicLibrary library = MusicLibrary.getInstance();
        library.loadTrackList(app, 5);
        library.loadPlaylists(app);
        return describe(library.getPlaylists());
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /** Taps the item at the position of the dialog's list. */
    private void choose(MaterialDialog dialog, int position) {
        RecyclerView items = dialog.getRecyclerView();
        items.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 1000, 2000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Types the name into the open name dialog and saves it. */
    private void enterName(String name) {
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(name);
        press(dialog, DialogAction.POSITIVE);
    }

    private void createPlaylist(String name) {
        main.findViewById(R.id.btn_add_playlist).performClick();
        enterName(name);
        waitUntil(() -> shown().size() == MusicLibrary.getInstance().getPlaylists().size());
    }

    /** The options of the playlist at the position: 0 play, 1 rename, 2 delete. */
    private void playlistOption(int position, int option) {
        row(position).findViewById(R.id.img_menu).performClick();
        choose(dialog(), option);
    }

    /** A playlist made with the library, holding the named songs in that order. */
    private void givenPlaylist(String name, String... titles) {
        MusicLibrary library = MusicLibrary.getInstance();
        CloudPlaylist playlist = new CloudPlaylist(library.getPlaylists().size() + 1, name);
        playlist.setTrackIds(new ArrayList<Long>());
        library.addPlaylist(app, playlist);
        for (String title : titles) {
            for (AudioTrack track : library.getAllTracks()) {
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
        for (int i = 0; i < songs.getChildCount(); i++) {
            titles.add(((TextView) songs.getChildAt(i).findViewById(R.id.tv_song)).getText().toString());
        }
        return titles;
    }

    private void touch(View view, int action, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a song by its handle, with a long press, down onto the row at the other position. */
    private void drag(RecyclerView songs, int from, int to) {
        View row = songs.getChildAt(from);
        float y = row.getTop() + row.getHeight() / 2f;
        touch(songList(), MotionEvent.ACTION_DOWN, y);
        row.findViewById(R.id.layout_drag_drop).performLongClick();
        float target = songs.getChildAt(to).getTop() + row.getHeight() / 2f;
        for (int step = 1; step <= 10; step++) {
            touch(songList(), MotionEvent.ACTION_MOVE, y + (target - y) * step / 10);
            frames();
        }
        touch(songList(), MotionEvent.ACTION_UP, target);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Picks the item with the title in the popup menu that is showing. */
    private void choosePopupItem(int titleRes) {
        idle();
        String title = main.getString(titleRes);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ListView list = findList(windows.getRootView(name));
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof MenuItem && title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void playlistsScreenShowsTheDefaultPlaylistsUnderTheNewPlaylistHeader() {
        // first run: the library is loaded before the main screen and brings two empty playlists
        PreferenceStore.setHelpShown(app, true);
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(follow(SettingActivity.class)).clickMenuItem(R.id.action_done);
        main = follow(MainActivity.class);
        waitUntil(() -> text(R.id.tv_number_song).equals("3 songs"));
        assertEquals("2 playlists", text(R.id.tv_number_playlist));
        openPlaylists();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_add_playlist).getVisibility());
        assertEquals(main.getString(R.string.title_add_new_playlist), text(R.id.tv_add_new_playlist));
        assertEquals(Arrays.asList("My favorites: 0 song", "My playlist: 0 song"), shown());
    }

    @Test
    public void createPlaylistRefusesAnEmptyName() {
        startMain();
        openPlaylists();
        main.findViewById(R.id.btn_add_playlist).performClick();
        enterName("  ");
        assertEquals(main.getString(R.string.info_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MusicLibrary.getInstance().getPlaylists().size());
        createPlaylist("Road");
        assertEquals(Arrays.asList("Road: 0 song"), shown());
        assertEquals("1 playlist", text(R.id.tv_number_playlist));
        assertEquals(Arrays.asList("Road:"), reloaded());
    }

    @Test
    public void renamePlaylist() {
        startMain();
        openPlaylists();
        createPlaylist("Road");
        playlistOption(0, 1);
        assertEquals("Road", dialog().getInputEditText().getText().toString());
        enterName("Night");
        waitUntil(() -> shown().equals(Arrays.asList("Night: 0 song")));
        assertEquals("N", letter(row(0)));
        assertEquals(Arrays.asList("Night:"), reloaded());
    }

    @Test
    public void deletePlaylistAfterConfirming() {
        startMain();
        openPlaylists();
        createPlaylist("Road");
        createPlaylist("Night");
        playlistOption(0, 2);
        press(dialog(), DialogAction.NEGATIVE);
        assertEquals(2, shown().size());
        playlistOption(0, 2);
        assertEquals(main.getString(R.string.info_delete_playlist), dialog().getContentView().getText().toString());
        press(dialog(), DialogAction.POSITIVE);
        waitUntil(() -> shown().equals(Arrays.asList("Night: 0 song")));
        assertEquals("1 playlist", text(R.id.tv_number_playlist));
        assertEquals(Arrays.asList("Night:"), reloaded());
    }

    @Test
    public void playWholePlaylist() {
        startMain();
        givenPlaylist("Empty");
        givenPlaylist("Road", "Charlie", "Alpha");
        openPlaylists();
        playlistOption(0, 0);
        assertEquals(main.getString(R.string.info_nosong_playlist), ShadowToast.getTextOfLatestToast());
        playlistOption(1, 0);
        assertEquals(Arrays.asList("Charlie", "Alpha"), titles(PlaybackManager.getInstance().getSongs()));
        assertEquals("Charlie", PlaybackManager.getInstance().getCurrentSong().getTitle());
        assertEquals("Charlie", text(R.id.tv_small_song));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".action.PLAY", service.getAction());
    }

    @Test
    public void reorderPlaylistSongsKeepsTheOrderAndPlaysOne() {
        startMain();
        givenPlaylist("Road", "Alpha", "Bravo", "Charlie");
        openPlaylists();
        RecyclerView songs = openPlaylist(0);
        assertEquals("Road", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), songs(songs));
        drag(songs, 0, 2);
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), songs(songs));
        back();
        assertEquals(View.VISIBLE, playlistList().getVisibility());
        assertEquals(main.getString(R.string.title_playlist), main.getSupportActionBar().getTitle());
        back();
        openPlaylists();
        songs = openPlaylist(0);
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), songs(songs));
        songs.getChildAt(1).findViewById(R.id.layout_root).performClick();
        idle();
        assertEquals("Charlie", PlaybackManager.getInstance().getCurrentSong().getTitle());
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), titles(PlaybackManager.getInstance().getSongs()));
        assertEquals(Arrays.asList("Road: Bravo Charlie Alpha"), reloaded());
    }

    @Test
    public void removeSongFromPlaylistThroughItsOptions() {
        startMain();
        givenPlaylist("Road", "Alpha", "Bravo");
        openPlaylists();
        RecyclerView songs = openPlaylist(0);
        songs.getChildAt(0).findViewById(R.id.img_menu).performClick();
        choosePopupItem(R.string.base_remove_from_playlist);
        assertEquals(Arrays.asList("Bravo"), songs(songs));
        assertEquals(Arrays.asList("Road: Bravo"), reloaded());
    }

    @Test
    public void addThePlayingSongToAPlaylistFromTheNowPlayingPage() {
        startMain();
        givenPlaylist("Road", "Bravo");
        click(main, R.id.layout_child_listen);
        MusicPlayerActivity player = follow(MusicPlayerActivity.class);
        player.findViewById(R.id.icon_add_playlist).performClick();
        choose(dialog(), 1);
        assertEquals("Added Alpha to Road", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.icon_add_playlist).performClick();
        choose(dialog(), 1);
        assertEquals(player.getString(R.string.info_song_already_playlist), ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.icon_add_playlist).performClick();
        choose(dialog(), 0);
        enterName("Night");
        assertEquals(Arrays.asList("Road: Bravo Alpha", "Night: Alpha"), stored());
        assertEquals(Arrays.asList("Road: Bravo Alpha", "Night: Alpha"), reloaded());
    }
}
