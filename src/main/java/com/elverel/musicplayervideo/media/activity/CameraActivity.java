/*
 * Full-screen camera screen that shows a live preview, lets the user switch between front and back
 * cameras, toggle the flash, take one photo, retake it, and return the saved file path. onCreate
 * reads the "ratio_w"/"ratio_h" extras, then posts the camera setup to the main handler so it runs
 * after onCreate returns. openCamera builds the DBCameraPreview once and afterwards only hands it
 * each newly opened Camera. The capturing and wasPaused flags tie the lifecycle together: onPause
 * releases the camera, and onResume reopens the preview or, if a shot was pending, discards it
 * through retake. Done returns the path in the "data" extra with RESULT_OK.
 */
package com.elverel.musicplayervideo.media.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.CircularProgressBar;
import com.elverel.theme.view.MaterialDesignIconView;

import java.io.File;

import unnamed.CameraHelper;
import unnamed.Logger;
import unnamed.StringUtils;

/**
 * @Description take photo by Camera
 */
public class CameraActivity extends DBFragmentActivity implements OnClickListener, DBFragmentActivity.PlayingStateListener {
    public final static String TAG = CameraActivity.class.getSimpleName();
    private MaterialDesignIconView switchCameraButton, flashButton, doneButton;
    private Button takePicButton;
    private DBCameraPreview cameraPreview;
    // flash toggled on by the user
    private boolean flashOn;
    private FrameLayout previewLayout; // container of the camera preview
    /**
     * Default 1:1 when the extras are absent; they set both the preview's picture ratio and its
     * output size in openCamera.
     */
    private int ratioW = 1, ratioH = 1;
    // current camera in used
    private int cameraId;
    private Camera camera;
    private CircularProgressBar progressBar;
    // image path after captured
    private String capturedPath;
    /**
     * Created with the activity on the main thread, so the runnable posted in onCreate runs on the
     * UI thread.
     */
    private Handler handler = new Handler();

