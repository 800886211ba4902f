package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.elverel.musicplayervideo.playerservice.MusicService;

import unnamed.MusicLibrary;
import unnamed.PlaybackManager;
import unnamed.ThreadPool;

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
    protected <T extends Activity> T follow(Class<T> type) {
        return open(type).get();
    }

    /** Like follow, keeping the controller (to destroy the screen once it finishes, or to turn it). */
    protected <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup();
    }

    /** The main screen, once it shows the device's songs. */
    protected MainActivity startMain() {
        return waitForSongs(start(MainActivity.class, new Intent(app, MainActivity.class)));
    }

    /** Waits until the main screen shows the device's three songs. */
    protected MainActivity waitForSongs(MainActivity main) {
        waitUntil(() -> text(main, R.id.tv_number_song).equals("3 songs"));
        return main;
    }

    /** The library as the app finds it on its next start, once the saves in hand are done. */
    protected MusicLibrary reloadLibrary() {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) ThreadPool.getInstance().getExecutor();
        waitUntil(() -> workers.getActiveCount() == 0 && workers.getQueue().isEmpty());
        MusicLibrary.getInstance().release();
        MusicLibrary library = MusicLibrary.getInstance();
        library.loadLibrary(app);
        return library;
    }

    /** Waits until the app's workers have done all they were handed, and keeps them idle until the latch is counted down. */
    protected static CountDownLatch holdWorkers() throws InterruptedException {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) ThreadPool.getInstance().getExecutor();
        CountDownLatch held = new CountDownLatch(workers.getMaximumPoolSize()), release = new CountDownLatch(1);
        for (int i = 0; i < workers.getMaximumPoolSize(); i++) {
            // queued after the app's tasks: each worker takes one once it is free
            workers.execute(() -> {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        if (!held.await(10, TimeUnit.SECONDS)) throw new AssertionError("timed out");
        return release;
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

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of an icon-font string, as a view shows it. */
    protected static String icon(int res) {
        return Html.fromHtml(RuntimeEnvironment.getApplication().getString(res)).toString();
    }

    /** Taps the drawer item with the title. */
    protected static void drawer(MainActivity main, int titleRes) {
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.layout_menu_left);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (text(menu.getChildAt(i), R.id.tv_name_setting).equals(main.getString(titleRes))) {
                menu.getChildAt(i).findViewById(R.id.layout_root).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer item");
    }

    /** The dialog that showed last. */
    protected static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item at the position of the open dialog's list. */
    protected static void choose(int position) {
        RecyclerView items = dialog().getRecyclerView();
        items.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 1000, 2000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The list of the popup menu that is open. */
    protected static ListView popup() {
        idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        if (list == null) throw new AssertionError("no popup");
        return list;
    }

    /** The first view of the type in the tree, or null. */
    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The titles of the open popup menu's items. */
    protected static List<String> popupItems() {
        ListView popup = popup();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            items.add(((MenuItem) popup.getAdapter().getItem(i)).getTitle().toString());
        }
        return items;
    }

    /** Taps the item with the title in the open popup menu. */
    protected static void choosePopupItem(String title) {
        int position = popupItems().indexOf(title);
        if (position < 0) throw new AssertionError("no popup item " + title);
        ListView popup = popup();
        popup.performItemClick(popup.getAdapter().getView(position, null, popup), position, position);
        idle();
    }
}
