/*
 * Exercises theme colours and backgrounds through the screens, checking toolbar colours, the
 * stored theme preferences and the bitmap drawn behind each window. Two camera shadows are swapped
 * in per test through Config: one hands back a solid JPEG when a picture is taken, and the other
 * refuses to open. Screens that return a result are driven through controllers. giveResult waits
 * for the child screen to finish, destroys it and passes its result code and data to the parent by
 * hand, so the gallery, camera and crop flows run in the order the app expects. Native graphics
 * mode lets bitmaps be decoded, drawn and sampled by pixel.
 */
package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elverel.musicplayervideo.media.activity.CameraActivity;
import com.elverel.musicplayervideo.media.activity.CropPhotoActivity;
import com.elverel.musicplayervideo.media.activity.GalleryActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.MusicLibrary;
import unnamed.PreferenceStore;

/** J40 to J43: colour themes and backgrounds, from the screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeJobsTest extends AppTest {
    /**
     * Expected toolbar colours for the first two themes in the grid: ocean, the default, and
     * forest.
     */
    private static final int OCEAN = Color.parseColor("#1565C0"), FOREST = Color.parseColor("#2E7D32");
    /**
     * Opaque fill colours for the gallery photo and the camera capture, so a shown background can
     * be traced to its source by sampling one pixel.
     */
    private static final int PHOTO = 0xff336699, CAPTURE = 0xff993366;

    /** Shadow: a device camera that takes a real picture (Robolectric's camera hands over no bytes). */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 160 by 120 bitmap in the capture colour is encoded as JPEG and handed to the jpeg
            // callback. The shutter and raw callbacks are not called, and the camera argument is
            // null.
            Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            picture.eraseColor(CAPTURE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** Shadow: a device camera that another app holds, so it does not open. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every open attempt throws, in the same way Camera.open does when the camera service
            // refuses the connection.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** The device has a back camera with a flash. */
    private void backCamera() {
        // Registers the camera and flash features and one back-facing camera at index 0, which the
        // take-photo path needs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    private static int toolbarColour(Activity screen) {
        // Throws ClassCastException if the toolbar background is not a plain colour.
        return ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /** The picture shown behind the screen's views, or null. */
    private static Bitmap background(Activity screen) {
        Drawable drawable = screen.getWindow().getDecorView().getBackground();
        // Null covers both a missing background and one that is not a bitmap, such as a colour.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static boolean shows(Activity screen, int colour) {
        Bitmap shown = background(screen);
        if (shown == null) return false;
        // Samples the centre pixel. Encoding and scaling can shift the channels slightly, so each
        // channel may differ by up to 3: for example, 0x33 read as 0x35 passes and read as 0x37
        // fails.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(colour)) < 4 && Math.abs(Color.green(pixel) - Color.green(colour)) < 4
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 4;
    }

    /** The floating menu's button with the label, or null. */
    private static FloatingActionButton fab(Activity screen, int label) {
        FloatingActionMenu menu = (FloatingActionMenu) screen.findViewById(R.id.btn_more);
        // Scans the menu's direct children and compares labels as resolved strings, so the match
        // follows the current locale.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && screen.getString(label).equals(((FloatingActionButton) child).getLabelText())) {
                return (FloatingActionButton) child;
            }
        }
        return null;
    }

    private void tapFab(Activity screen, int label) {
        // The menu's buttons may appear after start, so the button is awaited. idle then runs the
        // work the click posted.
        waitUntil(() -> fab(screen, label) != null);
        fab(screen, label).performClick();
        idle();
    }

    private ThemeActivity themeScreen() {
        return start(ThemeActivity.class, new Intent(app, ThemeActivity.class));
    }

    /** Taps the theme at the position of the grid; its preview opens. */
    private PreviewThemeActivity preview(ThemeActivity themes, int position) {
        GridView grid = (GridView) themes.findViewById(R.id.grid_theme);
        waitUntil(() -> grid.getAdapter() != null);
        // Builds the item's view from the adapter, not from the laid-out grid, and clicks its
        // image, which opens the preview.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.layout_img).performClick();
        return follow(PreviewThemeActivity.class);
    }

    /** The finished screen's result goes back to the screen that asked for it. */
    private void giveResult(ActivityController<? extends Activity> from, Activity to) {
        // Waits for the finish, then destroys the child so its teardown runs before the parent
        // handles the result. The child's own intent is passed as the request intent.
        waitUntil(() -> from.get().isFinishing());
        Activity done = from.get();
        from.pause().stop().destroy();
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    @Test
    public void themeTilePreviewsAThemeAndApplyRecoloursTheScreens() {
        MainActivity main = startMain();
        // Ocean is the theme at start.
        assertEquals(OCEAN, toolbarColour(main));
        click(main, R.id.layout_theme);
        ThemeActivity themes = follow(ThemeActivity.class);
        // Grid position 1 is forest. The preview already uses its colours, including the apply
        // button, before anything is stored.
        PreviewThemeActivity preview = preview(themes, 1);
        assertEquals(FOREST, toolbarColour(preview));
        TextView apply = (TextView) preview.findViewById(R.id.btn_apply);
        assertEquals(FOREST, ((ColorDrawable) apply.getBackground()).getColor());
        assertEquals(Color.WHITE, apply.getCurrentTextColor());
        // cancel keeps the old theme and its background
        click(preview, R.id.btn_cancel);
        themes = follow(ThemeActivity.class);
        assertEquals(OCEAN, toolbarColour(themes));
        // Theme numbers are one-based: the default is stored as 1, and applying grid position 1
        // below stores 2.
        assertEquals(1, PreferenceStore.getColorTheme(app));
        assertEquals("assets://themes/1/bg_ocean.png", PreferenceStore.getThemes(app));
        preview = preview(themes, 1);
        click(preview, R.id.btn_apply);
        themes = follow(ThemeActivity.class);
        assertEquals(2, PreferenceStore.getColorTheme(app));
        assertEquals("assets://themes/2/bg_forest.png", PreferenceStore.getThemes(app));
        assertEquals(FOREST, toolbarColour(themes));
        // Back from the theme screen returns to main, which now shows the applied colour.
        themes.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(FOREST, toolbarColour(follow(MainActivity.class)));
    }

    @Test
    public void aPremiumThemeAppliesDuringTheTrialAndAsksForPremiumAfterIt() {
        // encrypted.db holds a trial: Midnight, kept for premium users, applies
        PreviewThemeActivity preview = preview(themeScreen(), 3);
        assertEquals(app.getString(R.string.title_apply), text(preview, R.id.btn_apply));
        click(preview, R.id.btn_apply);
        follow(ThemeActivity.class);
        // Grid position 3 is stored as theme 4.
        assertEquals(4, PreferenceStore.getColorTheme(app));
        // the trial has run out at the next start: the default theme returns, and Midnight asks for premium
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MusicLibrary.getInstance().getDatabasePath(app), null, 0);
        // A trial count of 10 ends the trial. After release, the next screen sees it: the stored
        // theme reads 5, and the upgrade click opens premium without changing that.
        db.execSQL("update trial set trial_count = 10");
        db.close();
        MusicLibrary.getInstance().release();
        preview = preview(themeScreen(), 3);
        assertEquals(5, PreferenceStore.getColorTheme(app));
        assertEquals(app.getString(R.string.title_upgrade), text(preview, R.id.btn_apply));
        click(preview, R.id.btn_apply);
        assertEquals(ShowPremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, PreferenceStore.getColorTheme(app));
    }

    @Test
    public void changeBackgroundStoresABuiltInPictureAndShowsIt() throws IOException {
        tapFab(themeScreen(), R.string.title_change_background);
        BackgroundSelectActivity select = follow(BackgroundSelectActivity.class);
        GridView grid = (GridView) select.findViewById(R.id.grid_background);
        // There are two built-in backgrounds. Item 1 is stored as an asset path right away, before
        // the theme screen returns.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals("assets://themes/1/bg_ocean_deep.png", PreferenceStore.getThemes(app));
        ThemeActivity themes = follow(ThemeActivity.class);
        Bitmap picture = BitmapFactory.decodeStream(app.getAssets().open("themes/1/bg_ocean_deep.png"));
        // The picture appears later, so the test waits until the shown bitmap has the same pixels
        // as the decoded asset.
        waitUntil(() -> background(themes) != null && background(themes).sameAs(picture));
    }

    @Test
    public void ownBackgroundFromTheGalleryIsCroppedAndShownAndThePhotoKept() throws IOException {
        // A 500 by 300 landscape photo in the PHOTO colour is written to the test folder's Music
        // directory and registered in the fake media store.
        Bitmap picture = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PHOTO);
        File photo = new File(folder.getRoot(), "Music/Beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FakeMediaStore.addImage("Beach.png", 5, "Camera");
        MainActivity main = startMain();
        drawer(main, R.string.title_add_your_background);
        // no camera: the gallery opens
        ActivityController<GalleryActivity> gallery = open(GalleryActivity.class);
        ListView albums = (ListView) gallery.get().findViewById(R.id.list_album);
        waitUntil(() -> albums.getAdapter() != null);
        // Opens the first album, ticks its first image, and Done returns the selection to main.
        albums.performItemClick(null, 0, 0);
        GridView images = (GridView) gallery.get().findViewById(R.id.grid_image);
        images.getAdapter().getView(0, null, images).findViewById(R.id.img_view).performClick();
        shadowOf(gallery.get()).clickMenuItem(R.id.action_done);
        giveResult(gallery, main);
        // Main answers the gallery result by starting crop. Its progress bar hides once the image
        // has loaded, and Done can only be pressed after that.
        ActivityController<CropPhotoActivity> crop = open(CropPhotoActivity.class);
        waitUntil(() -> crop.get().findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        click(crop.get(), R.id.icon_done);
        giveResult(crop, main);
        // The stored background is now a file whose name begins with background_, not an asset
        // path.
        assertTrue(new File(PreferenceStore.getThemes(app)).getName().startsWith("background_"));
        // cropped to a portrait screen's shape, 9:16
        Bitmap saved = BitmapFactory.decodeFile(PreferenceStore.getThemes(app));
        // 9/16 is 0.5625, and the 0.02 tolerance accepts ratios from about 0.54 to 0.58. For
        // example, 540 by 960 matches exactly, while the 500 by 300 source would be 1.67.
        assertEquals(9 / 16f, saved.getWidth() / (float) saved.getHeight(), 0.02f);
        waitUntil(() -> shows(main, PHOTO));
        // The source photo is left in place.
        assertTrue(photo.exists());
    }

    /** The theme screen's "Add your background", then "Take photo": the camera screen, once it has opened its camera. */
    private ActivityController<CameraActivity> cameraScreen(ThemeActivity themes) {
        tapFab(themes, R.string.title_add_your_background);
        // Picks Take photo, the first entry, in the source dialog. idle lets the camera screen
        // open its camera.
        choose(0);
        ActivityController<CameraActivity> camera = open(CameraActivity.class);
        idle();
        return camera;
    }

    /** Takes a picture from the theme screen's "Add your background" and hands it on; the capture's file. */
    private File capture(ThemeActivity themes) {
        ActivityController<CameraActivity> camera = cameraScreen(themes);
        // Done stays hidden until a picture has been taken.
        assertEquals(View.GONE, camera.get().findViewById(R.id.btn_done).getVisibility());
        click(camera.get(), R.id.btn_take_pic);
        click(camera.get(), R.id.btn_done);
        // The result's data extra carries the path of the captured file.
        File file = new File(shadowOf(camera.get()).getResultIntent().getStringExtra("data"));
        assertTrue(file.exists());
        giveResult(camera, themes);
        return file;
    }

    @Test
    @Config(shadows = PhotoCamera.class)
    public void ownBackgroundFromTheCameraKeepsNoCaptureAndCancellingChangesNothing() {
        backCamera();
        ThemeActivity themes = themeScreen();
        File capture = capture(themes);
        ActivityController<CropPhotoActivity> crop = open(CropPhotoActivity.class);
        // Back on the crop screen cancels: the capture is deleted and the stored background stays
        // empty.
        crop.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
        giveResult(crop, themes);
        assertFalse(capture.exists());
        assertEquals("", PreferenceStore.getThemes(app));
        // The second capture is cropped. The capture file is removed again, and the stored
        // background becomes a new file that shows the capture colour.
        capture = capture(themes);
        crop = open(CropPhotoActivity.class);
        CropPhotoActivity cropping = crop.get();
        waitUntil(() -> cropping.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        click(cropping, R.id.icon_done);
        giveResult(crop, themes);
        assertFalse(capture.exists());
        assertTrue(new File(PreferenceStore.getThemes(app)).exists());
        waitUntil(() -> shows(themes, CAPTURE));
    }

    @Test
    @Config(shadows = PhotoCamera.class)
    public void cameraTakesItsLargestPictureSizeAndShowsItsPreviewAgainAfterAPause() {
        backCamera();
        // the camera offers a 16:9 and a 4:3 size, neither larger on both sides
        Camera.Parameters device = Camera.open(0).getParameters();
        // Neither size is larger on both sides. By area, 1280x720 (921600 pixels) beats 1024x768
        // (786432 pixels), and the width check expects the former.
        device.set("picture-size-values", "1280x720,1024x768");
        ActivityController<CameraActivity> camera = cameraScreen(themeScreen());
        assertEquals(1280, device.getPictureSize().width);
        // the user leaves the screen and comes back: the preview shows and takes the picture
        camera.pause().resume();
        idle();
        assertEquals(View.VISIBLE, camera.get().findViewById(R.id.camera_preview).getVisibility());
        click(camera.get(), R.id.btn_take_pic);
        click(camera.get(), R.id.btn_done);
        assertTrue(new File(shadowOf(camera.get()).getResultIntent().getStringExtra("data")).exists());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraHeldByAnotherAppLeavesTheCameraScreenStill() {
        backCamera();
        ActivityController<CameraActivity> camera = cameraScreen(themeScreen());
        // With open failing, the preview stays hidden, and the flash and shutter clicks change
        // nothing: Done stays hidden and the shutter stays shown.
        assertEquals(View.GONE, camera.get().findViewById(R.id.camera_preview).getVisibility());
        click(camera.get(), R.id.btn_flash);
        click(camera.get(), R.id.btn_take_pic);
        assertEquals(View.GONE, camera.get().findViewById(R.id.btn_done).getVisibility());
        assertEquals(View.VISIBLE, camera.get().findViewById(R.id.btn_take_pic).getVisibility());
    }

    @Test
    public void removeBackgroundBringsBackTheDefault() {
        // An asset background is stored before start, so the screen shows a picture and offers the
        // remove button.
        PreferenceStore.setThemes(app, "assets://themes/1/bg_ocean_deep.png");
        ThemeActivity themes = themeScreen();
        waitUntil(() -> background(themes) != null);
        tapFab(themes, R.string.title_remove_background);
        // Remove clears the stored path, drops the window background and takes its own button out
        // of the menu.
        assertEquals("", PreferenceStore.getThemes(app));
        assertNull(background(themes));
        assertNull(fab(themes, R.string.title_remove_background));
    }
}
