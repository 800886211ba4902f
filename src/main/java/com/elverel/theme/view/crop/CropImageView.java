/*
 * Decodes an image on a worker thread, shows it through an image matrix that fits the rotated
 * image centered in the padded area, and keeps a crop frame in the pixels of the rotated image.
 * Touches are mapped from view coordinates into those pixels to move or resize the frame, and
 * onDraw maps the frame back with the scale and the image's top-left corner. rotateImage animates
 * angle and fit scale through updateMatrix, then commits the rotation and resets the frame.
 * cropAndSave copies its inputs on the UI thread, then crops, scales and writes on a worker thread
 * and posts the outcome back through mainHandler.
 */
package com.elverel.theme.view.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.CropLoadListener;
import unnamed.CropSaveListener;

/**
 * Shows an image fitted to the view with a crop frame of the chosen ratio over it. The frame can be
 * moved by dragging inside it and resized, keeping its ratio, by dragging a corner. The image can be
 * rotated in 90 degree steps. Loading and saving run off the UI thread; their listeners are called on
 * the UI thread.
 */
public class CropImageView extends ImageView {

    // Longest side of the decoded image; larger images are sampled down by a power of two.
    private static final int MAX_DECODE_SIZE = 2048;
    /**
     * Half the side, in dp, of the square around each frame corner that counts as a resize hit;
     * touchModeAt divides it by scale to get image pixels.
     */
    private static final int HANDLE_SIZE_DP = 24;
    /**
     * Floor for the frame width in on-screen dp, converted to image pixels in resizeFrame; the
     * room left in the image can still cap the width below it.
     */
    private static final int MIN_FRAME_SIZE_DP = 50;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_RESIZE = 2;

