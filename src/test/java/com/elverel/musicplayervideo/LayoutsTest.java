package com.elverel.musicplayervideo;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;

import java.io.File;

/** Every layout of the app inflates, with the views of the classes the code casts them to (activity_main: StartTest). */
public class LayoutsTest extends AppTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        SettingActivity host = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        LayoutInflater inflater = host.getLayoutInflater();
        for (File file : new File("src/main/res/layout").listFiles()) {
            String name = file.getName().replace(".xml", "");
            if (name.equals("activity_main")) continue;
            try {
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(host), false));
            } catch (RuntimeException e) {
                throw new AssertionError(name, e);
            }
        }
    }
}