    /**
     * capturing becomes true when a shot starts and stays true until retake, so it also means a
     * photo is pending. wasPaused is false on the first onResume after onCreate, which leaves the
     * posted runnable as the only opener at startup.
     */
    private boolean capturing, wasPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set windows flags
        Window window = getWindow();
        // The no-title feature has to be requested before setContentView, so both window calls
        // come first.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Intent i = getIntent();
        if (i != null) {
            ratioW = i.getIntExtra("ratio_w", 1);
            ratioH = i.getIntExtra("ratio_h", 1);
        }
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);
        switchCameraButton = (MaterialDesignIconView) findViewById(R.id.btn_switch_camera);
        switchCameraButton.setOnClickListener(this);
        flashButton = (MaterialDesignIconView) findViewById(R.id.btn_flash);
        flashButton.setOnClickListener(this);
        doneButton = (MaterialDesignIconView) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        screenName = "CameraScreen";
        findViewById(R.id.btn_close).setOnClickListener(this);
        takePicButton = (Button) findViewById(R.id.btn_take_pic);
        // ad banner
        loadAdBanner();
        previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        // hide
        previewLayout.setVisibility(View.GONE);
        // The preview stays GONE until this runs, so the camera is opened only after onCreate has
        // finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // show camera preview
                previewLayout.setVisibility(View.VISIBLE);
                // choose default camera and flash button state
                chooseDefaultCamera();
                // open the camera
                showCameraPreview();
            }
        });
    }

    /**
     * open the camera and show the preview only if it succeeded
     */
    private void showCameraPreview() {
        // releaseFirst is false here, so any earlier camera must already be released; onPause does
        // this before the onResume call.
        boolean isOpenCamera = openCamera(false);
        // A failed open hides the preview area instead of leaving an empty frame.
        previewLayout.setVisibility((isOpenCamera) ? View.VISIBLE : View.GONE);
    }

    /**
     * open camera
     *
     * @return true if the camera preview was set up
     */
    private boolean openCamera(boolean releaseFirst) {

        // Any exception in here ends at the final return false, so callers only ever see a
        // boolean.
        try {
            // release
            if (releaseFirst) {
                releaseCamera();
            }
            // open camera
            camera = openCameraById(cameraId);
            // openCameraById returns null when Camera.open fails, for example when another app
            // holds the camera.
            if (camera == null) {
                return false;
            }
            // the preview is created only once
            if (cameraPreview == null) {
                // Built with the first opened Camera; later opens take the else branch and only
                // rebind the camera.
                cameraPreview = new DBCameraPreview(this, camera, previewLayout);
                previewLayout.addView(cameraPreview);
                // screen size
                final int screenWidth = getScreenWidth();
                final int screenHeight = getScreenHeight();
                cameraPreview.setViewSize(screenWidth, screenHeight);
                // margin
                int margin = getResources().getDimensionPixelOffset(
                        R.dimen.dialog_margin);
                // set crop ratio
                cameraPreview.setPictureRatio(ratioW, ratioH);
                // Output size by ratio: 1:1 on a 1080 px wide screen with a 48 px margin gives
                // 1032x1032; a taller ratio such as 9:16 uses the full screen size; any wider
                // ratio gets a fixed 1280x720.
                if (ratioW == ratioH) {
                    // square
                    cameraPreview.setOutputSize(screenWidth - margin, screenWidth - margin);
                } else {
                    if (ratioH > ratioW) {
                        // portrait
                        cameraPreview.setOutputSize(screenWidth, screenHeight);
                    } else {
                        // landscape
                        cameraPreview.setOutputSize(1280, 720);
                    }
                }

                File dir = dataManager.getStorageDir(this, false);
                // When no storage directory is returned, the preview stays in the layout, is not
                // started, and the method returns false.
                if (dir != null) {
                    Logger.debug(TAG, "=======>path store=" + dir.getAbsolutePath());
                    cameraPreview.setDirStoreImg(dir.getAbsolutePath());
                    cameraPreview.setOnCameraListener(new DBCameraPreview.CameraListener() {

                        @Override
                        public void onCaptureStarted() {
                            progressBar.setVisibility(View.VISIBLE);
                            // A shot is running: the flash and switch buttons become INVISIBLE and
                            // Done stays hidden.
                            updateControls(false, false);
                        }

                        @Override
                        public void onCaptureError() {
                            // Only the spinner is cleared; capturing stays true, so back or close
                            // goes through retake to restore the live preview.
                            progressBar.setVisibility(View.GONE);

                        }

                        @Override
                        public void onPictureSaved(String file) {
                            progressBar.setVisibility(View.GONE);
                            File f = new File(file);
                            Logger.debug(TAG, "=======>onCaptureFinish="
                                    + f.exists() + "==>path=" + file);
                            capturedPath = file;
                            // Hides the shutter and shows Done, which then returns capturedPath.
                            updateControls(false, true);
                        }

                    });
                    cameraPreview.setCamera(camera);
                    cameraPreview.startPreview();
                    return true;
                }
            } else {
                // a camera reopened (resume, retake, switch) goes to the existing preview
                cameraPreview.setCamera(camera);
                cameraPreview.startPreview();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the file, clears the flag, restores the controls, then reopens with releaseFirst
     * true, because the camera used for the shot may still be held.
     */
    private void retake() {
        // un-capture
        deleteCapturedFile();
        // reset
        capturing = false;
        // update controls
        updateControls(true, false);
        // take pic
        takePicButton.setVisibility(View.VISIBLE);
        // re-open camera
        openCamera(true);
    }

    /**
     * delete the captured image
     */
    private void deleteCapturedFile() {
        try {
            // delete old path
            if (!StringUtils.isEmpty(capturedPath)) {
                File f = new File(capturedPath);
                // The delete result is ignored and capturedPath is left as it was.
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasBothCameras() {
        int frontId = CameraHelper.getFrontCameraId();
        int backId = CameraHelper.getBackCameraId();
        // CameraHelper reports a missing camera as a negative id, so both ids must be at least 0.
        return (frontId >= 0 && backId >= 0);
    }

    private void chooseDefaultCamera() {
        try {
            int frontId = CameraHelper.getFrontCameraId();
            int backId = CameraHelper.getBackCameraId();
            // The switch button is only useful when both facings exist.
            if (frontId < 0 || backId < 0) {
                switchCameraButton.setVisibility(View.GONE);
            }
            // default back
            if (backId != -1) {
                // cameraId holds the facing constant, which openCameraById passes straight to
                // Camera.open. If neither camera is found, it keeps its initial 0.
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else if (frontId != -1) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }

            if (CameraHelper.hasFlash(this)) {
                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update status camera controls
     *
     * @param opening
     */
    private void updateControls(boolean opening, boolean isTakenPicture) {
        // flash
        flashButton.setVisibility((opening && CameraHelper
                .hasFlash(this) ? View.VISIBLE
                : View.INVISIBLE));
        // switch camera
        switchCameraButton
                .setVisibility((opening && hasBothCameras() ? View.VISIBLE
                        : View.INVISIBLE));
        // take picture
        takePicButton.setVisibility((isTakenPicture) ? View.GONE
                : View.VISIBLE);
        // done
        doneButton
                .setVisibility((isTakenPicture) ? View.VISIBLE : View.GONE);
    }

    /**
     * swtich between front and back camera
     */
    private void switchCamera() {
        try {
            // switch camera
            releaseCamera();
            // Toggles between back and front, e.g. BACK becomes FRONT and FRONT becomes BACK.
            cameraId = ((cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK);
            // releaseFirst is false because releaseCamera already ran above.
            openCamera(false); // no need to close camera
            if (cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (CameraHelper.hasFlash(this)) {
                    flashButton.setVisibility(View.VISIBLE);
                    // flashOn is kept across switches, so it is applied again to the newly opened
                    // back camera.
                    cameraPreview.setFlashEnabled(flashOn);
                } else {
                    flashButton.setVisibility(View.GONE);
                }
            } else {
                flashButton.setVisibility(View.GONE);
            }
            // reset
            switchCameraButton.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * open the camera with the given id
     *
     * @return the camera, or null if it could not be opened
     */
    public static Camera openCameraById(int cameraId) {
        // Any failure of Camera.open is swallowed, and null is returned for the caller to check.
        Camera camera = null;
        try {
            // open camera
            camera = Camera.open(cameraId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return camera;
    }

    /**
     * release camera
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                // The preview is stopped before release. Both the field and the preview's
                // reference are cleared so nothing goes on using the released Camera.
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            if (cameraPreview != null) {
                cameraPreview.destroyDrawingCache();
                cameraPreview.camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused) {
            wasPaused = false;
            if (capturing) {
                // Coming back while a photo was pending discards it and returns to the live
                // preview.
                retake();
            } else {
                showCameraPreview();
            }
        }
    }

    @Override
    public void onPause() {
// clean up any resources
        super.onPause();
        wasPaused = true;
        // Releasing here leaves camera null, which is why onResume reopens it.
        releaseCamera();

    }

    /**
     * handle touch back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            // Returning true consumes the key, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * about when touch back button
     */
    private void handleBack() {
        // With a photo pending, the first back press discards it; the next one closes the screen.
        if (capturing) {
            retake();
        } else
            finish();
    }

    /**
     * handle button clicks
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                handleBack();
                break;
            case R.id.btn_switch_camera:
                switchCamera();
                break;
            case R.id.btn_flash:
                // flashOn flips even when the preview rejects it; the icon changes only when
                // setFlashEnabled returns true.
                if (flashOn) {
                    flashOn = false;
                } else {
                    // turn on
                    flashOn = true;
                }
                boolean supported = cameraPreview != null && cameraPreview.setFlashEnabled(flashOn);
                if (supported)
                    flashButton.setText(Html.fromHtml(getString((flashOn) ? R.string.icon_flash_on : R.string.icon_flash_off)));
                break;
            case R.id.btn_done:
                // Done does nothing until a shot has started; with no saved path yet it falls back
                // to retake.
                if (capturing) {
                    if (!StringUtils.isEmpty(capturedPath)) {
                        Intent intent = new Intent();
                        intent.putExtra("data", capturedPath);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        retake();
                    }
                }
                break;
            case R.id.btn_take_pic:
                Logger.debug(TAG, "================>isCapturing=" + capturing);
                // The capturing flag blocks a second capture while one is running; with no preview
                // (the camera did not open) there is nothing to capture.
                if (!capturing && cameraPreview != null) {
                    capturing = true;
                    // update controls
                    updateControls(false, false);
                    // preview height
                    int headerHeight = findViewById(R.id.layout_header)
                            .getHeight();
                    // reset preview
                    cameraPreview.setTopMargin(headerHeight);
                    // capture picture
                    cameraPreview.takePicture();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onPlayingChanged(boolean isplaying) {
        // The banner is reloaded whenever the player reports that playback has started.
        if (isplaying) {
            loadAdBanner();
        }
    }

}
