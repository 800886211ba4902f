/*
 * An image picker. It lists the device's image albums, shows the images of a tapped album in a
 * grid, and returns the chosen paths as the activity result. onCreate reads the extras "max"
 * (default 1) and "singleChoice" (default true) before calling loadConfigAndShow, and the views,
 * menu colors and album loading are set up in onConfigReady. Albums and their images are queried
 * on a thread pool, and the volatile destroyed flag plus a lock on the album list coordinate that
 * work with onDestroy. Selection is counted in selectedCount, which is clamped between 0 and
 * maxSelection and drives the adapter's mode and the visibility of the done action.
 */
package com.elverel.musicplayervideo.media.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.CircularProgressBar;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AlbumListAdapter;
import unnamed.ImageAlbum;
import unnamed.MediaItem;
import unnamed.MediaStoreQuery;
import unnamed.PhotoGalleryAdapter;
import unnamed.ThreadPool;

/**
 * Photo gallery, shows the image albums on the device and the images of a
 * chosen album.
 */
public class GalleryActivity extends DBFragmentActivity implements
        DBFragmentActivity.PlayingStateListener {
    // ==========================================================================
    // Constants
    // ==========================================================================

    public static final String LOG_TAG = GalleryActivity.class
            .getSimpleName();
    // ==========================================================================
    // Fields
    // ==========================================================================
    private ArrayList<ImageAlbum> albums = null;
    /**
     * The images of the album now shown in the grid; single-choice returns pick from this list.
     */
    private ArrayList<MediaItem> currentImages;
    private TextView resultText;
    private GridView imageGrid;
    private ListView albumList;
    private AlbumListAdapter albumAdapter;
    private PhotoGalleryAdapter imageAdapter;
    private DisplayImageOptions displayOptions;
    private CircularProgressBar progressBar;
    private ImageAlbum selectedAlbum;
    /**
     * Read from the "singleChoice" extra, and true when the extra is missing.
     */
    private boolean singleChoice;
    private int maxSelection;
    /**
     * Clamped to the range 0 to maxSelection by the selection listener and by goBack.
     */
    private int selectedCount;
    /**
     * Kept from onCreateOptionsMenu; setDoneVisible does nothing until it is set.
     */
    private Menu optionsMenu;
    /**
     * Volatile because the pool thread reads it while the UI thread sets it.
     */
    private volatile boolean destroyed;

    // ==========================================================================
    // Methods for/from SuperClass/Interfaces
    // ==========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gallery);
        Intent intent = getIntent();
        if (intent != null) {
            maxSelection = intent.getIntExtra("max", 1);
            singleChoice = intent.getBooleanExtra("singleChoice",
                    true);
        }
        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        super.onConfigReady();
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.title_gallery);
        getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
        initBackground();
        resultText = (TextView) findViewById(R.id.tv_result);
        resultText.setTypeface(regularTypeface);
        resultText.setTextColor(textHeadlineColor);

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_img_def).resetViewBeforeLoading(false)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
        imageGrid = (GridView) findViewById(R.id.grid_image);
        albumList = (ListView) findViewById(R.id.list_album);
        albumList.setDivider(new ColorDrawable(themeConfig.getDividerColor()));
        albumList.setDividerHeight(getResources().getDimensionPixelOffset(
                R.dimen.devider));
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);
        progressBar.setColor(accentColor);
        screenName = "GalleryScreen";
        registerPlayerCallback(this);
        loadAdBanner();
        loadAlbums();
    }

    /**
     * Album and image queries run on the pool thread, and binding happens on the UI thread.
     * destroyed is checked in both places, so a finished activity's views are left alone, and before
     * each album's query, so onDestroy waits for one query at most. The lock on the loaded list is
     * shared with onDestroy, which releases and clears the same list.
     */
    private void loadAlbums() {
        progressBar.setVisibility(View.VISIBLE);
        resultText.setVisibility(View.GONE);
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<ImageAlbum> found = MediaStoreQuery
                        .getImageAlbums(GalleryActivity.this);
                // Published before the image queries run, so onDestroy can already see and release
                // this list.
                albums = found;

                if (!destroyed && found != null && found.size() > 0) {
                    synchronized (found) {
                        for (ImageAlbum album : found) {
                            if (destroyed) break;
                            ArrayList<MediaItem> images = MediaStoreQuery
                                    .getImagesInAlbum(GalleryActivity.this,
                                            album.getBucketId());
                            if (images != null)
                                album.setImages(images);
                        }
                    }
                }

                // Posted even after destroy, so the progress bar is always hidden, while the views
                // are bound only for a live activity.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (!destroyed) {
                            if (albums == null || albums.size() == 0) {
                                resultText.setVisibility(View.VISIBLE);
                            } else {
                                albumAdapter = new AlbumListAdapter(
                                        GalleryActivity.this,
                                        albums,
                                        regularTypeface, displayOptions);
                                albumList.setAdapter(albumAdapter);
                                albumList
                                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(
                                                    AdapterView<?> parent,
                                                    View view,
                                                    int position, long id) {
                                                // The click position indexes the same list that was
                                                // handed to the adapter.
                                                selectedAlbum = albums
                                                        .get(position);
                                                showAlbum(selectedAlbum);
                                            }
                                        });
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Shows the album's images from the query made in loadAlbums. An album with no images hides
     * the done action and shows the empty-result text.
     */
    private void showAlbum(ImageAlbum album) {
        getSupportActionBar().setTitle(album.getName());
        albumList.setVisibility(View.GONE);
        imageGrid.setVisibility(View.VISIBLE);
        currentImages = album.getImages();
        if (currentImages != null && currentImages.size() > 0) {
            imageAdapter = new PhotoGalleryAdapter(
                    GalleryActivity.this, currentImages,
                    displayOptions);
            imageGrid.setAdapter(imageAdapter);
            imageAdapter
                    .setOnPhotoSelectedListener(new PhotoGalleryAdapter.PhotoSelectionListener() {
                        @Override
                        public void onPhotoSelected(MediaItem item,
                                                    boolean select) {
                            // A deselect decrements the count, floored at 0. A select increments
                            // it, capped at maxSelection: with a maximum of 3 and 3 already
                            // chosen, the count stays at 3.
                            if (!select) {
                                selectedCount--;
                                if (selectedCount <= 0) {
                                    selectedCount = 0;
                                }
                                item.setSelected(false);

                            } else {
                                selectedCount++;
                                if (selectedCount >= maxSelection){
                                    selectedCount = maxSelection;
                                }
                                item.setSelected(true);
                            }
                            updateSelectionState();
                        }
                    });
            updateSelectionState();
            resultText.setVisibility(View.GONE);
        } else {
            setDoneVisible(false);
            resultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In single-choice mode the first selected image's path is returned as extra "data" with
     * RESULT_OK, and the activity finishes. In multi-choice mode the paths of the images selected
     * in every album are returned as the string list "data".
     */
    public void returnSelection() {
        // Multi-choice walks every album, because selections made in other albums survive goBack.
        if (!singleChoice) {
            ArrayList<String> paths = new ArrayList<>();
            for (ImageAlbum album : albums)
                for (MediaItem image : album.getImages())
                    if (image.isSelected()) paths.add(image.getPath());
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("data", paths));
            finish();
        } else if (currentImages != null && currentImages.size() > 0) {
            // The loop stops at the first selected image. If none is selected, no result is set
            // and the activity stays open.
            Iterator<MediaItem> iterator = currentImages.iterator();
            MediaItem item;
            while (iterator.hasNext()) {
                item = iterator.next();
                if (item.isSelected()
                        && singleChoice) {
                    Intent data = new Intent();
                    data.putExtra("data",
                            item.getPath());
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * In multi-choice, toggling is allowed while the count is below the maximum: with a maximum of
     * 3, a count of 2 gives true and a count of 3 gives false. The done action shows whenever the
     * count is above 0.
     */
    private void updateSelectionState() {
        if (imageAdapter != null)
            if (!singleChoice) {
                imageAdapter.setToggleMode(selectedCount < maxSelection);
            } else {
                imageAdapter.setSingleSelect(true);
            }
        setDoneVisible(selectedCount > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            case R.id.action_done:
                returnSelection();
                break;
        }
        // The item is handled here and then still passed to the superclass, whose return value is
        // used.
        return super.onOptionsItemSelected(item);
    }

    public void setDoneVisible(boolean visible) {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_done).setVisible(visible);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        // The done icon is tinted with the theme's icon color and placed on the menu's first item.
        // It stays hidden until something is selected.
        Drawable drawable = getResources().getDrawable(
                R.drawable.ic_done_white_24dp);
        drawable.setColorFilter(themeConfig.getIconColor(),
                PorterDuff.Mode.SRC_ATOP);
        menu.getItem(0).setIcon(drawable);
        optionsMenu = menu;
        setDoneVisible(false);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back goes through goBack, so leaving an album returns to the album list
        // instead of closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            handled = true;
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    protected void onDestroy() {
        // destroyed is set before the lock is taken. A pool thread inside the album loop therefore
        // stops after its current query and lets go of the lock, and only then are the albums
        // released and cleared.
        super.onDestroy();
        displayOptions = null;
        destroyed = true;
        try {
            if (albums != null)
                synchronized (albums) {
                    for (ImageAlbum album : albums)
                        album.release();
                    albums.clear();
                    albums = null;
                }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ==========================================================================
    // Methods
    // ==========================================================================
    private void goBack() {
        if (imageGrid.getVisibility() == View.VISIBLE) {
            getSupportActionBar().setTitle(R.string.title_gallery);
            setDoneVisible(false);
            imageGrid.setVisibility(View.GONE);
            albumList.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.GONE);

            if (singleChoice) {
                if (imageAdapter != null)
                    imageAdapter.clearSelection();
                selectedCount--;
                if (selectedCount <= 0) {
                    selectedCount = 0;
                }
            }
            updateSelectionState();
            imageGrid.setAdapter(null);
            imageAdapter = null;
        } else {
            destroyed = true;
            finish();
        }
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        // The banner is reloaded only when playback starts.
        if (isPlaying)
            loadAdBanner();
    }
}
