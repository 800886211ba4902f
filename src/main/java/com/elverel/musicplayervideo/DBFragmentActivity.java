/*
 * Base activity that gives every screen its theme colours, typefaces, image options and a
 * registered player receiver before subclass code runs. Subclasses override onConfigReady and call
 * super first, so the colours are read again from the loaded theme before views are built.
 * Commands go to MusicService as startService intents whose action is the package name plus a
 * suffix such as ".action.ACTION_SEEK". Status returns as broadcasts whose "action" extra the
 * receiver strips of that prefix before handing it to onBroadcastAction and to the one registered
 * PlayingStateListener. sendBroadcastAction uses the same channel, so a screen's own favourite and
 * playlist notices also reach itself. The background picture flow runs through onActivityResult:
 * picked photo, then crop, then the stored path.
 */
package com.elverel.musicplayervideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elverel.musicplayervideo.fragment.FragmentPlayerListSongs;
import com.elverel.musicplayervideo.media.activity.CameraActivity;
import com.elverel.musicplayervideo.media.activity.CropPhotoActivity;
import com.elverel.musicplayervideo.media.activity.GalleryActivity;
import com.elverel.musicplayervideo.playerservice.MusicService;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.MaterialRippleLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.Callback;
import unnamed.CloudPlaylist;
import unnamed.ColorTheme;
import unnamed.IntentUtils;
import unnamed.Logger;
import unnamed.MusicLibrary;
import unnamed.NetworkUtils;
import unnamed.PlaybackManager;
import unnamed.PlayerCallback;
import unnamed.PreferenceStore;
import unnamed.SearchCallback;
import unnamed.StringUtils;
import unnamed.ThreadPool;

/**
 * Base of every screen. After onCreate the library, the colour theme, its colours and the
 * typefaces are ready; screens that build their views from the theme call loadConfigAndShow and do
 * so in onConfigReady. It also holds what the screens share: the toolbar, the background image,
 * the content fragments of MainActivity, the search menu, the commands to MusicService and the one
 * broadcast channel on which the service reports its status and the screens tell each other about
 * favourites and playlists, the common dialogs, ads and the premium prompt.
 */
public class DBFragmentActivity extends AppCompatActivity implements AppConstants {
    public static final String TAG = DBFragmentActivity.class.getSimpleName();
    /**
     * The three request codes pick the branch in onActivityResult: the premium screen, a picked or
     * taken photo, or a cropped photo.
     */
    private static final int REQUEST_PREMIUM = 10002, REQUEST_PHOTO = 10003, REQUEST_CROP = 10004;
    /**
     * Static, so a loaded interstitial outlives the screen that began loading it and is shared by
     * every screen. It is built on the application context for that reason.
     */
    private static InterstitialAd interstitialAd;

    /** Told when the service starts (true) or pauses or stops (false) playback. */
    public interface PlayingStateListener {
        void onPlayingChanged(boolean playing);
    }

    /** State that outlives one player screen: the exit interstitial is shown once per process. */
    public static class AppState {
        /**
         * Static, unlike fromMain: setting it through any AppState instance changes it for all of
         * them in the process.
         */
        private static boolean adShown;
        private boolean fromMain;

        /** Notes whether MainActivity was alive when the screen started. */
        public void attach(Activity activity) {
            // The activity argument is not used; the answer comes only from whether the
            // MusicLibrary singleton reports itself initialized.
            fromMain = MusicLibrary.getInstance().isInitialized();
        }

        public boolean isAdShown() {
            return adShown;
        }

        public void setAdShown(boolean shown) {
            adShown = shown;
        }

        public boolean isFromMain() {
            return fromMain;
        }
    }

    /**
     * All of these are set in onCreate through readTheme and the typeface calls. backArrowIcon and
     * menuIcon stay null until setupToolbar runs.
     */
    public MusicLibrary dataManager;
    public ColorTheme themeConfig;
    public int primaryColor, primaryDarkColor, accentColor, textHeadlineColor, textBodyColor;
    public Typeface regularTypeface, boldTypeface, lightTypeface, italicTypeface;
    public Drawable backArrowIcon, menuIcon;
    /** Analytics name of the screen. */
    public String screenName;
    /** The content fragments: those added by showFragment, or the player's pages. */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Caches images in memory and on disk and honours EXIF orientation, so photos are shown the
     * right way up.
     */
    public DisplayImageOptions imageOptions;
    public ViewGroup adLayout;
    public AppState appState = new AppState();
    public SearchView searchView;
    public EditText searchEditText;