    /**
     * Static, so every instance posts worker results to the same main-looper handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Bitmap sourceBitmap;
    private CropMode cropMode = CropMode.FIT_IMAGE;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    /**
     * If either max is zero or negative, scaleDown leaves the output at its cropped size.
     */
    private int outputMaxWidth;
    private int outputMaxHeight;
    // Clockwise rotation of the image in degrees: 0, 90, 180 or 270.
    private int rotation;
    // Crop frame in the pixels of the rotated image.
    private final RectF frame = new RectF();
    /**
     * Reused by updateMatrix, which resets it before building each transform.
     */
    private final Matrix matrix = new Matrix();
    // Display scale of image pixels and the center of the image on the view.
    private float scale;
    private float centerX;
    private float centerY;
    /**
     * Non-null only while a turn runs; touch handling, the frame overlay and further turns are all
     * skipped until onAnimationEnd clears it.
     */
    private ValueAnimator rotateAnimator;
    /**
     * Step and progress (0 to 1) of the running turn; both are zero when idle, so updateMatrix
     * then shows the settled rotation alone.
     */
    private int animDegrees;
    private float animFraction;
    private int touchMode = TOUCH_NONE;
    /**
     * Previous touch position in image pixels, used for the move delta.
     */
    private float lastX;
    private float lastY;
    // The frame corner that stays in place while another corner is dragged.
    private float anchorX;
    private float anchorY;
    private final float density;
    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        // MATRIX scale type makes the matrix set in updateMatrix control where the image is drawn.
        setScaleType(ScaleType.MATRIX);
        overlayPaint.setColor(0xAA000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        // One dp wide outline.
        framePaint.setStrokeWidth(density);
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    /**
     * The saved image is scaled down, keeping its ratio, to fit inside maxWidth x maxHeight.
     */
    public void setOutputMaxSize(int maxWidth, int maxHeight) {
        this.outputMaxWidth = maxWidth;
        this.outputMaxHeight = maxHeight;
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
        // Without an image only the field changes; the next successful load calls initFrame and
        // applies the mode then.
        if (sourceBitmap != null) {
            initFrame();
            invalidate();
        }
    }

    public void loadImage(final Uri source, final CropLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; only the posted runnable touches view state.
                final Bitmap bitmap = decode(source);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed decode leaves the previous image and frame in place.
                        if (bitmap == null) {
                            listener.onError();
                            return;
                        }
                        sourceBitmap = bitmap;
                        // sourceBitmap and rotation must be set first because updateMatrix and
                        // initFrame read them; if the view has no size yet, updateMatrix returns
                        // early and onSizeChanged fills in the scale later.
                        rotation = 0;
                        setImageBitmap(bitmap);
                        updateMatrix();
                        initFrame();
                        invalidate();
                        listener.onSuccess();
                    }
                });
            }
        }).start();
    }

    private Bitmap decode(Uri source) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions; no pixels are allocated.
            options.inJustDecodeBounds = true;
            InputStream in = openInput(source);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                // The stream is closed and reopened for the second pass because the first read
                // consumed it.
                in.close();
            }
            // Non-positive bounds mean the data could not be read as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sampleSize = 1;
            // Integer division, doubling until the longest side fits; for 5000x3000, 5000 and 2500
            // exceed 2048 but 1250 does not, so the sample size is 4 and the result is about
            // 1250x750.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            in = openInput(source);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private InputStream openInput(Uri uri) throws IOException {
        // A file Uri is opened from its path directly; every other scheme goes through the
        // ContentResolver.
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        return getContext().getContentResolver().openInputStream(uri);
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        return getContext().getContentResolver().openOutputStream(uri);
    }

    /**
     * Turns the image clockwise by the given step over durationMillis. The frame is set up again for
     * the turned image afterwards. A call while no image is shown or a turn runs is ignored.
     */
    public void rotateImage(RotateDegrees degrees, int durationMillis) {
        if (sourceBitmap == null || rotateAnimator != null) {
            return;
        }
        // Set before start so the first update already interpolates toward the new angle.
        animDegrees = degrees.getValue();
        rotateAnimator = ValueAnimator.ofFloat(0f, 1f);
        rotateAnimator.setDuration(durationMillis);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame moves the angle and the fit scale together, so the image stays fitted
                // while its bounding box changes shape.
                animFraction = (Float) animation.getAnimatedValue();
                updateMatrix();
                invalidate();
            }
        });
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Commits the step, e.g. 270 + 90 = 360 becomes 0, and zeroes the animation fields
                // before updateMatrix so the matrix shows the settled angle; initFrame then
                // rebuilds the frame for the swapped dimensions.
                rotation = (rotation + animDegrees) % 360;
                animDegrees = 0;
                animFraction = 0f;
                rotateAnimator = null;
                updateMatrix();
                initFrame();
                invalidate();
            }
        });
        rotateAnimator.start();
    }

    /**
     * Crops the image to the frame, with the current rotation, scales it down to the output max size,
     * compresses it with the compress format and writes it to saveUri. saveListener gets saveUri on
     * success. The second argument is not used (the caller passes null).
     */
    public void cropAndSave(final Uri saveUri, Object unused, final CropSaveListener saveListener) {
        // All inputs are copied on the UI thread, so later loads, turns or frame drags do not
        // change a save already running.
        final Bitmap source = sourceBitmap;
        final int degrees = rotation;
        final RectF cropRect = new RectF(frame);
        final Bitmap.CompressFormat format = compressFormat;
        final int maxWidth = outputMaxWidth;
        final int maxHeight = outputMaxHeight;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = null;
                try {
                    // With no image, cropped stays null and onError is reported.
                    if (source != null) {
                        cropped = scaleDown(crop(source, degrees, cropRect), maxWidth, maxHeight);
                        OutputStream out = openOutput(saveUri);
                        try {
                            // A false return from compress is treated as failure just like an
                            // exception.
                            if (!cropped.compress(format, 100, out)) {
                                cropped = null;
                            }
                        } finally {
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cropped = null;
                }
                final Bitmap result = cropped;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            saveListener.onError();
                        } else {
                            saveListener.onSuccess(saveUri);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Rotates the whole source first, so the frame, kept in rotated pixels, applies directly;
     * offsets are rounded and clamped so the region is at least 1x1 and inside the bitmap, e.g. a
     * left of 999.7 on a 1000-wide image rounds to 1000, clamps to 999 and gives width 1.
     */
    private static Bitmap crop(Bitmap source, int degrees, RectF cropRect) {
        Matrix rotate = new Matrix();
        rotate.postRotate(degrees);
        // createBitmap places the rotated bounds at the origin, so a 90 degree turn of a 400x300
        // source gives a 300x400 bitmap.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotate, true);
        int left = Math.max(0, Math.min(rotated.getWidth() - 1, Math.round(cropRect.left)));
        int top = Math.max(0, Math.min(rotated.getHeight() - 1, Math.round(cropRect.top)));
        int width = Math.max(1, Math.min(rotated.getWidth() - left, Math.round(cropRect.width())));
        int height = Math.max(1, Math.min(rotated.getHeight() - top, Math.round(cropRect.height())));
        return Bitmap.createBitmap(rotated, left, top, width, height);
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (maxWidth <= 0 || maxHeight <= 0 || (width <= maxWidth && height <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio keeps both sides within bounds: 4000x3000 into 1000x1000 gives
        // min(0.25, 0.333) = 0.25, so 1000x750.
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
                Math.max(1, Math.round(height * ratio)), true);
    }

    private int rotatedWidth(int degrees) {
        // 90 and 270 swap the sides; 360, reached in updateMatrix while a turn toward 0 runs,
        // counts as unturned.
        return degrees % 180 == 0 ? sourceBitmap.getWidth() : sourceBitmap.getHeight();
    }

    private int rotatedHeight(int degrees) {
        return degrees % 180 == 0 ? sourceBitmap.getHeight() : sourceBitmap.getWidth();
    }

    private float fitScale(int degrees) {
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller ratio makes the whole rotated image fit the padded area: in 1000x800, a
        // 2000x1000 image at 0 degrees gets min(0.5, 0.8) = 0.5, at 90 degrees min(1.0, 0.4) =
        // 0.4.
        return Math.min(availableWidth / rotatedWidth(degrees), availableHeight / rotatedHeight(degrees));
    }

    /**
     * Fits the image, turned by the rotation plus the running part of a turn, in the middle of the view.
     */
    private void updateMatrix() {
        // Without a size the fit scale would be meaningless; onSizeChanged calls again once the
        // view is laid out.
        if (sourceBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float startScale = fitScale(rotation);
        // Linear blend of the start and end fit scales; halfway between 0.5 and 0.4 gives 0.45.
        scale = startScale + (fitScale(rotation + animDegrees) - startScale) * animFraction;
        centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        matrix.reset();
        // Post-multiplied steps apply in call order: move the bitmap center to the origin, rotate
        // about it, scale, then move to the view center.
        matrix.postTranslate(-sourceBitmap.getWidth() / 2f, -sourceBitmap.getHeight() / 2f);
        matrix.postRotate(rotation + animDegrees * animFraction);
        matrix.postScale(scale, scale);
        matrix.postTranslate(centerX, centerY);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private float frameRatio() {
        // FIT_IMAGE uses the rotated image's own ratio, so the initial frame covers the whole
        // image.
        if (cropMode == CropMode.FIT_IMAGE) {
            return (float) rotatedWidth(rotation) / rotatedHeight(rotation);
        }
        return (float) cropMode.getWidth() / cropMode.getHeight();
    }

    /**
     * Sets the frame to the largest rectangle of the crop ratio that fits the image, centered on it.
     */
    private void initFrame() {
        // Tries the full width first and falls back to the full height when that is too tall; a
        // 1200x800 image with SQUARE gets height 1200 > 800, so an 800x800 frame at left 200, top
        // 0.
        float imageWidth = rotatedWidth(rotation);
        float imageHeight = rotatedHeight(rotation);
        float ratio = frameRatio();
        float width = imageWidth;
        float height = imageWidth / ratio;
        if (height > imageHeight) {
            height = imageHeight;
            width = imageHeight * ratio;
        }
        float left = (imageWidth - width) / 2f;
        float top = (imageHeight - height) / 2f;
        frame.set(left, top, left + width, top + height);
    }

    private float imageLeft() {
        // Built from the settled rotation and scale, so it matches the screen only when no turn
        // runs, which is why touch and drawing skip that time.
        return centerX - rotatedWidth(rotation) * scale / 2f;
    }

    private float imageTop() {
        return centerY - rotatedHeight(rotation) * scale / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignores touches while nothing is shown, a turn runs or the view has not been fitted yet.
        if (sourceBitmap == null || rotateAnimator != null || scale <= 0f) {
            return false;
        }
        // Touch position in the pixels of the rotated image.
        float x = (event.getX() - imageLeft()) / scale;
        // Dividing by scale turns on-screen distances into image pixels.
        float y = (event.getY() - imageTop()) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touchModeAt also records the anchor corner a resize needs.
                touchMode = touchModeAt(x, y);
                if (touchMode == TOUCH_NONE) {
                    // Declining the down event leaves the rest of the gesture to other views.
                    return false;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_MOVE) {
                    // Both the position and lastX/lastY are in image pixels, so the delta needs no
                    // further scaling.
                    moveFrame(x - lastX, y - lastY);
                } else if (touchMode == TOUCH_RESIZE) {
                    resizeFrame(x, y);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                break;
            default:
                break;
        }
        // Stored on every handled event including DOWN, so the first MOVE delta is measured from
        // the down point.
        lastX = x;
        lastY = y;
        return true;
    }

    private int touchModeAt(float x, float y) {
        // 24 dp at density 2 is 48 screen pixels; at scale 0.5 that is 96 image pixels.
        float handle = HANDLE_SIZE_DP * density / scale;
        float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top},
                {frame.left, frame.bottom}, {frame.right, frame.bottom}};
        // Corners are tested before the interior, so a hit near a corner resizes even inside the
        // frame; the first matching corner wins when a small frame makes the areas overlap.
        for (float[] corner : corners) {
            if (Math.abs(x - corner[0]) <= handle && Math.abs(y - corner[1]) <= handle) {
                // The opposite corner stays in place.
                anchorX = corner[0] == frame.left ? frame.right : frame.left;
                anchorY = corner[1] == frame.top ? frame.bottom : frame.top;
                return TOUCH_RESIZE;
            }
        }
        return frame.contains(x, y) ? TOUCH_MOVE : TOUCH_NONE;
    }

    private void moveFrame(float dx, float dy) {
        // Shifts, then pushes back in from the left/top and then from the right/bottom; the frame
        // is never larger than the image, so the second push cannot move it back past the first
        // edge.
        frame.offset(dx, dy);
        frame.offset(Math.max(0, -frame.left), Math.max(0, -frame.top));
        frame.offset(Math.min(0, rotatedWidth(rotation) - frame.right),
                Math.min(0, rotatedHeight(rotation) - frame.bottom));
    }

    /**
     * Spans the frame from the anchor corner towards (x, y), keeping the crop ratio, at least the
     * minimum size and inside the image.
     */
    private void resizeFrame(float x, float y) {
        float ratio = frameRatio();
        // Room is the distance from the anchor to the image edge in the direction of the drag.
        float roomWidth = x < anchorX ? anchorX : rotatedWidth(rotation) - anchorX;
        float roomHeight = y < anchorY ? anchorY : rotatedHeight(rotation) - anchorY;
        // The smaller span keeps the ratio inside the box the finger spans, then the floor applies
        // and the room cap wins over it; with ratio 1, anchor (100,100), finger (400,250), a 200
        // pixel floor and 900 room: min(300,150)=150, raised to 200, so the frame is
        // 100,100,300,300.
        float width = Math.min(Math.abs(x - anchorX), Math.abs(y - anchorY) * ratio);
        width = Math.max(width, MIN_FRAME_SIZE_DP * density / scale);
        width = Math.min(width, Math.min(roomWidth, roomHeight * ratio));
        float height = width / ratio;
        // Dragging past the anchor flips the frame to the anchor's other side.
        float left = x < anchorX ? anchorX - width : anchorX;
        float top = y < anchorY ? anchorY - height : anchorY;
        frame.set(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No overlay is drawn while a turn runs or before the image is fitted.
        if (sourceBitmap == null || rotateAnimator != null || scale <= 0f) {
            return;
        }
        float imageLeft = imageLeft();
        float imageTop = imageTop();
        float imageRight = imageLeft + rotatedWidth(rotation) * scale;
        float imageBottom = imageTop + rotatedHeight(rotation) * scale;
        // Maps the frame from image pixels back to view coordinates.
        float frameLeft = imageLeft + frame.left * scale;
        float frameTop = imageTop + frame.top * scale;
        float frameRight = imageLeft + frame.right * scale;
        float frameBottom = imageTop + frame.bottom * scale;
        // Dims the image outside the frame.
        canvas.drawRect(imageLeft, imageTop, imageRight, frameTop, overlayPaint);
        canvas.drawRect(imageLeft, frameBottom, imageRight, imageBottom, overlayPaint);
        canvas.drawRect(imageLeft, frameTop, frameLeft, frameBottom, overlayPaint);
        canvas.drawRect(frameRight, frameTop, imageRight, frameBottom, overlayPaint);
        canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, framePaint);
    }

    /**
     * Ratio of the crop frame; FIT_IMAGE takes the ratio of the image itself.
     */
    public enum CropMode {
        /**
         * Each value holds the frame's width:height; FIT_IMAGE's zeros are never divided because
         * frameRatio checks for it first.
         */
        FIT_IMAGE(0, 0), SQUARE(1, 1), RATIO_4_3(4, 3), RATIO_3_4(3, 4), RATIO_16_9(16, 9), RATIO_9_16(9, 16);

        private final int width;
        private final int height;

        CropMode(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * The clockwise rotation step.
     */
    public enum RotateDegrees {
        /**
         * The only step, so the rotation always stays a multiple of 90.
         */
        ROTATE_90D(90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
