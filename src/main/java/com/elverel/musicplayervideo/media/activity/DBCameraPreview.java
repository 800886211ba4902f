/*
 * A SurfaceView that shows a live Camera preview, sizes an overlay view against it, and writes
 * captured photos to disk as JPEG. The constructor calls setCamera to configure picture size,
 * flash and orientation, and registers this view as the surface callback, so the preview starts
 * when the surface is created and stops when it is destroyed. onMeasure picks a preview size,
 * which surfaceChanged then applies through applyFocusMode before it restarts the preview.
 * takePicture starts a capture, and the camera then calls jpegCallback, which hands the bytes to
 * saveJpegFile; the outcome is reported to the CameraListener.
 */
package com.elverel.musicplayervideo.media.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.BitmapUtils;
import unnamed.CameraHelper;
import unnamed.Logger;

public class DBCameraPreview extends SurfaceView implements
        SurfaceHolder.Callback {
    public static final String LOG_TAG = DBCameraPreview.class.getSimpleName();

    public Camera camera;
    private SurfaceHolder holder;
    private int viewWidth;
    private int viewHeight;
    private String storeDir;
    private int topMargin;
    private int outputWidth;
    private int outputHeight;
    private int pictureRatioW, pictureRatioH;
    private Camera.Size previewSize;
    private List<Camera.Size> supportedPreviewSizes;
    private List<String> supportedFlashModes;
    private CameraListener cameraListener;
    private View overlayView;
    private Context context;

    /**
     * Called by the camera with the JPEG bytes after takePicture. The output directory must be set
     * through setDirStoreImg first, or the listener gets onCaptureError. The preview is stopped
     * before saving and is not restarted here, so the caller must call startPreview again to
     * resume it.
     */
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (storeDir == null) {
                Exception e = new Exception(LOG_TAG + " jpegCallback: save path can not null");
                e.printStackTrace();
                if (cameraListener != null) cameraListener.onCaptureError();
                return;
            }
            File pictureFile = CameraHelper.createOutputFile(
                    1, storeDir);

            if (pictureFile != null) {
                DBCameraPreview.this.camera.stopPreview();
                saveJpegFile(data, pictureFile);
            } else {
                if (cameraListener != null) cameraListener.onCaptureError();
                Exception e = new Exception(LOG_TAG + " jpegCallback: can not creat file image.Check sdcard permission");
                e.printStackTrace();
            }
        }
    };

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {

        }
    };

    private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {

        }
    };

    @SuppressWarnings("deprecation")
    public DBCameraPreview(Context context, Camera camera, View overlay) {
        super(context);
        this.overlayView = overlay;
        this.context = context;
        setCamera(camera);
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);

        // deprecated setting
        holder.setKeepScreenOn(true);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }


    public void setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void setOutputSize(int w, int h) {
        this.outputWidth = w;
        this.outputHeight = h;
    }

    public void setPictureRatio(int w, int h) {
        this.pictureRatioW = w;
        this.pictureRatioH = h;
    }

    public void setDirStoreImg(String path) {
        this.storeDir = path;
    }

    public void startPreview() {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPreview() {
        try {
            if (camera != null) {
                camera.stopPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    /**
     * A null camera is ignored. The field is assigned before any parameter call, so it keeps the
     * new camera even if configuring it throws. The throw is printed and swallowed.
     */
    public void setCamera(Camera cam) {
        if (cam != null) {
            try {
                camera = cam;
                Camera.Parameters params = camera.getParameters();
                List<Camera.Size> sizes = params.getSupportedPictureSizes();
                if (sizes.size() > 0) {
                    // Descending by area, because the comparator returns b minus a: for example,
                    // 4000x3000 (12,000,000 pixels) sorts ahead of 1920x1080 (2,073,600).
                    Collections.sort(sizes, new Comparator<Camera.Size>() {
                        public int compare(final Camera.Size a, final Camera.Size b) {
                            return b.width * b.height - a.width * a.height;
                        }
                    });

                    // Sorted by area, largest first; the first entry becomes the picture size. A
                    // zero dimension leaves the camera's default size.
                    int w = sizes.get(0).width;
                    int h = sizes.get(0).height;
                    if (w > 0 && h > 0) {
                        // select max picture size
                        params.setPictureSize(w, h);
                    }
                }
                // Both lists are cached for later use: onMeasure reads the preview sizes, and
                // setFlashEnabled reads the flash modes.
                supportedPreviewSizes = params.getSupportedPreviewSizes();
                supportedFlashModes = params.getSupportedFlashModes();
                // Flash is forced off at setup, but only on cameras that list FLASH_MODE_ON;
                // setFlashEnabled checks the same list.
                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(params);
                camera.setDisplayOrientation(90);
                // A new layout pass makes onMeasure choose a preview size from the list just
                // cached.
                requestLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false, with no change, when there is no camera, when the camera has no
     * FLASH_MODE_ON, or when setting the parameters throws.
     */
    public boolean setFlashEnabled(boolean enabled) {
        boolean success = false;
        try {
            if (camera != null && supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                requestLayout();
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Runs only when the camera lists FOCUS_MODE_AUTO. In that case it also pushes the previewSize
     * chosen in onMeasure, so on a camera without auto focus that size is never applied here.
     */
    private void applyFocusMode() {
        try {
            boolean isFocusModeSet = false;
            if (camera != null) {
                List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                if (supportedFocusModes != null && supportedFocusModes.size() > 0) {
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        isFocusModeSet = true;
                    }
                }
                if (isFocusModeSet) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    if (previewSize != null)
                        parameters.setPreviewSize(previewSize.width,
                                previewSize.height);
                    camera.setParameters(parameters);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The holder's own surface is checked, not the argument's.
        if (this.holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        if (camera != null) {
            // start preview with new settings
            applyFocusMode();
            startPreview();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from resolveSize on the suggested minimum sizes, so it follows
        // the specs the parent gives.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            int width = resolveSize(getSuggestedMinimumWidth(),
                    widthMeasureSpec);
            int height = resolveSize(getSuggestedMinimumHeight(),
                    heightMeasureSpec);
            setMeasuredDimension(width, height);

            // previewSize stays null when no supported size matches, and applyFocusMode and
            // onLayout then fall back to their defaults.
            if (supportedPreviewSizes != null) {
                previewSize = chooseOptimalSize(supportedPreviewSizes,
                        width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The overlay fills the bottom overlayHeight pixels: the height of the preview scaled to the
     * view width. For example, preview 1280x720 in a view 720 wide and 1600 tall gives
     * overlayHeight = 1280*720/720 = 1280, so the overlay spans y 320 to 1600. Without
     * previewSize, overlayHeight equals the view height. A zero previewHeight throws and is caught.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        try {
            if (changed && camera != null) {
                final int width = r - l;
                final int height = b - t;

                int previewWidth = height;
                int previewHeight = width;
                if (previewSize != null) {
                    previewWidth = previewSize.width;
                    previewHeight = previewSize.height;
                    camera.setDisplayOrientation(90);
                }
                // Integer division, so the result is rounded down.
                int overlayHeight = (previewWidth * width) / previewHeight;
                overlayView.layout(0, height - overlayHeight, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sizes whose height equals the given width are considered. Their width-to-height ratio
     * must lie within 0.1 of height divided by width, and when several qualify the last one in the
     * list wins. For a view 720x1280 the target is 1.778, so a 1280x720 size (ratio 1.778) is
     * picked. If nothing qualifies the method returns null.
     */
    private Camera.Size chooseOptimalSize(final List<Camera.Size> sizes,
                                          final int width, final int height) {
        Camera.Size optimalSize = null;
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) height / width;
        try {
            for (Camera.Size size : sizes) {
                if (size.height != width)
                    continue;
                double ratio = (double) size.width / size.height;
                if (ratio <= targetRatio + ASPECT_TOLERANCE
                        && ratio >= targetRatio - ASPECT_TOLERANCE) {
                    optimalSize = size;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return optimalSize;
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stopPreview();
    }

    /**
     * With a null camera the call throws, which is caught and shown as a toast. onCaptureStarted
     * fires once the request is made, before the JPEG callback arrives.
     */
    public void takePicture() {
        try {
            camera.takePicture(shutterCallback, rawCallback, jpegCallback);
            if (cameraListener != null) cameraListener.onCaptureStarted();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "There's an error in the capture process!Please try again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first decode reads only the image bounds, so BitmapUtils can pick a sample size for the
     * view size before the full decode. The picture ratio then picks the path. When the height
     * part is smaller than the width part, the bitmap is saved as decoded. When the parts are
     * equal, it is rotated, cropped to a square and scaled to the output size. Any other ratio
     * saves the rotated bitmap. If decoding or rotation yields null, the listener still gets
     * onPictureSaved, with a null path.
     */
    public void saveJpegFile(byte[] data, File fileImage) {
        String pathSaved = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            options.inJustDecodeBounds = false;
            int sampleSize = BitmapUtils.calculateInSampleSize(options, viewWidth, viewHeight);
            options.inSampleSize = sampleSize;

            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (decoded != null) {
                if (pictureRatioH < pictureRatioW) {
                    FileOutputStream fileOutputStream = new FileOutputStream(fileImage);
                    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                    decoded.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                    pathSaved = fileImage.getAbsolutePath();
                    decoded.recycle();
                } else {
                    Bitmap rotatedBitmap = BitmapUtils.rotateIfNeeded(decoded);
                    if (rotatedBitmap != null) {
                        if (pictureRatioH == pictureRatioW) {
                            Bitmap scaleBitmap = cropToSquare(rotatedBitmap);
                            if (scaleBitmap != null) {
                                FileOutputStream fileOutputStream = new FileOutputStream(fileImage);
                                BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                                scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                bos.flush();
                                bos.close();
                                pathSaved = fileImage.getAbsolutePath();
                                scaleBitmap.recycle();
                            }
                        } else {
                            FileOutputStream fileOutputStream = new FileOutputStream(fileImage);
                            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();
                            pathSaved = fileImage.getAbsolutePath();
                            rotatedBitmap.recycle();
                        }

                    }
                }
            }
            if (cameraListener != null)
                cameraListener.onPictureSaved(pathSaved);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (cameraListener != null) cameraListener.onCaptureError();
        } catch (IOException e) {
            e.printStackTrace();
            if (cameraListener != null) cameraListener.onCaptureError();
        }
    }


    /**
     * Crops a square whose side is the smaller dimension of the input, starting at x 0. The y
     * offset is the top margin converted from view pixels to image pixels. For example, an image
     * 720x1280 in a view 1080x1920 gives scaleY 0.667, so a top margin of 150 becomes yCrop 100;
     * the square then spans 100 to 820, which fits inside 1280. A margin of 900 gives 600, and
     * 600+720 exceeds 1280, so the crop falls back to the top. The square is then scaled to
     * outputWidth x outputHeight. scaleX is only logged.
     */
    private Bitmap cropToSquare(Bitmap input) {
        Bitmap scaleBitmap = null;
        if (input != null) {
            int inputWidth = input.getWidth();
            int inputHeight = input.getHeight();

            //calculate scale between bitmap and camera view
            float scaleX = ((float) inputWidth) / ((float) viewWidth);
            float scaleY = ((float) inputHeight) / ((float) viewHeight);

            Logger.debug(LOG_TAG, "begin=========>scaleX=" + scaleX + "===>" + "scaleY=" + scaleY + "==>top margin=" + topMargin);
            int finalSize = Math.min(inputWidth, inputHeight);
            //set zero for square output
            int xCrop = 0;
            int yCrop = (int) (topMargin * scaleY);

            if (yCrop + finalSize > inputHeight) {
                yCrop = 0;
            }
            Logger.debug(LOG_TAG, "cropBitmap=========>imgW=" + inputWidth + "===>imgH=" + inputHeight + "==>finalSize=" + finalSize);
            Logger.debug(LOG_TAG, "=========>xCrop=" + xCrop + "===>yCrop=" + yCrop);
            Bitmap cropBitmap = Bitmap.createBitmap(input, xCrop, yCrop, finalSize, finalSize, null, true);
            // The input is recycled here, so callers must not use it after this call.
            input.recycle();
            if (cropBitmap != null) {
                scaleBitmap = Bitmap.createScaledBitmap(cropBitmap, outputWidth, outputHeight, true);
                cropBitmap.recycle();
            }
        }
        return scaleBitmap;
    }

    public void setOnCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /**
     * The callbacks come from the camera callback or from takePicture, not from a background
     * thread started by this class.
     */
    public interface CameraListener {
        void onCaptureStarted();

        void onPictureSaved(String path);

        void onCaptureError();
    }
}
