/*
 * Shows an image file given by the "path" extra in a crop view locked to the ratio from
 * "ratio_w"/"ratio_h", lets the user rotate it, and saves the crop as a JPEG in the app's storage
 * directory. onCreate checks the path and finishes early when it is missing or not a file;
 * otherwise it binds the views and calls loadPhoto, which sets up the crop view and loads the
 * image with a listener that swaps the spinner for the info or error text. saveCroppedPhoto writes
 * the crop and returns its absolute path in the "data" extra with RESULT_OK, or RESULT_CANCELED on
 * failure. onDestroy deletes the input file, so the source image is treated as a temporary owned
 * by this screen.
 */
package com.elverel.musicplayervideo.media.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.CircularProgressBar;
import com.elverel.theme.view.crop.CropImageView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import unnamed.CropLoadListener;
import unnamed.CropSaveListener;
import unnamed.StringUtils;

/**
 * @Description crop and preview image
 */
public class CropPhotoActivity extends DBFragmentActivity implements
        OnClickListener, DBFragmentActivity.PlayingStateListener {

    public final static String TAG = CropPhotoActivity.class.getSimpleName();

    private Bitmap bitmap;

    // crop image
    private CropImageView cropView;

    // loader
    private CircularProgressBar progressBar;

    // error text
    private TextView errorText;

    // path of photo when captured

    private String imagePath;

    // image file prefix
    private String filePrefix;

    // image info
    private TextView infoText;

    // LayoutParams
    private RelativeLayout.LayoutParams defaultInfoParams, bottomInfoParams;

    // header
    private TextView headerText;

    // ratio
    private int ratioW = 1, ratioH = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_photo);
        Intent i = getIntent();
        if (i != null) {
            imagePath = i.getStringExtra("path");
            filePrefix = i.getStringExtra("prefix");
            ratioW = i.getIntExtra("ratio_w", 1);
            ratioH = i.getIntExtra("ratio_h", 1);
        }
        // Finishes before any view is bound, so the later setup never runs for a missing path.
        if (StringUtils.isEmpty(imagePath)) {
            // not exists path
            closeWithoutResult();
            return;
        }
        screenName = "CropScreen";
        File f = new File(imagePath);
        // The path has to name an existing regular file; a directory is rejected too.
        if (!f.exists() || !f.isFile()) {
            // not exists file
            closeWithoutResult();
            return;

        }

        // The prefix starts the output name, e.g. IMG_<current millis>.jpg.
        if (StringUtils.isEmpty(filePrefix)) {
            filePrefix = "IMG";
        }
        // header
        headerText = (TextView) findViewById(R.id.tv_header);
        headerText.setTypeface(regularTypeface);

        // image info
        infoText = (TextView) findViewById(R.id.tv_img_info);
        infoText.setTypeface(regularTypeface);

        cropView = (CropImageView) findViewById(R.id.img_photo);

        // progress loader
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);

        // error text
        errorText = (TextView) findViewById(R.id.tv_img_error);
        errorText.setTypeface(regularTypeface);

        findViewById(R.id.icon_done).setOnClickListener(this);
        findViewById(R.id.icon_rotate).setOnClickListener(this);

        // init layout params
        defaultInfoParams = (RelativeLayout.LayoutParams) infoText
                .getLayoutParams();
        // Alternate placement for the info text: full width, fixed height, pinned to the bottom
        // with margins. It is used while the banner is hidden.
        bottomInfoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(
                        R.dimen.height_child_listen_music));
        bottomInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomInfoParams.bottomMargin = getResources()
                .getDimensionPixelOffset(
                        R.dimen.activity_vertical_margin);
        // margin
        bottomInfoParams.leftMargin = getResources()
                .getDimensionPixelOffset(
                        R.dimen.size_img_medium);
        bottomInfoParams.rightMargin = getResources()
                .getDimensionPixelOffset(
                        R.dimen.size_img_medium);

        // ad banner
        loadAdBanner();

        loadPhoto();

    }

    @Override
    public void showAdBanner() {
        super.showAdBanner();
        // The banner is showing, so the info text returns to its layout-file position.
        infoText.setLayoutParams(defaultInfoParams);

    }

    @Override
    public void hideAdBanner() {
        super.hideAdBanner();
        // The banner is gone, so the info text moves down to the bottom.
        infoText.setLayoutParams(bottomInfoParams);
    }


    private void loadPhoto() {
        // show progress bar
        progressBar.setVisibility(View.VISIBLE);
        // hide error
        errorText.setVisibility(View.GONE);

        // Results are JPEG and capped at 1000x1000 px.
        cropView.setCompressFormat(Bitmap.CompressFormat.JPEG);

        // max result size
        cropView.setOutputMaxSize(1000,
                1000);


        // set crop ration
        if (ratioW == 16 && ratioH == 9) {
            // Only these exact pairs pick a preset; 2:2 matches SQUARE through the equality test,
            // while something like 3:2 leaves the crop view's own default mode.
            cropView.setCropMode(CropImageView.CropMode.RATIO_16_9);
        } else if (ratioW == 9 && ratioH == 16) {
            cropView.setCropMode(CropImageView.CropMode.RATIO_9_16);
        } else if (ratioW == 4 && ratioH == 3) {
            cropView.setCropMode(CropImageView.CropMode.RATIO_4_3);
        } else if (ratioW == 3 && ratioH == 4) {
            cropView.setCropMode(CropImageView.CropMode.RATIO_3_4);
        } else if (ratioW == ratioH) { // square
            cropView.setCropMode(CropImageView.CropMode.SQUARE);
        }

        // load original image
        cropView.loadImage(Uri.fromFile(new File(imagePath)),
                new CropLoadListener() {

                    @Override
                    public void onSuccess() {
                        // The info text is shown only after a successful load.
                        infoText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        errorText.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * No result is set, so the caller gets RESULT_CANCELED, Android's default.
     */
    public void closeWithoutResult() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithoutResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The input image is deleted however the screen closes, including after a successful save.
        removeFile(imagePath);
        try {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                closeWithoutResult();
                break;

            case R.id.icon_rotate:
                // Each tap turns the image a further 90 degrees.
                cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D, 300);
                break;
            case R.id.icon_done:
                saveCroppedPhoto();
                break;
            default:
                break;
        }
    }

    /**
     * save the cropped image and return its path as result
     */
    private void saveCroppedPhoto() {
        try {
            File dir = dataManager.getStorageDir(this, false);
            // When the directory does not exist, nothing is saved and the screen stays open.
            if (dir.exists() && dir.isDirectory()) {
                // show saving dialog
                showLoading();
                // generate photo path
                File file = new File(dir, filePrefix + "_"
                        + System.currentTimeMillis() + ".jpg");
                // save picture
                cropView.cropAndSave(Uri.fromFile(file), null,
                        new CropSaveListener() {

                            @Override
                            public void onSuccess(Uri uri) {
                                try {
                                    // Converting the Android Uri to java.net.URI lets File build
                                    // the absolute path that is returned.
                                    URI savedUri = new URI(uri.toString());
                                    File savedFile = new File(savedUri);

                                    // remove progress
                                    hideLoading();

                                    Intent intent = new Intent();
                                    intent.putExtra("data",
                                            savedFile.getAbsolutePath());
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                    // A malformed saved URI is reported as a cancel with an empty
                                    // intent.
                                    Intent intent1 = new Intent();
                                    setResult(RESULT_CANCELED, intent1);
                                    finish();
                                }

                            }

                            @Override
                            public void onError() {
                                hideLoading();

                                // A failed save also returns RESULT_CANCELED and closes the
                                // screen.
                                Intent intent = new Intent();
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayingChanged(boolean isplaying) {
        if (isplaying) {
            // Reloads the banner whenever playback starts, as CameraActivity does.
            loadAdBanner();
        }
    }

}
