/*
 * Drives the video section through its screens on a fake media store holding the three videos
 * added before each test. The main screen opens the section from its home tile, and the tests read
 * the pages' lists, tap rows and menu buttons, and follow the VideoPlayerActivity that a row tap
 * starts. Each row is a view built fresh from its list's adapter, so a tap reaches the adapter's
 * listeners without a laid-out screen. The shadow VideoView never prepares media, so playing()
 * fires the prepared listener by hand before it checks that playback started.
 */
package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elverel.musicplayervideo.fragment.FragmentAllVideoData;
import com.github.clans.fab.FloatingActionButton;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import unnamed.FileUtils;
import unnamed.MusicLibrary;
import unnamed.PlaybackManager;

/** J34 to J37: the video section, its folders, the video player and video search. */
public class VideoJobsTest extends AppTest {
    /**
     * Set by openVideos, which every test calls first; the search test reads its toolbar and
     * search view, and the music test reports a played song through it.
     */
    private MainActivity main;

    @Before
    public void videos() {
        // Two videos share the Camera folder and one sits in Movies, which gives the folder page
        // its two tiles and the Camera tile its two videos.
        FakeMediaStore.addVideo("Beach", 1, "Camera");
        FakeMediaStore.addVideo("Concert", 2, "Movies");
        FakeMediaStore.addVideo("Dance", 1, "Camera");
    }

    /** The main screen, with the video section opened from its home tile. */
    private FragmentAllVideoData openVideos() {
        main = startMain();
        click(main, R.id.layout_videos);
        // The section is looked up by the tag it was added under; the lambda below can capture it
        // because the variable is never reassigned.
        FragmentAllVideoData section = (FragmentAllVideoData) main.getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK");
        // The pages and their adapters appear only after the section's loading has run, so
        // page(section, 0) would fail on a null view or adapter without this wait.
        waitUntil(() -> !section.fragments.isEmpty() && section.fragments.get(0).getView() != null
                && page(section, 0).getAdapter() != null);
        return section;
    }

    /**
     * Page 0 holds all videos, page 1 the favourites and page 2 the folders, whose page shows its
     * chosen folder's videos in a list with the same id.
     */
    private static ListView page(FragmentAllVideoData section, int index) {
        return (ListView) section.fragments.get(index).getView().findViewById(R.id.list_videos);
    }

