/*
 * Runs the launch path once and writes a PNG of each screen it reaches, numbered in the order they
 * were captured. start can load the audio files of the directory named by the music property into
 * the media store. It then launches the splash screen and repeatedly takes the next started
 * activity: help and settings are saved and advanced past, and any other screen is treated as
 * main. Main is saved once its song count no longer starts with 0, and that ends the loop. save
 * draws the window at its laid-out size, so the screen must already be measured.
 */
package com.elverel.musicplayervideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): launches the app through its launcher intent under Robolectric, goes on from each
 * screen it opens (help: Start; settings: Done) to the main screen, and saves a PNG of each screen under target/screens.
 * -Dmusic=DIR adds the audio files of DIR to the device's music. Not part of the test run (no *Test name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    /**
     * Sequence number for the file names. It is incremented before use, so the first file begins
     * with 1.
     */
    private int count;

    private void save(Activity activity) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size. A view that was never laid out has zero size,
        // and createBitmap throws on zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored: an existing folder is fine, and a failed create shows
        // up when the file is opened.
        dir.mkdirs();
        File file = new File(dir, ++count + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the encoder ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }

    @Test
    public void start() throws IOException {
        String music = System.getProperty("music");
        // listFiles returns null when the path is not a readable directory. A missing or wrong
        // property therefore leaves the device's music untouched.
        File[] files = music == null ? null : new File(music).listFiles();
        if (files != null) {
            // Existing external audio rows are removed first, so the main screen counts only the
            // given files.
            app.getContentResolver().delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
            for (File file : files) {
                // The extension match ignores case: for example, Song.MP3 is added and cover.jpg
                // is skipped.
                if (file.getName().matches("(?i).*\\.(mp3|ogg|wav|m4a|flac|aac)")) FakeMediaStore.addFile(file);
            }
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(SplashActivity.class, launcher);
        // The splash screen launches its successor later. peek leaves the intent queued so the
        // loop can take it.
        waitUntil(() -> shadowOfApp().peekNextStartedActivity() != null);
        save(activity);
        // Each pass consumes one started intent and starts the matching screen. Main ends the
        // loop.
        while (true) {
            Intent next = shadowOfApp().getNextStartedActivity();
            String name = next.getComponent().getClassName();
            if (name.equals(HelpActivity.class.getName())) {
                activity = start(HelpActivity.class, next);
                save(activity);
                click(activity, R.id.btn_start);
            } else if (name.equals(SettingActivity.class.getName())) {
                activity = start(SettingActivity.class, next);
                save(activity);
                // Settings is left through its menu's Done item.
                org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.action_done);
            } else {
                MainActivity main = start(MainActivity.class, next);
                // Waits for the song count text to stop beginning with 0, that is, for songs to
                // have loaded, before the capture.
                waitUntil(() -> !((TextView) main.findViewById(R.id.tv_number_song)).getText().toString().startsWith("0"));
                save(main);
                return;
            }
            // The next screen is awaited before the loop reads it. Otherwise
            // getNextStartedActivity returns null and the name lookup fails.
            waitUntil(() -> shadowOfApp().peekNextStartedActivity() != null);
        }
    }

    private org.robolectric.shadows.ShadowApplication shadowOfApp() {
        return org.robolectric.Shadows.shadowOf(app);
    }
}
