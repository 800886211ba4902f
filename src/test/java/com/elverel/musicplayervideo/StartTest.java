package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import unnamed.PreferenceStore;

/** J1 to J4, J51: from the launcher to the main screen. */
public class StartTest extends AppTest {

    private Intent launcher() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunGoesFromSplashThroughHelpAndSettingsToMain() {
        start(SplashActivity.class, launcher());
        HelpActivity help = follow(HelpActivity.class);
        click(help, R.id.btn_start);
        SettingActivity settings = follow(SettingActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_done);
        MainActivity main = follow(MainActivity.class);
        waitUntil(() -> text(main, R.id.tv_number_song).equals("3 songs"));
        assertEquals("2 artists", text(main, R.id.tv_number_artist));
        assertEquals("2 albums", text(main, R.id.tv_number_album));
        // the second start skips help and settings
        start(SplashActivity.class, launcher());
        follow(MainActivity.class);
        assertEquals(true, PreferenceStore.isHelpShown(app));
    }
}
