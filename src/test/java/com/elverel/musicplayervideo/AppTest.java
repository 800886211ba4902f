package com.elverel.musicplayervideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import com.elverel.musicplayervideo.playerservice.MusicService;

import unnamed.MusicLibrary;
import unnamed.PlaybackManager;

/** Test helper: a device with Play services and a media store of three songs; drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesDevice.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MusicLibrary.getInstance().release();
        PlaybackManager.getInstance().reset();
        FakeMediaStore.install(folder.newFolder("Music"));
        FakeMediaStore.addSong("Alpha", "Ann", 1, "First", 11, 1500000000L);
        FakeMediaStore.addSong("Bravo", "Ann", 1, "First", 11, 1500000100L);
        FakeMediaStore.addSong("Charlie", "Bob", 2, "Second", 12, 1500000200L);
    }

    /** Runs the main looper, with the app's workers, until the condition holds (at most 10 s). */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Waits for the next activity that the app starts, and starts it as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (!next[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("opened " + next[0].getComponent());
        }
        return start(type, next[0]);
    }

    private ServiceController<MusicService> service;

    /** Runs the service commands that the app has sent so far, as the system would; returns the service. */
    protected MusicService serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            // as on a device, the commands sent together run before what the service's workers post back
            service.get().onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service == null ? null : service.get();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
