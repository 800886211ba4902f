/*
 * Shows a sample home screen painted in a theme chosen by an int extra and lets the user apply or
 * leave it. onCreate only reads the id and calls loadConfigAndShow; the real setup happens in
 * onConfigReady, which swaps the inherited colours for the theme's, saves and blanks the stored
 * theme value, decides between an apply and an upgrade button, and paints the sample through
 * applyThemeColors and updateCounts. applyTheme writes the new settings on a pool thread and
 * returns to ThemeActivity on the UI thread, while cancel and back go through exitToThemes(true).
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverel.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

import unnamed.ActivityTransition;
import unnamed.AudioTrack;
import unnamed.CloudPlaylist;
import unnamed.ColorTheme;
import unnamed.Logger;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;

/**
 * Previews one theme chosen by id and lets the user apply it or cancel. The stored theme value is
 * blanked while previewing and written back on every exit from the preview except applying.
 */
public class PreviewThemeActivity extends DBFragmentActivity implements View.OnClickListener {

  public static final String TAG = PreviewThemeActivity.class.getSimpleName();

  private TextView applyButton;
  private TextView proBadge;
  /**
   * Stays null until onConfigReady finds the theme; the click listeners that lead to applyTheme
   * are attached only after that.
   */
  private ColorTheme theme;
  private int themeId;
  private TextView numberSongText;
  private TextView numberArtistText;
  private TextView numberAlbumText;
  private TextView numberPlaylistText;
  private TextView numberFavoriteText;
  /**
   * Holds the stored theme value read just before it is blanked, for exitToThemes(true) to write
   * back.
   */
  private String originalTheme;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_preview_theme);

    Intent intent = getIntent();
    if (intent != null) {
      // A missing extra leaves the id at -1.
      themeId = intent.getIntExtra("value", -1);
    }

    loadConfigAndShow();
  }

  @Override public void onConfigReady() {
    super.onConfigReady();

    setupToolbar();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    screenName = "PreviewScreen";
    theme = dataManager.findThemeById(themeId);
    if (theme != null) {
      getSupportActionBar().setTitle(theme.getTitle());
      // Overriding these inherited fields and themeConfig comes before the second setupToolbar
      // call and before initBackground and updateStatusBarColor run.
      primaryDarkColor = theme.getColorMainDark();
      primaryColor = theme.getColorMain();
      themeConfig = theme;
      setupToolbar();

      // Saves the stored value before blanking it. exitToThemes(true) writes it back, so every
      // leave path from here on except a completed apply must pass true.
      originalTheme = PreferenceStore.getThemes(this);
      PreferenceStore.setThemes(this, "");

      initBackground();
      // Setting Icon
      menuIcon = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
      menuIcon.setColorFilter(theme.getIconColor(), PorterDuff.Mode.SRC_ATOP);
      getSupportActionBar().setHomeAsUpIndicator(menuIcon);

      updateStatusBarColor();

      TextView cancelButton = (TextView) findViewById(R.id.btn_cancel);
      cancelButton.setTypeface(regularTypeface);
      cancelButton.setTextColor(theme.getIconColor());
      cancelButton.setBackgroundColor(theme.getColorMain());
      cancelButton.setOnClickListener(this);

      applyButton = (TextView) findViewById(R.id.btn_apply);
      applyButton.setTypeface(regularTypeface);
      applyButton.setTextColor(theme.getIconColor());
      applyButton.setBackgroundColor(theme.getColorMain());
      applyButton.setOnClickListener(this);

      // A light theme is always applicable; a dark one only with premium or an active trial. A
      // dark theme with neither shows the upgrade label, the same case applyTheme blocks.
      boolean isApplyMode;
      if ((theme.isDark() && PreferenceStore.isPremium(this))
          || !theme.isDark() || (dataManager.isTrialActive())) {
        isApplyMode = true;
      } else {
        isApplyMode = false;
      }
      applyButton.setText(isApplyMode ? R.string.title_apply : R.string.title_upgrade);

      proBadge = (TextView) findViewById(R.id.tv_pro_version);
      proBadge.setTypeface(regularTypeface);
      proBadge.setVisibility(View.VISIBLE);

      // Badge rules: light theme gives free on red; dark theme gives purchased with premium,
      // otherwise trial while a trial is active, otherwise pro on gold.
      if (!themeConfig.isDark()) {
        proBadge.setText(R.string.title_free);
        proBadge.setBackgroundColor(getResources().getColor(R.color.red));
      } else {
        if (!PreferenceStore.isPremium(this)) {
          if (dataManager.isTrialActive()) {
            proBadge.setText(R.string.title_trial);
            proBadge.setBackgroundColor(getResources().getColor(R.color.green_premium));
          } else {
            proBadge.setText(R.string.title_pro);
            proBadge.setBackgroundColor(getResources().getColor(R.color.golden));
          }
        } else {
          proBadge.setText(R.string.title_purchased);
          proBadge.setBackgroundColor(getResources().getColor(R.color.green_premium));
        }
      }

      setRippleClick(R.id.layout_ripple_cancel, this);
      setRippleClick(R.id.layout_ripple_apply, this);

      Logger.debug(TAG, "==========>theme=" + theme.getThemeName());
      loadBackground(theme.getThemeName());

      applyThemeColors();

      applyProgressDialogTheme();
    } else {
      // Nothing was previewed or blanked, so there is nothing to write back.
      exitToThemes(false);
    }
  }

  private void applyThemeColors() {
    // The label, subtitle and swatch id arrays are indexed in parallel. The theme's song colours
    // must have at least as many entries as the arrays, and its menu colours likewise for the menu
    // arrays.
    ArrayList<Integer> songColors = theme.getSongColors();
    int count = songTextIds.length;
    for (int i = 0; i < count; ++i) {
      TextView textView = (TextView) findViewById(songTextIds[i]);
      textView.setTypeface(boldTypeface);
      textView.setSelected(true);
      textView.setTextColor(theme.getHomeTextColor());

      textView = (TextView) findViewById(songCountIds[i]);
      textView.setTypeface(regularTypeface);
      textView.setSelected(true);
      textView.setTextColor(theme.getHomeBodyColor());

      findViewById(songLayoutIds[i]).setBackgroundColor(songColors.get(i));
    }

    count = menuTextIds.length;
    ArrayList<Integer> menuColors = theme.getMenuColors();
    for (int i = 0; i < count; ++i) {
      TextView textView = (TextView) findViewById(menuTextIds[i]);
      textView.setTypeface(regularTypeface);
      textView.setSelected(true);
      textView.setTextColor(theme.getHomeTextColor());

      findViewById(menuLayoutIds[i]).setBackgroundColor(menuColors.get(i));
    }

    count = iconViewIds.length;
    for (int i = 0; i < count; ++i) {
      View view = findViewById(iconViewIds[i]);
      if (view instanceof ImageView) {
        // ImageViews are tinted with the matching entry of menuDrawableIds, so that array must
        // line up with iconViewIds. Icon font views get a text color instead. Any other view type
        // is left as is.
        tintViewById(iconViewIds[i], theme.getHomeIconColor(), menuDrawableIds[i], false);
      } else if (view instanceof MaterialDesignIconView) {
        ((MaterialDesignIconView) view).setTextColor(theme.getHomeIconColor());
      }
    }

    // The count views are looked up last; until then numberSongText is null and updateCounts does
    // nothing.
    numberSongText = (TextView) findViewById(R.id.tv_number_song);
    numberArtistText = (TextView) findViewById(R.id.tv_number_artist);
    numberAlbumText = (TextView) findViewById(R.id.tv_number_album);
    numberPlaylistText = (TextView) findViewById(R.id.tv_number_playlist);
    numberFavoriteText = (TextView) findViewById(R.id.tv_number_favorite);
    updateCounts();
  }

  /**
   * Each count comes from a dataManager list, with a null list counted as 0, and is passed to
   * setPluralText with its singular and plural format strings.
   */
  @Override public void updateCounts() {
    if (numberSongText != null) {
      int number = 0;

      ArrayList<AudioTrack> listTrack = dataManager.getAllTracks();
      number = (listTrack != null ? listTrack.size() : 0);
      setPluralText(R.string.format_number_music, R.string.format_number_musics, number,
          numberSongText);

      // 4: artists
      ArrayList listArtist = dataManager.getGroupList(4);
      number = (listArtist != null ? listArtist.size() : 0);
      setPluralText(R.string.format_artist, R.string.format_artists, number, numberArtistText);

      // 3: albums
      ArrayList listAlbum = dataManager.getGroupList(3);
      number = (listAlbum != null ? listAlbum.size() : 0);
      setPluralText(R.string.format_album, R.string.format_albums, number, numberAlbumText);

      ArrayList<CloudPlaylist> listCloudPlaylist = dataManager.getPlaylists();
      Logger.debug(TAG,
          "===========>mListPlaylist=" + (listCloudPlaylist != null ? listCloudPlaylist.size()
              : 0));
      number = (listCloudPlaylist != null ? listCloudPlaylist.size() : 0);
      setPluralText(R.string.format_playlist, R.string.format_playlists, number,
          numberPlaylistText);

      // 1: favorites
      ArrayList<AudioTrack> listFavorites = dataManager.getTrackList(1);
      number = (listFavorites != null ? listFavorites.size() : 0);
      setPluralText(R.string.format_number_music, R.string.format_number_musics, number,
          numberFavoriteText);
    }
  }

  /**
   * With restorePrevious, the current theme's settings are copied with a false flag before the
   * saved string is written back. Both modes then start ThemeActivity with a left-to-right slide.
   */
  private void exitToThemes(boolean restorePrevious) {
    if (restorePrevious) {
      PreferenceStore.copyThemeSettings(this, dataManager.getCurrentTheme(this), false);
      PreferenceStore.setThemes(this, originalTheme);
    }
    Intent intent = new Intent(this, ThemeActivity.class);
    ActivityTransition.startWithTransition(this, R.anim.slide_in_from_left,
        R.anim.slide_out_to_right, true, intent);
  }

  /**
   * The back key restores the previous theme settings and returns to the theme list.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      exitToThemes(true);
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_cancel:
        exitToThemes(true);
        break;
      case R.id.btn_apply:
        applyTheme();
        break;
      default:
        break;
    }
  }

  private void applyTheme() {
    // Because theme.isDark() is already true in this branch, the test reduces to dark, no active
    // trial and no premium; that case opens the premium prompt and returns without changing any
    // setting.
    if (theme.isDark()
        && !dataManager.isTrialActive() && (!theme.isDark() || !PreferenceStore.isPremium(this))) {
      showPremiumIfNeeded(0, true);
      return;
    }
    // The loading view covers the worker-thread writes; hideLoading and the exit are posted back
    // with runOnUiThread because they touch views and start an activity.
    showLoading();

    ThreadPool.getInstance().getExecutor().execute(new Runnable() {

      @Override public void run() {
        // Every theme from getThemes is disabled before the chosen one is enabled.
        for (ColorTheme colorTheme : dataManager.getThemes()) {
          colorTheme.setEnabled(false);
        }
        theme.setEnabled(true);
        // The stored theme string stays blank after applying, and the exit passes false so
        // originalTheme is not written back over the new settings.
        PreferenceStore.setThemes(PreviewThemeActivity.this, "");
        PreferenceStore.setColorTheme(PreviewThemeActivity.this, theme.getPrimaryColor());
        PreferenceStore.copyThemeSettings(PreviewThemeActivity.this, theme, true);

        // loadThemeFiles runs after all preference writes, so it sees the new colour and settings.
        dataManager.loadThemeFiles(PreviewThemeActivity.this);
        runOnUiThread(new Runnable() {

          @Override public void run() {
            hideLoading();
            logSelectContent("SelectTheme", theme.getTitle());
            exitToThemes(false);
          }
        });
      }
    });
  }

  /**
   * After a purchase the button always switches to apply, and the badge follows the dark-theme
   * rules of onConfigReady without checking whether the theme is light.
   */
  @Override public void onPurchaseDone() {
    super.onPurchaseDone();

    applyButton.setText(R.string.title_apply);

    if (!PreferenceStore.isPremium(this)) {
      if (dataManager.isTrialActive()) {
        proBadge.setText(R.string.title_trial);
        proBadge.setBackgroundColor(getResources().getColor(R.color.green_premium));
      } else {
        proBadge.setText(R.string.title_pro);
        proBadge.setBackgroundColor(getResources().getColor(R.color.golden));
      }
    } else {
      proBadge.setText(R.string.title_purchased);
      proBadge.setBackgroundColor(getResources().getColor(R.color.green_premium));
    }
  }
}
