package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elverel.theme.abtractclass.fragment.DBTabFragment;

import org.junit.Test;

import unnamed.PlaybackManager;

/** Issue 7: the bridge DBFragmentActivity gives every screen (service commands, status broadcasts, fragments). */
public class BaseActivityTest extends AppTest {

    private MainActivity main() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitUntil(() -> text(main, R.id.tv_number_song).equals("3 songs"));
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String icon(int res) {
        return Html.fromHtml(app.getString(res)).toString();
    }

    private void play(MainActivity main) {
        click(main, R.id.btn_small_play);
        serve();
        waitUntil(() -> PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void aCommandFromAScreenReachesTheServiceWithItsValue() {
        MainActivity main = main();
        play(main);
        click(main, R.id.layout_child_listen);
        MusicPlayerActivity player = follow(MusicPlayerActivity.class);
        // a tap in the middle of the player's seek bar: the middle of the 200 s song
        View bar = player.findViewById(R.id.seekBar1);
        float x = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals(app.getPackageName() + ".action.ACTION_SEEK", sent.getAction());
        assertEquals(100000, sent.getIntExtra("value", -1));
        serve();
        int position = PlaybackManager.getInstance().getMediaPlayer().getCurrentPosition();
        assertTrue("at " + position, position >= 100000 && position < 102000);
    }

    private static boolean shows(ListView list, String title) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView song = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_song);
            if (song != null && song.getText().toString().equals(title)) return true;
        }
        return false;
    }

    @Test
    public void aStatusFromTheServiceReachesTheScreenWithoutItsPrefix() {
        MainActivity main = main();
        main.navigateTo(8); // the drawer's "History"
        DBTabFragment history = (DBTabFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
        waitUntil(() -> history.fragments.get(1).getView() != null);
        ListView recent = (ListView) history.fragments.get(1).getView().findViewById(R.id.list_tracks);
        play(main);
        assertEquals(icon(R.string.icon_pause), text(main, R.id.btn_small_play));
        // the service's history broadcast makes the open recent list show the song
        String title = PlaybackManager.getInstance().getCurrentSong().getTitle();
        waitUntil(() -> shows(recent, title));
        click(main, R.id.btn_small_play);
        serve();
        assertFalse(PlaybackManager.getInstance().isPlaying());
        assertEquals(icon(R.string.icon_play), text(main, R.id.btn_small_play));
    }

    @Test
    public void backFromAShownFragmentReturnsHome() {
        MainActivity main = main();
        click(main, R.id.layout_all_songs);
        assertEquals("All songs", main.getSupportActionBar().getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).isHidden());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TAG_ALL_MUSIC"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).isVisible());
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
        assertFalse(main.isFinishing());
    }
}
