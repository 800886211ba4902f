package com.elverel.theme.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.crop.CropImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.CropLoadListener;
import unnamed.CropSaveListener;

/** The theme's own views: slider, crop view and circular progress bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
    }

    @Test
    public void sliderReportsTheTouchedValueButNotASetValue() {
        SliderView slider = new SliderView(context);
        List<Integer> reported = new ArrayList<>();
        slider.setOnValueChangedListener(reported::add);
        slider.layout(0, 0, 212, 40);
        slider.setValue(50);
        // the track runs between the thumb's radius (6 dp) from each end
        float radius = 6 * context.getResources().getDisplayMetrics().density;
        float x = radius + (212 - 2 * radius) * 0.25f;
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x));
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x));
        assertEquals(Arrays.asList(25), reported);
    }

    private void waitFor(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done[0]);
    }

    @Test
    public void cropViewCropsALoadedPictureToTheRatioAndSavesIt() throws Exception {
        File source = folder.newFile("in.png");
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(source)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageView view = new CropImageView(context);
        view.layout(0, 0, 400, 400);
        view.setCropMode(CropImageView.CropMode.RATIO_16_9);
        boolean[] loaded = {false};
        view.loadImage(Uri.fromFile(source), new CropLoadListener() {
            public void onSuccess() {
                loaded[0] = true;
            }

            public void onError() {
            }
        });
        waitFor(loaded);
        boolean[] saved = {false};
        File out = new File(folder.getRoot(), "out.png");
        view.cropAndSave(Uri.fromFile(out), null, new CropSaveListener() {
            public void onSuccess(Uri uri) {
                saved[0] = uri.getPath().equals(out.getPath());
            }

            public void onError() {
            }
        });
        waitFor(saved);
        Bitmap result = BitmapFactory.decodeFile(out.getPath());
        assertEquals(356, result.getWidth());
        assertEquals(200, result.getHeight());
    }

    @Test
    public void circularProgressBarTakesColourAndStrokeWidthFromItsAttributes() {
        CircularProgressBar bar = new CircularProgressBar(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cpb_color, "#ff0000").addAttribute(R.attr.cpb_stroke_width, "10px").build());
        CircularProgressDrawable ring = (CircularProgressDrawable) bar.getIndeterminateDrawable();
        ring.setBounds(0, 0, 100, 100);
        ring.start();
        ring.setSweepAngle(360);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(drawn));
        assertEquals(0xffff0000, drawn.getPixel(9, 50));
        assertEquals(0, drawn.getPixel(13, 50));
    }
}