    /**
     * Null until setupSearchMenu runs; focusSearch and closeSearch check it for that reason.
     */
    private MenuItem searchItem;
    /**
     * A single slot: each registerPlayerCallback replaces the previous listener, and null switches
     * the forwarding off.
     */
    private PlayingStateListener playerListener;
    private MaterialDialog loadingDialog;
    private boolean exitConfirmEnabled;
    /**
     * Created lazily by registerNetworkListener; onDestroy unregisters it only when it exists.
     */
    private BroadcastReceiver networkReceiver;
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing extra into the text "null", so startsWith below
            // cannot throw.
            String action = String.valueOf(intent.getStringExtra("action"));
            // With package name p, the action p + ".action.PLAY" becomes ".action.PLAY". Actions
            // without the prefix pass unchanged.
            if (action.startsWith(getPackageName())) {
                action = action.substring(getPackageName().length());
            }
            // Every broadcast reaches onBroadcastAction first, before any listener sees it.
            onBroadcastAction(action, intent.getStringExtra("data"));
            // Only these three reach the plain listener: PLAY gives true, PAUSE and STOP give
            // false.
            if (".action.PLAY".equals(action) || ".action.PAUSE".equals(action) || ".action.STOP".equals(action)) {
                if (playerListener != null) {
                    playerListener.onPlayingChanged(".action.PLAY".equals(action));
                }
            }
            // A listener that is also a PlayerCallback gets both calls for PLAY, PAUSE and STOP:
            // onPlayingChanged above and the finer event here.
            if (playerListener instanceof PlayerCallback) {
                PlayerCallback callback = (PlayerCallback) playerListener;
                switch (action) {
                    case ".action.PLAY":
                    case ".action.PAUSE":
                    case ".action.NEXT":
                        // NEXT carries no play state, so PlaybackManager is asked. PAUSE gives
                        // false; NEXT while playing gives true; NEXT while paused gives false.
                        callback.onPlaybackStateChanged(".action.PLAY".equals(action)
                                || (".action.NEXT".equals(action) && PlaybackManager.getInstance().isPlaying()));
                        break;
                    case ".action.STOP":
                        callback.onPlaybackStopped();
                        break;
                    case ".action.LOADING":
                        callback.onTrackLoading();
                        break;
                    case ".action.DIMISS_LOADING":
                        callback.onTrackLoaded();
                        break;
                    case ".action.UPDATE_POS":
                        // -1 stands for a missing "value" extra.
                        callback.onPositionChanged(intent.getIntExtra("value", -1));
                        break;
                    case ".action.UPDATE_STATUS":
                        callback.onPlayModeChanged();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = MusicLibrary.getInstance();
        // Runs before any theme is loaded as well; readTheme then falls back to the stored
        // colours.
        readTheme();
        regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        italicTypeface = Typeface.create("sans-serif", Typeface.ITALIC);
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        IntentFilter filter = new IntentFilter(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering to this
        // receiver. Older versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so an activity never outlives its receiver.
        unregisterReceiver(playerReceiver);
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        // A dialog still showing when its activity is destroyed would leak its window. Clearing
        // the field stops a later showLoading from reusing it.
        hideLoading();
        loadingDialog = null;
    }

    /** The current theme and its colours; stored colours, then defaults, while no theme is loaded. */
    private void readTheme() {
        // Runs in onCreate and again in onConfigReady. themeConfig may be null the first time,
        // when themes are not loaded yet.
        themeConfig = dataManager.getCurrentTheme(this);
        ColorTheme t = themeConfig;
        // Each colour falls back from the theme's value, or the stored one when there is no theme,
        // to a resource default. color() treats 0 as unset, so a theme colour of 0 also ends at
        // the resource.
        primaryColor = color(t != null ? t.getColorMain() : PreferenceStore.getColorMain(this), R.color.main_color);
        primaryDarkColor = color(t != null ? t.getColorMainDark() : PreferenceStore.getColorMainDark(this), R.color.main_color_dark);
        accentColor = color(t != null ? t.getColorAccent() : PreferenceStore.getColorAccent(this), R.color.main_color_accent);
        textHeadlineColor = color(t != null ? t.getTextColor() : PreferenceStore.getTextColor(this), R.color.base_text_headline);
        textBodyColor = color(t != null ? t.getBodyColor() : PreferenceStore.getBodyColor(this), R.color.base_text_body);
    }

    private int color(int value, int defaultRes) {
        return value != 0 ? value : getResources().getColor(defaultRes);
    }

    private int iconColor() {
        // Toolbar title, icons and search text use the theme's icon colour, or the headline text
        // colour without a theme.
        return themeConfig != null ? themeConfig.getIconColor() : textHeadlineColor;
    }

    /**
     * Runs onConfigReady once on the UI thread. When the themes are not loaded (the process was
     * restarted on this screen), the startup loading of SplashActivity runs first, off the UI thread.
     */
    public void loadConfigAndShow() {
        // A non-null theme list means startup loading has already run, so onConfigReady runs
        // synchronously.
        if (dataManager.getThemes() != null) {
            onConfigReady();
            return;
        }
        // The image loader is set up on the UI thread before the background work, so screens can
        // display images once onConfigReady runs.
        dataManager.initImageLoader(this);
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The five loads run in this order on one pool thread; onConfigReady is reached
                // only after all of them return.
                dataManager.migrateFiles(DBFragmentActivity.this);
                dataManager.loadDatabase(DBFragmentActivity.this);
                dataManager.loadThemeFiles(DBFragmentActivity.this);
                dataManager.loadLibrary(DBFragmentActivity.this);
                dataManager.loadPlaylists(DBFragmentActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left during loading; a finishing activity skips
                        // building its views.
                        if (!isFinishing()) {
                            onConfigReady();
                        }
                    }
                });
            }
        });
    }

    /** The theme is loaded: reads it and its colours. Subclasses build their views after this. */
    protected void onConfigReady() {
        // Subclasses call this through super first, so the colours of the now loaded theme are in
        // place before their views are built.
        readTheme();
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(primaryColor);
        toolbar.setTitleTextColor(iconColor());
        toolbar.setSubtitleTextColor(iconColor());
        setSupportActionBar(toolbar);
        // mutate() gives this screen its own copy, so the colour filter does not change other
        // users of the same drawable resource.
        backArrowIcon = AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material).mutate();
        backArrowIcon.setColorFilter(iconColor(), PorterDuff.Mode.SRC_ATOP);
        menuIcon = AppCompatResources.getDrawable(this, R.drawable.ic_menu_white_24dp).mutate();
        menuIcon.setColorFilter(iconColor(), PorterDuff.Mode.SRC_ATOP);
        updateStatusBarColor();
    }

    public void setActionBarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void updateStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(primaryDarkColor);
        }
    }

    public void setupActionBarElevation() {
        // 4 dp in pixels: at density 2.0 the elevation is 8 px.
        getSupportActionBar().setElevation(4 * getResources().getDisplayMetrics().density);
    }

    /** No toolbar shadow, so a tab strip below looks joined to it. */
    public void resetActionBarElevation() {
        getSupportActionBar().setElevation(0);
    }

    /** The tab labels are icon glyphs, so they need the icon font. */
    public void setTabTypeface(TabLayout tabs, Typeface typeface) {
        // The TabLayout's first child holds one ViewGroup per tab; each TextView inside a tab gets
        // the typeface.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) strip.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++) {
                if (tab.getChildAt(j) instanceof TextView) {
                    ((TextView) tab.getChildAt(j)).setTypeface(typeface);
                }
            }
        }
    }

    /**
     * Tints the image drawableRes and shows it in an ImageView. Does nothing when this screen has no
     * such ImageView.
     */
    public void tintViewById(int viewId, int color, int drawableRes, boolean flag) {
        View view = findViewById(viewId);
        if (view instanceof ImageView) {
            Drawable drawable = AppCompatResources.getDrawable(this, drawableRes);
            if (drawable != null) {
                drawable = drawable.mutate();
                // SRC_ATOP keeps the image's alpha shape and replaces its colour with the given
                // one.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    }

    /** Tints a list divider with the theme's divider colour. */
    public void tintDrawable(Drawable drawable) {
        // Uses the theme's divider colour, or the body text colour when no theme is loaded.
        drawable.setColorFilter(themeConfig != null ? themeConfig.getDividerColor() : textBodyColor, PorterDuff.Mode.SRC_ATOP);
    }

    /** Styles the ripple layout; its child, whose id the listener switches on, gets the clicks. */
    public void setRippleClick(int viewId, View.OnClickListener listener) {
        setRippleClick(findViewById(viewId), listener);
    }

    public void setRippleClick(View rippleView, View.OnClickListener listener) {
        // The view must be a MaterialRippleLayout, or this cast throws.
        MaterialRippleLayout ripple = (MaterialRippleLayout) rippleView;
        ripple.setRippleColor(getResources().getColor(R.color.db_ripple_material_dark));
        if (listener != null) {
            // A null listener still applies the ripple colour but leaves the child's click
            // handling as it was.
            ripple.getChildAt(0).setOnClickListener(listener);
        }
    }

    public void setPluralText(int singularRes, int pluralRes, int count, TextView textView) {
        // Only a count of exactly 1 uses the singular text; 0 and 2 both use the plural, with the
        // count passed to the format.
        textView.setText(String.format(getString(count == 1 ? singularRes : pluralRes), count));
    }

    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public String formatDuration(long ms) {
        // 3,725,000 ms gives s = 3725, which is "1:02:05"; 65,000 ms gives "01:05".
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** Shows the stored background: a theme image (an image URI), a picture file, or none. */
    public void initBackground() {
        loadBackground(PreferenceStore.getThemes(this));
    }

    /** Stores the current theme's image as the background the first time, when none was ever set. */
    public void saveDefaultBackground() {
        // Only a null raw value counts as never set, so any value already stored, whatever it is,
        // keeps this from overwriting it.
        if (PreferenceStore.getPreference(this, "themes", null) == null && themeConfig != null) {
            PreferenceStore.setThemes(this, themeConfig.getThemeName());
        }
    }

    public void loadBackground(String name) {
        if (StringUtils.isEmpty(name)) {
            // No picture: the theme's dark colour, on which its text colours are readable.
            getWindow().setBackgroundDrawable(new ColorDrawable(primaryDarkColor));
        } else {
            ImageLoader.getInstance().loadImage(name.contains("://") ? name : "file://" + name,
                    new ImageSize(getScreenWidth(), getScreenHeight()), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            // Only a successful load replaces the window background; on failure
                            // the previous one stays.
                            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    });
        }
    }

    /** A new background from the camera or the gallery; the picture is then cropped to a portrait screen's shape (9:16). */
    public void showPhotoOptions() {
        dialogBuilder().title(R.string.title_add_your_background)
                .items(getString(R.string.base_take_photo), getString(R.string.title_gallery))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Item 0 is the camera entry and item 1 the gallery, in the order they are
                        // listed above.
                        if (which == 0) {
                            startActivityForResult(new Intent(DBFragmentActivity.this, CameraActivity.class)
                                    .putExtra("ratio_w", 9).putExtra("ratio_h", 16), REQUEST_PHOTO);
                        } else {
                            openGallery();
                        }
                    }
                }).show();
    }

    public void openGallery() {
        // Limits the gallery to picking one photo.
        startActivityForResult(new Intent(this, GalleryActivity.class).putExtra("max", 1)
                .putExtra("singleChoice", true), REQUEST_PHOTO);
    }

    /** Deletes a file, but only one inside the app's own store folder (never a user's photo). */
    public void removeFile(String path) {
        File dir = dataManager.getStorageDir(this, false);
        // The separator is appended so a sibling folder sharing the prefix, such as
        // ".../store2/a.jpg" against ".../store", does not match.
        if (path != null && dir != null && path.startsWith(dir.getAbsolutePath() + File.separator)) {
            new File(path).delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The premium result is judged by the stored premium flag, not by resultCode.
        if (requestCode == REQUEST_PREMIUM) {
            if (PreferenceStore.isPremium(this)) {
                onPurchaseDone();
            }
        } else if (resultCode == RESULT_OK && data != null && data.getStringExtra("data") != null) {
            String path = data.getStringExtra("data");
            if (requestCode == REQUEST_PHOTO) {
                // A picked photo goes on to cropping at 9:16, whose result comes back under
                // REQUEST_CROP.
                startActivityForResult(new Intent(this, CropPhotoActivity.class).putExtra("path", path)
                        .putExtra("prefix", "background").putExtra("ratio_w", 9)
                        .putExtra("ratio_h", 16), REQUEST_CROP);
            } else if (requestCode == REQUEST_CROP) {
                // The old background is removed before the new path is stored, but removeFile
                // deletes it only when it lies in the app's store folder, so theme images survive.
                removeFile(PreferenceStore.getThemes(this));
                PreferenceStore.setThemes(this, path);
                initBackground();
            }
        }
    }

    public void initFragmentList() {
        // Only the list is cleared; fragments already in the fragment manager stay.
        fragments.clear();
    }

    /** Adds a fragment over the one with the given id, which is hidden, keeping its views. */
    public void showFragment(String tag, int containerId, String fragmentClass, int hideFragmentId, Bundle args) {
        addFragment(tag, containerId, fragmentClass, getSupportFragmentManager().findFragmentById(hideFragmentId), args);
    }

    public void showFragment(String tag, int containerId, String fragmentClass, String hideFragmentTag, Bundle args) {
        addFragment(tag, containerId, fragmentClass, getSupportFragmentManager().findFragmentByTag(hideFragmentTag), args);
    }

    private void addFragment(String tag, int containerId, String fragmentClass, Fragment hidden, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, fragmentClass, args);
        // add, not replace, so the hidden fragment keeps its state and view and returns when this
        // one is popped.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag);
        if (hidden != null) {
            transaction.hide(hidden);
        }
        // commitAllowingStateLoss lets this run even after state is saved, at the risk of the
        // transaction being lost on restore. The immediate execution attaches the fragment before
        // it joins the list.
        transaction.addToBackStack(tag).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        fragments.add(fragment);
    }

    /** Removes the last fragment added (callers pass a null tag); false when none is left. */
    public boolean popFragment(String tag) {
        // False with an empty back stack lets the caller handle back itself.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }
        // Pops at once so isAdded() is already false for the removed fragment when the list is
        // scanned. The tag argument is not used.
        getSupportFragmentManager().popBackStackImmediate();
        // Walks backwards so removing by index does not skip the next entry.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (!fragments.get(i).isAdded()) {
                fragments.remove(i);
            }
        }
        return true;
    }

    public void refreshFragments() {
        // Only DBFragment instances have refresh; other fragments in the list are passed over.
        for (Fragment fragment : fragments) {
            if (fragment instanceof DBFragment) {
                ((DBFragment) fragment).refresh();
            }
        }
    }

    /** Wires the toolbar's search view to the callback and keeps it in searchView/searchEditText. */
    public void setupSearchMenu(Menu menu, int searchItemId, final SearchCallback callback) {
        searchItem = menu.findItem(searchItemId);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // search_src_text is the AppCompat SearchView's own text field, reached directly to colour
        // it.
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(iconColor());
        searchEditText.setHintTextColor(iconColor());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                callback.onQueryTextSubmit(query);
                // Returning true marks the query as handled, so the SearchView takes no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                callback.onQueryTextChange(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Collapsing the item fires onMenuItemActionCollapse below, so the callback also
                // hears about the close button.
                MenuItemCompat.collapseActionView(searchItem);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the expand or collapse go ahead.
                callback.onSearchOpened();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                callback.onSearchClosed();
                return true;
            }
        });
    }

    public void focusSearch() {
        if (searchItem != null) {
            MenuItemCompat.expandActionView(searchItem);
        }
    }

    public void closeSearch() {
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
        }
    }

    private Intent serviceIntent(String action) {
        // With package name p, ".action.ACTION_SEEK" becomes the action p + ".action.ACTION_SEEK".
        return new Intent(this, MusicService.class).setAction(getPackageName() + action);
    }

    public void sendServiceAction(String action) {
        // Every command is a startService call, which also starts the service when it is not
        // running.
        startService(serviceIntent(action));
    }

    public void sendServiceAction(String action, boolean value) {
        startService(serviceIntent(action).putExtra("value", value));
    }

    public void sendServiceAction(String action, int value) {
        startService(serviceIntent(action).putExtra("value", value));
    }

    public void sendSeekAction(int positionMs) {
        // The position travels as the int "value" extra, in milliseconds.
        sendServiceAction(".action.ACTION_SEEK", positionMs);
    }

    /** The listener gets the service's play state, and its player callbacks if it has them. */
    public void registerPlayerCallback(PlayingStateListener listener) {
        playerListener = listener;
    }

    public void sendBroadcastAction(String action) {
        sendBroadcastAction(action, null);
    }

    /** Tells every open screen, this one included, on the service's status channel. */
    public void sendBroadcastAction(String action, String data) {
        // setPackage limits delivery to this app. The action gets the package prefix that
        // playerReceiver strips again, so receivers see the same suffix the sender passed.
        sendBroadcast(new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER").setPackage(getPackageName())
                .putExtra("action", getPackageName() + action).putExtra("data", data));
    }

    /** A broadcast arrived; action is without the package prefix, data is null for the service's. */
    public void onBroadcastAction(String action, String data) {
    }

    public void onPlaylistsChanged() {
    }

    public void updateCounts() {
    }

    /** Row menu of a track: play next, playlists, favourite, and removal; list is kept in step. */
    public void showSongOptions(View anchor, DBFragment fragment, AudioTrack track, ArrayList<AudioTrack> list) {
        showSongOptions(anchor, fragment, track, list, null);
    }

    public void showSongOptions(View anchor, final DBFragment fragment, final AudioTrack track,
                                final ArrayList<AudioTrack> list, final CloudPlaylist playlist) {
        // List id 1 is the list the favourite item reads and writes. Its state is read once, when
        // the menu opens, and item 3 toggles from that snapshot.
        final boolean favorite = dataManager.containsTrack(1, track.getId());
        PopupMenu popup = new PopupMenu(this, anchor);
        // The item ids 1 to 5 are the cases of the switch below; item 4 exists only when a
        // playlist is given.
        popup.getMenu().add(0, 1, 0, R.string.base_play_next);
        popup.getMenu().add(0, 2, 0, R.string.base_add_to_playlist);
        popup.getMenu().add(0, 3, 0, favorite ? R.string.base_remove_favorite : R.string.base_add_favorite);
        if (playlist != null) {
            popup.getMenu().add(0, 4, 0, R.string.base_remove_from_playlist);
        }
        popup.getMenu().add(0, 5, 0, R.string.base_remove_from_library);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The track id as text is the data of the removal broadcasts, so receivers can
                // drop that track.
                final String id = String.valueOf(track.getId());
                switch (item.getItemId()) {
                    case 1:
                        // The row moves in the player's list only when the queue accepted the
                        // track and the menu came from that list.
                        if (PlaybackManager.getInstance().queueNext(track) && fragment instanceof FragmentPlayerListSongs) {
                            ((FragmentPlayerListSongs) fragment).moveSongToNext(track);
                        }
                        break;
                    case 2:
                        showPlaylistChooser(track, new Callback() {
                            @Override
                            public void onComplete() {
                                sendBroadcastAction(".action.ACTION_ADD_TO_PLAYLIST");
                            }
                        });
                        break;
                    case 3:
                        if (favorite) {
                            dataManager.removeTrackFromList(DBFragmentActivity.this, track, 1, new Callback() {
                                @Override
                                public void onComplete() {
                                    sendBroadcastAction(".action.ACTION_REMOVE_FAVORITE", id);
                                }
                            });
                        } else {
                            dataManager.addTrackToList(DBFragmentActivity.this, track, 1, new Callback() {
                                @Override
                                public void onComplete() {
                                    sendBroadcastAction(".action.ACTION_ADD_FAVORITE");
                                }
                            });
                        }
                        break;
                    case 4:
                        dataManager.removeTrackFromPlaylist(DBFragmentActivity.this, track, playlist, new Callback() {
                            @Override
                            public void onComplete() {
                                sendBroadcastAction(".action.ACTION_DELETE_TO_PLAYLIST", id);
                            }
                        });
                        break;
                    case 5:
                        // Removal runs in order: library and database, favourite notice, playback
                        // queue, the first row with the same id in list, the activity's
                        // PlayerCallback, then the fragment redraw.
                        dataManager.removeTrackEverywhere(DBFragmentActivity.this, track);
                        if (favorite) {
                            sendBroadcastAction(".action.ACTION_REMOVE_FAVORITE", id);
                        }
                        PlaybackManager.getInstance().removeSong(track);
                        // A null list is skipped. Only the first row with a matching id is
                        // removed.
                        for (Iterator<AudioTrack> iterator = list != null ? list.iterator() : null; iterator != null && iterator.hasNext(); ) {
                            if (iterator.next().getId() == track.getId()) {
                                iterator.remove();
                                break;
                            }
                        }
                        if (DBFragmentActivity.this instanceof PlayerCallback) {
                            ((PlayerCallback) DBFragmentActivity.this).onSongDeleted();
                        }
                        fragment.notifyData();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /** Lists the playlists, and "new playlist", and adds the track to the one chosen. */
    public void showPlaylistChooser(final AudioTrack track, final Callback callback) {
        // A null playlist collection is treated as empty, so the dialog then lists only "new
        // playlist".
        final ArrayList<CloudPlaylist> playlists = dataManager.getPlaylists() != null ? dataManager.getPlaylists()
                : new ArrayList<CloudPlaylist>();
        ArrayList<String> names = new ArrayList<String>();
        // Row 0 is "new playlist", so playlist i sits at row i + 1 and is read back as which - 1.
        names.add(getString(R.string.base_new_playlist));
        for (CloudPlaylist playlist : playlists) {
            names.add(playlist.getTitle());
        }
        dialogBuilder().title(R.string.base_add_to_playlist).items(names).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (which > 0) {
                    dataManager.addTrackToPlaylist(DBFragmentActivity.this, track, playlists.get(which - 1), true, callback);
                } else {
                    showPlaylistDialog(false, null, new Callback() {
                        @Override
                        public void onComplete() {
                            // Takes the last element of the list captured above. When
                            // getPlaylists() was null, that list is a fresh empty one, so the
                            // track is not added.
                            if (!playlists.isEmpty()) {
                                dataManager.addTrackToPlaylist(DBFragmentActivity.this, track,
                                        playlists.get(playlists.size() - 1), true, callback);
                            }
                        }
                    });
                }
            }
        }).show();
    }

    /** Asks for a playlist name, then creates the playlist or renames the given one. */
    public void showPlaylistDialog(final boolean rename, final CloudPlaylist playlist, final Callback callback) {
        dialogBuilder().title(rename ? R.string.title_rename_playlist : R.string.base_new_playlist)
                .input(getString(R.string.base_playlist_name), rename ? playlist.getTitle() : "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String name = input.toString().trim();
                        // A name of only spaces is rejected with a toast, and the callback does
                        // not run.
                        if (name.length() == 0) {
                            showShortToast(R.string.info_empty);
                            return;
                        }
                        if (rename) {
                            dataManager.renamePlaylist(DBFragmentActivity.this, playlist, name);
                        } else {
                            // The creation time in milliseconds becomes the playlist's id; the
                            // track list starts empty.
                            CloudPlaylist created = new CloudPlaylist(System.currentTimeMillis(), name);
                            created.setTrackIds(new ArrayList<Long>());
                            dataManager.addPlaylist(DBFragmentActivity.this, created);
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }).positiveText(R.string.title_save).negativeText(R.string.title_cancel).show();
    }

    /** A confirm dialog, not yet shown; callers pass iconRes -1: it has no icon. */
    public Dialog createConfirmDialog(int iconRes, int titleRes, int positiveRes, int negativeRes, int messageRes,
                                      final Callback onPositive, final Callback onNegative) {
        return dialogBuilder().title(titleRes).content(messageRes)
                .positiveText(positiveRes).negativeText(negativeRes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Either callback may be null; the button then only closes the dialog.
                        if (onPositive != null) {
                            onPositive.onComplete();
                        }
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (onNegative != null) {
                            onNegative.onComplete();
                        }
                    }
                }).build();
    }

    protected MaterialDialog.Builder dialogBuilder() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).titleColor(textHeadlineColor)
                .contentColor(textBodyColor).itemsColor(textBodyColor).positiveColor(accentColor)
                .negativeColor(accentColor).widgetColor(accentColor).typeface(regularTypeface, regularTypeface);
        // When primaryDarkColor is 0, the dialog keeps the library's own background.
        if (primaryDarkColor != 0) {
            builder.backgroundColor(primaryDarkColor);
        }
        return builder;
    }

    public void showLoading() {
        // Built once and reused. Not cancelable, so only hideLoading closes it.
        if (loadingDialog == null) {
            loadingDialog = dialogBuilder().content(R.string.base_loading).progress(true, 0).cancelable(false).build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** The next loading indicator is built with the current colours. */
    public void applyProgressDialogTheme() {
        // Dropping the cached dialog makes showLoading build a new one with the current colours.
        hideLoading();
        loadingDialog = null;
    }

    public void showShortToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    public void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** When enabled, a back press that reaches this class asks before leaving the app. */
    public void setExitConfirmEnabled(boolean enabled) {
        exitConfirmEnabled = enabled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only while enabled; a subclass that overrides onKeyDown without calling super never
        // reaches this.
        if (keyCode == KeyEvent.KEYCODE_BACK && exitConfirmEnabled) {
            createConfirmDialog(-1, R.string.app_name, R.string.base_exit, R.string.title_cancel, R.string.base_exit_confirm,
                    new Callback() {
                        @Override
                        public void onComplete() {
                            // onExit runs before finish, so subclasses still have their state.
                            onExit();
                            finish();
                        }
                    }, null).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The app is being left; playback may go on. */
    public void onExit() {
    }

    /** Puts a banner in the screen's ad container, unless the user is premium or offline. */
    public void loadAdBanner() {
        adLayout = (ViewGroup) findViewById(R.id.layout_ad);
        // A screen without an ad container gets nothing, and a container that already holds a
        // banner is left alone.
        if (adLayout == null || adLayout.getChildCount() > 0) {
            return;
        }
        // The container stays hidden until an ad has loaded; the listener below shows it.
        hideAdBanner();
        if (!PreferenceStore.isPremium(this) && NetworkUtils.isNetworkAvailable(this)) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Premium is checked again on load, since a purchase may finish while the ad
                    // is loading.
                    if (!PreferenceStore.isPremium(DBFragmentActivity.this)) {
                        showAdBanner();
                    }
                }
            });
            adLayout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public void showAdBanner() {
        if (adLayout != null) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideAdBanner() {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public void setBannerShown(boolean shown) {
    }

    /** Shows a loaded interstitial (not to premium users); callback runs once, after it or at once. */
    public void showInterstitialAd(final Callback callback) {
        // Only a loaded interstitial is shown, and only to non-premium users; the callback waits
        // for the ad to close.
        if (interstitialAd != null && interstitialAd.isLoaded() && !PreferenceStore.isPremium(this)) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
            interstitialAd.show();
            // Cleared after showing so it is not shown twice, and so the block below starts
            // loading the next one.
            interstitialAd = null;
        } else if (callback != null) {
            // When no ad is shown, the callback runs at once.
            callback.onComplete();
        }
        // Preloads one ad for next time, while online and not premium.
        if (interstitialAd == null && !PreferenceStore.isPremium(this) && NetworkUtils.isNetworkAvailable(this)) {
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /** Every third time an interstitial is offered; the callback always runs once. */
    public void maybeShowInterstitial(Callback callback) {
        // The counter is stored, so it carries across launches: calls 1 and 2 skip, 3 shows, then
        // 6, 9 and so on.
        int count = PreferenceStore.getInterstitialCount(this) + 1;
        PreferenceStore.setInterstitialCount(this, count);
        if (count % 3 == 0) {
            showInterstitialAd(callback);
        } else if (callback != null) {
            callback.onComplete();
        }
    }

    /** Reloads the banner whenever the device gets back online. */
    public void registerNetworkListener(Activity activity) {
        // Created and registered once; later calls do nothing.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        loadAdBanner();
                    }
                }
            };
            // The receiver runs on every connectivity change, and reloads the banner only when a
            // network is available.
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void showPremiumIfNeeded(int source, boolean force) {
        // Only non-premium users see the premium screen; its result returns under REQUEST_PREMIUM.
        if (!PreferenceStore.isPremium(this)) {
            startActivityForResult(new Intent(this, ShowPremiumActivity.class), REQUEST_PREMIUM);
        }
    }

    /** Premium became active. */
    public void onPurchaseDone() {
        hideAdBanner();
    }

    /** Every fifth time, until the user has gone to rate the app, asks for a rating. */
    public void showRateDialog() {
        // The count is stored as text and parsed, so the prompt comes on calls 5, 10, 15 and so
        // on.
        int count = Integer.parseInt(PreferenceStore.getPreference(this, "base_rate_count", "0")) + 1;
        PreferenceStore.putPreference(this, "base_rate_count", String.valueOf(count));
        if (count % 5 == 0 && !PreferenceStore.isRateApp(this)) {
            createConfirmDialog(-1, R.string.base_rate_title, R.string.base_rate_now, R.string.base_rate_later,
                    R.string.base_rate_message, new Callback() {
                        @Override
                        public void onComplete() {
                            IntentUtils.openUrl(DBFragmentActivity.this, String.format(
                                    "https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
                            // Set only when the user chooses to rate, after the store page opens;
                            // "later" keeps the prompt coming back on later multiples of five.
                            PreferenceStore.setRateApp(DBFragmentActivity.this, true);
                        }
                    }, null).show();
        }
    }

    public void logSelectContent(String contentType, String itemId) {
        // Only writes a debug log line.
        Logger.debug(TAG, "select_content " + contentType + " " + itemId);
    }

    public void initAppIndex() {
        // Only logs the screen name set by the subclass, which may still be null.
        Logger.debug(TAG, "app index " + screenName);
    }
}