    /** The titles the list's rows show, as the user reads them ("ad" for an ad row). */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // A hidden list yields an empty list, because the visibility test is part of the loop
        // condition; the folder test relies on this once it goes back to the folder grid.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            TextView title = (TextView) row(list, i).findViewById(R.id.tv_song);
            // An ad row has no tv_song view; naming it "ad" lets the tests assert where the ad
            // falls, which is position 2 in every three-video list here.
            titles.add(title == null ? "ad" : title.getText().toString());
        }
        return titles;
    }

    /**
     * No recycled view is passed in, so each call inflates and binds a new row; a tap on it goes
     * through the listeners that the adapter sets on that row.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(View view) {
        view.performClick();
        // Runs the tasks posted by the click, so that the click's effects can be asserted as soon
        // as tap returns.
        idle();
    }

    private String storedFavourites() {
        // The favourite videos are written to list_favorite_videos.dat in the library's storage
        // folder; readFile gives null until the file exists, which is why the tests check for null
        // before looking inside.
        File dir = MusicLibrary.getInstance().getStorageDir(app, false);
        return FileUtils.readFile(dir.getAbsolutePath(), "list_favorite_videos.dat");
    }

    private static VideoView videoView(VideoPlayerActivity player) {
        // The player keeps its VideoView as the first child of the surface_view container, not
        // under an id of its own.
        return (VideoView) ((ViewGroup) player.findViewById(R.id.surface_view)).getChildAt(0);
    }

    private static ShadowVideoView video(VideoPlayerActivity player) {
        return shadowOf(videoView(player));
    }

    /** Taps the row of the list, and follows the player it starts; its video is then ready, as on a device. */
    private ActivityController<VideoPlayerActivity> play(ListView list, int position) {
        // Tapping layout_root is what starts the player; open then builds the activity from the
        // intent that was started.
        tap(row(list, position).findViewById(R.id.layout_root));
        ActivityController<VideoPlayerActivity> controller = open(VideoPlayerActivity.class);
        // The player sets its video path after it has built its own list, so the wait makes the
        // returned player safe to query.
        waitUntil(() -> video(controller.get()).getVideoPath() != null);
        return controller;
    }

    private static String playing(VideoPlayerActivity player) {
        ShadowVideoView video = video(player);
        // Nothing prepares media under the shadow, so the test calls the prepared listener itself,
        // as a device would once the file is ready; the following assertion shows that this is
        // where the player starts the video.
        video.getOnPreparedListener().onPrepared(null);
        idle();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Only the file name is returned, so tests compare against "Concert.mp4" and not the full
        // path.
        return new File(video.getVideoPath()).getName();
    }

    @Test
    public void videoSectionListsAllAndFavouriteVideosAndSorts() {
        FragmentAllVideoData section = openVideos();
        ListView all = page(section, 0);
        // Titles follow the name order, with the ad row inserted at position 2.
        assertEquals(Arrays.asList("Beach.mp4", "Concert.mp4", "ad", "Dance.mp4"), titles(all));
        // sort: Title Z-A
        ViewGroup menu = (ViewGroup) section.fragments.get(0).getView().findViewById(R.id.btn_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View button = menu.getChildAt(i);
            // The sort menu's buttons are found by label text because the menu holds them as plain
            // children with no ids.
            if (button instanceof FloatingActionButton && "Title Z-A".equals(((FloatingActionButton) button).getLabelText())) {
                tap(button);
            }
        }
        // The sort is applied after the tap returns, so the test waits for Dance to reach the top
        // before asserting the whole order.
        waitUntil(() -> titles(all).get(0).equals("Dance.mp4"));
        // Z-A reverses the three videos, but the ad stays at position 2: Dance, Concert, ad,
        // Beach.
        assertEquals(Arrays.asList("Dance.mp4", "Concert.mp4", "ad", "Beach.mp4"), titles(all));
        // heart on Concert
        tap(row(all, 1).findViewById(R.id.img_favorite));
        ((TabLayout) section.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // After the sort, row 1 is Concert, so the heart tapped above marks Concert; the
        // favourites page then lists only that video and shows no ad row.
        waitUntil(() -> titles(page(section, 1)).equals(Arrays.asList("Concert.mp4")));
        // The favourites file is written after the page has updated, so it gets a wait of its own.
        waitUntil(() -> storedFavourites() != null && storedFavourites().contains("Concert.mp4"));
        // The row is built again, so it shows the heart icon that the adapter now binds for a
        // favourite.
        assertEquals(icon(R.string.icon_heart), text(row(all, 1), R.id.img_favorite));
    }

    @Test
    public void videoWithOnlyATitleOrOnlyANameIsListedUnderIt() {
        ContentValues noName = new ContentValues();
        noName.put(MediaStore.Video.Media.DISPLAY_NAME, "");
        // Beach loses its display name and Concert (below) loses its title, both changed through
        // the content resolver, matched by title.
        app.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, noName, "title = ?", new String[]{"Beach"});
        ContentValues noTitle = new ContentValues();
        noTitle.put(MediaStore.Video.Media.TITLE, "");
        app.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, noTitle, "title = ?", new String[]{"Concert"});
        // A row shows the display name when there is one and otherwise the title: Beach appears
        // without ".mp4", and Concert keeps its file name even though it has no title.
        assertEquals(Arrays.asList("Beach", "Concert.mp4", "ad", "Dance.mp4"), titles(page(openVideos(), 0)));
    }

    @Test
    public void videoFolderListsItsVideosAndPlaysThem() {
        FragmentAllVideoData section = openVideos();
        ((TabLayout) section.getView().findViewById(R.id.tab_layout)).getTabAt(2).select();
        View folderPage = section.fragments.get(2).getView();
        GridView folders = (GridView) folderPage.findViewById(R.id.grid_album);
        // One tile for each folder: Camera and Movies.
        assertEquals(2, folders.getAdapter().getCount());
        View camera = folders.getAdapter().getView(0, null, folders);
        if (!text(camera, R.id.tv_name).equals("Camera")) {
            camera = folders.getAdapter().getView(1, null, folders); // folders of the same date come in any order
        }
        assertEquals("Camera", text(camera, R.id.tv_name));
        // Opening a folder hides the grid and fills the page's list with that folder's videos
        // only, in the order checked below.
        tap(camera.findViewById(R.id.layout_img));
        ListView videos = (ListView) folderPage.findViewById(R.id.list_videos);
        assertEquals(Arrays.asList("Beach.mp4", "Dance.mp4"), titles(videos));
        assertEquals(View.GONE, folders.getVisibility());
        // the folder's own list plays: next after Dance wraps to Beach
        VideoPlayerActivity player = play(videos, 1).get();
        // Row 1 of the folder list is Dance; next then goes to Beach, not to Concert, which shows
        // that the player walks the folder's two videos and wraps from the last to the first.
        assertEquals("Dance.mp4", playing(player));
        click(player, R.id.btn_next);
        assertEquals("Beach.mp4", playing(player));
        // back to the folders
        tap(folderPage.findViewById(R.id.btn_back));
        // The back button on the folder page swaps the views back: the grid is shown and the list
        // hidden.
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertEquals(View.GONE, videos.getVisibility());
    }

    @Test
    public void videoPlaysAfterMusicStopsWithItsControlsAndFavourite() {
        FragmentAllVideoData section = openVideos();
        // a song plays, as after a tap on it in a song list
        main.onSongPlayed(MusicLibrary.getInstance().getAllTracks().get(0), true);
        // Runs the service intent that the played song sent, so the music is really playing before
        // the video starts.
        serve();
        waitUntil(() -> PlaybackManager.getInstance().isPlaying());
        // Row 1 of the all-videos list is Concert.
        ActivityController<VideoPlayerActivity> controller = play(page(section, 0), 1);
        serve();
        // Starting the video stops the music once the service has taken the stop that the player
        // sent.
        assertFalse(PlaybackManager.getInstance().isPlaying());
        VideoPlayerActivity player = controller.get();
        assertEquals("Concert.mp4", playing(player));
        assertEquals("Concert.mp4", text(player, R.id.tv_title));
        // pause and play
        click(player, R.id.btn_play);
        assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
        click(player, R.id.btn_play);
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        // seek to the middle of the slider
        video(player).setDuration(60000);
        View slider = player.findViewById(R.id.seekBar1);
        long now = SystemClock.uptimeMillis();
        // Touching halfway across the slider and releasing it there maps to half of 60000, so
        // 30000 ms, with 1500 ms allowed either way for rounding.
        float x = slider.getWidth() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals(30000, videoView(player).getCurrentPosition(), 1500);
        // next and previous
        click(player, R.id.btn_next);
        // The player's list holds Beach, Concert and Dance in order, so next from Concert is Dance
        // and two previous steps lead back through Concert to Beach.
        assertEquals("Dance.mp4", playing(player));
        click(player, R.id.btn_prev);
        click(player, R.id.btn_prev);
        assertEquals("Beach.mp4", playing(player));
        // full screen, and back from it
        click(player, R.id.btn_expand);
        // Expand asks for landscape; the configuration change below is what a device would then
        // deliver, since requesting an orientation alone changes no configuration here.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        Configuration land = new Configuration(player.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // In landscape the player hides its video list so the video fills the screen.
        assertEquals(View.GONE, player.findViewById(R.id.list_video).getVisibility());
        // Back in full screen returns to portrait instead of closing the player.
        click(player, R.id.btn_back);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        Configuration portrait = new Configuration(land);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(View.VISIBLE, player.findViewById(R.id.list_video).getVisibility());
        // favourite Concert from the player's list: the section's favourites page follows
        RecyclerView list = ((DragListView) player.findViewById(R.id.list_video)).getRecyclerView();
        // The RecyclerView creates its view holders only when measured and laid out, and
        // findViewHolderForAdapterPosition would return null without this.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_favorite));
        // A heart tapped in the player's list (position 1, Concert) reaches the section's
        // favourites page and the favourites file, just as a heart in the section does.
        waitUntil(() -> titles(page(section, 1)).equals(Arrays.asList("Concert.mp4")));
        waitUntil(() -> storedFavourites() != null && storedFavourites().contains("Concert.mp4"));
        // The second back, now in portrait, closes the player.
        click(player, R.id.btn_back);
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingThePlayerWhileItsListLoadsPlaysNothing() throws Exception {
        FragmentAllVideoData section = openVideos();
        tap(row(page(section, 0), 1).findViewById(R.id.layout_root));
        // A one-element array lets the lambda store the started intent, since a lambda can assign
        // only to effectively final locals' contents.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The held latch keeps the background workers from running while the player is created, so
        // its list is still loading when setup returns.
        CountDownLatch busy = holdWorkers(); // the workers are busy while the player opens, as on a slow device
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, next[0]).setup();
        busy.countDown();
        // Freeing the workers lets the list build; the player's first video is then still waiting
        // for a main-thread turn that has not run yet.
        holdWorkers().countDown(); // the player's list is built; its first video waits for the main thread
        // The player is torn down before idle() runs that waiting task.
        controller.pause().stop().destroy(); // the user has gone back
        idle();
        // With the player already destroyed, the waiting task must not set a path on the video.
        assertNull(video(controller.get()).getVideoPath());
    }

    @Test
    public void searchListsTheMatchingVideos() {
        FragmentAllVideoData section = openVideos();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The search action is fired through the toolbar's menu, as a tap on its search item
        // would.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        idle();
        // While the video section is shown, search switches the action bar title to the video
        // search title.
        assertEquals(main.getString(R.string.title_search_video), main.getSupportActionBar().getTitle().toString());
        main.searchView.setQuery("con", false);
        // "con" matches Concert despite its capital C, and the ad row is dropped from the results.
        waitUntil(() -> titles(page(section, 0)).equals(Arrays.asList("Concert.mp4")));
        // an empty query keeps the results
        main.searchView.setQuery("", false);
        // Clearing the query leaves the last results in place rather than bringing back the full
        // list.
        idle();
        assertEquals(Arrays.asList("Concert.mp4"), titles(page(section, 0)));
    }
}
