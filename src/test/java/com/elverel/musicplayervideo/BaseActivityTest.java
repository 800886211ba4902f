package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.elverel.theme.abtractclass.fragment.DBTabFragment;

import org.junit.Test;

import unnamed.PlaybackManager;

/** Issue 7: the service's status broadcasts reach the screens through DBFragmentActivity (commands: MusicJobsTest). */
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
}
