/*
 * Checks the launch path from the launcher intent: the first run through help and settings to
 * main, the settings language choice, the home tiles and the drawer, exiting while music plays,
 * and an expired trial. openMain sets the help-shown and first-time preferences before launching,
 * so splash goes straight to main, and it waits for songs. Tests use it unless they examine the
 * first run itself. Assertions on started activities read the application's queue, so each check
 * consumes the intent it inspects.
 */
package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

import java.util.Arrays;

import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.PreferenceStore;
import unnamed.ThemeQuoteStore;

/** J1 to J4, J25 (the first run's playlists), J51: from the launcher to the main screen, and leaving it. */
public class StartTest extends AppTest {

    /**
     * Resolves the package's launcher intent and confirms that it targets the splash screen.
     */
    private Intent launcher() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The main screen as a returning user gets it: help and settings are behind. */
    private MainActivity openMain() {
        // Both flags mark help and settings as already done. With them set, splash forwards
        // directly to main.
        PreferenceStore.setHelpShown(app, true);
        PreferenceStore.setFirstTime(app, true);
        start(SplashActivity.class, launcher());
        return waitForSongs(follow(MainActivity.class));
    }

    @Test
    public void firstRunGoesFromSplashThroughHelpAndSettingsToMain() {
        start(SplashActivity.class, launcher());
        HelpActivity help = follow(HelpActivity.class);
        // J2: the pages follow the pager and its dots; Start leaves
        ViewPager pager = (ViewPager) help.findViewById(R.id.view_pager);
        // There are five help pages. Moving to page 2 must mark the third dot with the selected
        // circle drawable, which is identified by the resource it was created from.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        LinearLayout dots = (LinearLayout) help.findViewById(R.id.layout_page);
        assertEquals(R.drawable.circle_main, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
        click(help, R.id.btn_start);
        SettingActivity settings = follow(SettingActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_done);
        MainActivity main = waitForSongs(follow(MainActivity.class));
        // billing answered unpaid: a trial, not premium
        assertFalse(PreferenceStore.isPremium(app));
        assertTrue(MusicLibrary.getInstance().isTrialActive());
        assertEquals("2 artists", text(main, R.id.tv_number_artist));
        assertEquals("2 albums", text(main, R.id.tv_number_album));
        // On a fresh install, two artists, two albums and no favourites are listed.
        assertEquals("0 songs", text(main, R.id.tv_number_favorite));
        // J25: the library loaded before the main screen brings two empty playlists, under the new-playlist header
        assertEquals("2 playlists", text(main, R.id.tv_number_playlist));
        click(main, R.id.layout_all_playlist);
        waitUntil(() -> main.findViewById(R.id.list_playlist).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_add_playlist).getVisibility());
        assertEquals(main.getString(R.string.title_add_new_playlist), text(main, R.id.tv_add_new_playlist));
        assertEquals(Arrays.asList("My favorites: 0 song", "My playlist: 0 song"), PlaylistJobsTest.shown(main));
        // the second start skips help and settings
        start(SplashActivity.class, launcher());
        follow(MainActivity.class);
    }

    @Test
    public void settingsStoreTheLanguage() {
        SettingActivity settings = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        waitUntil(() -> settings.findViewById(R.id.layout_setting_language).hasOnClickListeners());
        click(settings, R.id.layout_setting_language);
        // Picks the second entry of the language dialog, which must be French for the checks
        // below.
        choose(1);
        assertEquals("FR", PreferenceStore.getLanguage(app));
        assertEquals("Français", text(settings, R.id.tv_setting_language));
    }

    @Test
    public void homeTilesAndDrawerOpenTheirSections() {
        MainActivity main = openMain();
        // Each row pairs a tile with one of two targets: a fragment tag, for sections shown inside
        // main, or an activity class, for tiles that start a screen.
        Object[][] tiles = {{R.id.layout_all_songs, "TAG_ALL_MUSIC"}, {R.id.layout_all_playlist, "TAG_PLAYLIST"},
                {R.id.layout_all_favorite, "TAG_HISTORY"}, {R.id.layout_videos, "TAG_VIDEO_TRACK"},
                {R.id.layout_equalizer, EqualizerActivity.class}, {R.id.layout_share, SocialActivity.class},
                {R.id.layout_theme, ThemeActivity.class}};
        for (Object[] tile : tiles) {
            click(main, (Integer) tile[0]);
            // String targets are sections. The fragment must exist, and then back must remove it
            // and show the home fragment with the Home title.
            if (tile[1] instanceof String) {
                assertNotNull((String) tile[1], main.getSupportFragmentManager().findFragmentByTag((String) tile[1]));
                // back pops the section and returns home
                main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                assertNull(main.getSupportFragmentManager().findFragmentByTag((String) tile[1]));
                assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).isVisible());
                assertEquals("Home", main.getSupportActionBar().getTitle().toString());
            } else {
                // Class targets start an activity, which is read from the started-intent queue.
                assertEquals(((Class<?>) tile[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        }
        main = openMain();
        // The drawer's history entry opens the same tagged section as the favourite tile, and its
        // settings entry starts the settings screen.
        drawer(main, R.string.title_history);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TAG_HISTORY"));
        drawer(main, R.string.title_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitKeepsTheMusicPlaying() {
        MainActivity main = openMain();
        main.findViewById(R.id.btn_small_play).performClick();
        serve();
        // Playback starts later, so the test waits until the manager reports that it is playing
        // before pressing back.
        waitUntil(() -> PlaybackManager.getInstance().isPlaying());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on main asks for confirmation. Confirming finishes the activity while the playback
        // manager keeps playing.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
        assertTrue(PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void anExpiredTrialOffersPremium() {
        openMain();
        MusicLibrary library = MusicLibrary.getInstance();
        // Sets the stored trial count to 10. After release, the next start sees the trial as
        // expired and starts the premium screen.
        ThemeQuoteStore.setTrialCount(library.getDatabasePath(app), "YOUR_DATABASE_KEY", 10);
        library.release();
        openMain();
        assertEquals(ShowPremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
