/*
 * Shows the current theme's background images in a grid and stores the one the user taps as the
 * app background. onCreate only sets the layout and calls loadConfigAndShow, so the grid is built
 * in onConfigReady, once the library and themes are loaded. The tap handler reads the same files
 * list the adapter draws from, so a grid position is the list index. Choosing an image, the
 * toolbar home arrow and the back key all end in backToThemes, which starts ThemeActivity with
 * slide animations.
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import unnamed.ActivityTransition;
import unnamed.PreferenceStore;
import unnamed.SettingItem;

/**
 * Grid of the built-in backgrounds of the current theme (assets themes/&lt;theme id&gt;/). The stored
 * one is framed; a tap stores the chosen one as the background. Every way out returns to
 * ThemeActivity, which was closed when this screen opened.
 */
public class BackgroundSelectActivity extends DBFragmentActivity implements AdapterView.OnItemClickListener {

    public static final String TAG = BackgroundSelectActivity.class.getSimpleName();
    /**
     * Set in onConfigReady from dataManager. The adapter's count, items and ids come straight from
     * this list, so the grid position passed to onItemClick indexes it directly.
     */
    private ArrayList<SettingItem> files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_select);
        // No views are filled here: loadConfigAndShow calls onConfigReady at once when themes are
        // already loaded, or after the background loading otherwise.
        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        super.onConfigReady();
        setupToolbar();
        // setupToolbar above installs the toolbar as the support action bar and creates
        // backArrowIcon, so these calls must follow it or they would meet a null action bar and
        // icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
        setActionBarTitle(R.string.title_change_background);
        initBackground();
        screenName = "BackgroundSelectScreen";

        // The theme files must be loaded before getThemeFiles reads them, or the list may be
        // missing or stale.
        dataManager.loadThemeFiles(this);
        files = dataManager.getThemeFiles();

        TextView emptyView = (TextView) findViewById(R.id.tv_no_result);
        emptyView.setTypeface(regularTypeface);
        emptyView.setTextColor(textHeadlineColor);
        // Null and empty lists both show the "no result" text.
        emptyView.setVisibility(files != null && files.size() > 0 ? View.GONE : View.VISIBLE);

        GridView gridView = (GridView) findViewById(R.id.grid_background);
        // With no files, the grid gets neither adapter nor click listener, so onItemClick can
        // never index a null or empty list.
        if (files != null && files.size() > 0) {
            gridView.setAdapter(new BackgroundAdapter());
            gridView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the same string the adapter hands to ImageLoader. loadBackground later uses it as
        // is when it contains "://", and as a file path otherwise.
        PreferenceStore.setThemes(this, files.get(position).getName());
        backToThemes();
    }

    /**
     * Shared by the item tap, the home arrow and the back key, so every exit from this screen goes
     * the same way.
     */
    private void backToThemes() {
        ActivityTransition.startWithTransition(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true,
                new Intent(this, ThemeActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backToThemes();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true here bypasses the base class's onKeyDown, so the exit-confirm dialog
        // never appears on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToThemes();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One thumbnail per file, loaded from its assets:// address; the stored one gets an accent frame.
     */
    private class BackgroundAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which holds only while files stays unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a new row is inflated; a recycled row is reused and fully reset below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_screens_background, parent, false);
            }
            SettingItem item = files.get(position);
            // Colour 0 is transparent, so a recycled row that earlier showed the accent frame
            // loses it when its new item is not enabled.
            convertView.setBackgroundColor(item.isEnabled() ? accentColor : 0);
            ImageLoader.getInstance().displayImage(item.getName(),
                    (ImageView) convertView.findViewById(R.id.img_background), imageOptions);
            return convertView;
        }
    }
}
