/*
 * Lists the colour themes in a grid, opens a theme preview on tap, and offers a floating menu to
 * pick, add or remove a custom background. onCreate only reads the startFrom extra and calls
 * loadConfigAndShow; the views, menu, theme list, network listener and ad banner are all set up in
 * onConfigReady, which reads themeConfig. Themes come from dataManager's cache, or from a database
 * load on the thread pool when that cache is null. Back, by key or toolbar, restores the stored
 * theme index to the current theme and returns to SettingActivity or MainActivity depending on
 * startFrom.
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

import unnamed.ThemeAdapter;
import unnamed.ColorTheme;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;
import unnamed.ActivityTransition;
import unnamed.CameraHelper;
import unnamed.StringUtils;

public class ThemeActivity extends DBFragmentActivity implements DBFragmentActivity.PlayingStateListener {

	public static final String TAG = ThemeActivity.class.getSimpleName();
	private GridView gridView;
	private TextView emptyView;
	private ThemeAdapter adapter;
	private FloatingActionMenu moreMenu;
	private FloatingActionButton removeButton;
	private ArrayList<ColorTheme> themes;
	/**
	 * Defaults to -1 when the extra is absent; only the value 17 changes where goBack leads.
	 */
	private int startFrom = -1;
	private RelativeLayout.LayoutParams menuParamsNormal, menuParamsBottom;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);

		Intent intent = getIntent();
		if (intent != null) {
			startFrom = intent.getIntExtra("startFrom", -1);
		}

		loadConfigAndShow();
	}

	@Override public void onConfigReady() {
		super.onConfigReady();

		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setActionBarTitle(R.string.title_skin);
		getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);

		initBackground();
		screenName = "ThemeScreen";

		gridView = (GridView) findViewById(R.id.grid_theme);
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
		gridView.setOnScrollListener(listener);

		emptyView = (TextView) findViewById(R.id.tv_no_result);
		emptyView.setTypeface(regularTypeface);
		emptyView.setTextColor(textHeadlineColor);

		TextView tvInfo = (TextView) findViewById(R.id.tv_info_preview);
		tvInfo.setTypeface(regularTypeface);
		tvInfo.setSelected(true);
		tvInfo.setTextColor(themeConfig.getSecondaryColor());
		tvInfo.setBackgroundColor(themeConfig.getOverlayColor());

		moreMenu = (FloatingActionMenu) findViewById(R.id.btn_more);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_more_horiz_white_36dp);
		drawable.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		moreMenu.getMenuIconView().setImageDrawable(drawable);
		moreMenu.setMenuButtonColorNormal(accentColor);
		moreMenu.setMenuButtonColorPressed(accentColor);
		moreMenu.setMenuButtonColorRipple(getResources().getColor(R.color.db_ripple_material_dark));
		addMenuButtons();

		// Layout params used when the ad banner is hidden: menu pinned to the bottom-right corner
		menuParamsNormal = (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();
		// Built once here; showAdBanner restores the XML params in menuParamsNormal and
		// hideAdBanner switches to these.
		menuParamsBottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		menuParamsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menuParamsBottom.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		menuParamsBottom.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
		menuParamsBottom.rightMargin = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);

		loadThemes();
		registerNetworkListener(this);
		loadAdBanner();
	}

	@Override public void showAdBanner() {
		super.showAdBanner();
		moreMenu.setLayoutParams(menuParamsNormal);
	}

	@Override public void hideAdBanner() {
		super.hideAdBanner();
		moreMenu.setLayoutParams(menuParamsBottom);
	}

	/**
	 * Adds two or three mini buttons to moreMenu, each tinted with the theme icon colour and
	 * closing the menu before acting.
	 */
	private void addMenuButtons() {
		final FloatingActionButton changeButton = new FloatingActionButton(this);
		changeButton.setColorNormal(accentColor);
		changeButton.setColorPressed(getResources().getColor(R.color.db_ripple_material_dark));
		changeButton.setButtonSize(FloatingActionButton.SIZE_MINI);
		changeButton.setLabelText(getString(R.string.title_change_background));
		Drawable changeIcon = getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp);
		changeIcon.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		changeButton.setImageDrawable(changeIcon);
		moreMenu.addMenuButton(changeButton);
		changeButton.setColorNormal(accentColor);
		changeButton.setColorPressed(accentColor);
		changeButton.setColorRipple(getResources().getColor(R.color.db_ripple_material_dark));
		changeButton.setLabelTextColor(themeConfig.getIconColor());
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				closeMenu();
				openBackgroundSelect();
			}
		});

		final FloatingActionButton addButton = new FloatingActionButton(this);
		addButton.setColorNormal(accentColor);
		addButton.setColorPressed(getResources().getColor(R.color.db_ripple_material_dark));
		addButton.setButtonSize(FloatingActionButton.SIZE_MINI);
		addButton.setLabelText(getString(R.string.title_add_your_background));
		Drawable addIcon = getResources().getDrawable(R.drawable.ic_photo_library_white_24dp);
		addIcon.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
		addButton.setImageDrawable(addIcon);
		moreMenu.addMenuButton(addButton);
		addButton.setColorNormal(accentColor);
		addButton.setColorPressed(accentColor);
		addButton.setColorRipple(getResources().getColor(R.color.db_ripple_material_dark));
		addButton.setLabelTextColor(themeConfig.getIconColor());
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				closeMenu();
				// Without a camera the gallery opens directly; otherwise the user chooses between
				// photo sources.
				if (!CameraHelper.isCameraAvailable(ThemeActivity.this)) {
					openGallery();
				} else {
					showPhotoOptions();
				}
			}
		});

		// The remove button exists only when a custom background is stored.
		String thumbnail = PreferenceStore.getThemes(this);
		if (!StringUtils.isEmpty(thumbnail)) {
			removeButton = new FloatingActionButton(this);
			removeButton.setColorNormal(accentColor);
			removeButton.setColorPressed(getResources().getColor(R.color.db_ripple_material_dark));
			removeButton.setButtonSize(FloatingActionButton.SIZE_MINI);
			removeButton.setLabelText(getString(R.string.title_remove_background));
			Drawable drawable = getResources().getDrawable(R.drawable.ic_delete_white_24dp);
			drawable.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
			removeButton.setImageDrawable(drawable);
			moreMenu.addMenuButton(removeButton);
			removeButton.setColorNormal(accentColor);
			removeButton.setColorPressed(accentColor);
			removeButton.setColorRipple(getResources().getColor(R.color.db_ripple_material_dark));
			removeButton.setLabelTextColor(themeConfig.getIconColor());
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Clearing the stored value to an empty string keeps the button from being
					// added again next time; the button is taken out of the open menu and the
					// background redrawn at once.
					closeMenu();
					dataManager.clearThemeSelection();
					PreferenceStore.setThemes(ThemeActivity.this, "");
					moreMenu.removeMenuButton(removeButton);
					initBackground();
				}
			});
		}
	}

	private void openBackgroundSelect() {
		Intent intent = new Intent(this, BackgroundSelectActivity.class);
		ActivityTransition.startWithTransition(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, intent);
	}

	private void closeMenu() {
		if (moreMenu.isOpened()) {
			moreMenu.close(false);
		}
	}

	private void loadThemes() {
		// A non-null cached list is shown immediately; otherwise the database is loaded on a
		// worker thread and the list is shown on the UI thread after the loading view is hidden.
		final ArrayList<ColorTheme> themeList = dataManager.getThemes();
		if (themeList != null) {
			showThemes(themeList);
		} else {
			showLoading();
			ThreadPool.getInstance().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					dataManager.loadDatabase(ThemeActivity.this);
					runOnUiThread(new Runnable() {
						@Override public void run() {
							hideLoading();
							showThemes(dataManager.getThemes());
						}
					});
				}
			});
		}
	}

	public void showThemes(final ArrayList<ColorTheme> themeList) {
		themes = themeList;
		// A null or empty list shows only the empty view and builds no adapter.
		if (themeList != null && themeList.size() > 0) {
			emptyView.setVisibility(View.GONE);
			adapter = new ThemeAdapter(ThemeActivity.this, themeList, regularTypeface, imageOptions);
			gridView.setAdapter(adapter);
			adapter.setListener(new ThemeAdapter.ThemeSelectListener() {
				@Override public void onThemeSelected(ColorTheme theme) {
					logSelectContent("PreviewTheme", theme.getTitle());
					closeMenu();
					// The index is looked up in the list passed in, and the primary colour travels
					// to PreviewThemeActivity as the "value" extra.
					dataManager.setThemeIndex(themeList.indexOf(theme));
					Intent intent = new Intent(ThemeActivity.this, PreviewThemeActivity.class);
					intent.putExtra("value", theme.getPrimaryColor());
					ActivityTransition.startWithTransition(ThemeActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, intent);
				}
			});
			// The scroll to the stored theme index is posted 100 ms later, after the adapter has
			// been set.
			gridView.postDelayed(new Runnable() {
				@Override public void run() {
					gridView.setSelection(dataManager.getThemeIndex());
				}
			}, 100);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				goBack();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void goBack() {
		// Resets the stored index to the applied theme's position, so a theme only tapped for
		// preview is not kept; indexOf gives -1 when the current theme is not in the list.
		if (themes != null && themes.size() > 0) {
			dataManager.setThemeIndex(themes.indexOf(dataManager.getCurrentTheme(this)));
		}
		// startFrom 17 returns to SettingActivity; any other value, including the -1 default,
		// returns to MainActivity.
		Intent screen = startFrom == 17 ? new Intent(ThemeActivity.this, SettingActivity.class) : new Intent(ThemeActivity.this, MainActivity.class);
		ActivityTransition.startWithTransition(ThemeActivity.this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true, screen);
	}

	@Override public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		boolean handled = false;
		// Back is always consumed here and routed through goBack, matching the toolbar home
		// button.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				handled = true;
				goBack();
				break;
		}
		return handled || super.onKeyDown(keyCode, keyEvent);
	}

	@Override public void onPlayingChanged(boolean playing) {
		// The banner is reloaded only when playback starts; stopping leaves it unchanged.
		if (playing) {
			loadAdBanner();
		}
	}
}
