package com.elverel.musicplayervideo;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

import unnamed.ActivityTransition;
import unnamed.PreferenceStore;

/**
 * Settings: the app language and the way to the colour themes. It is also the first screen of a
 * fresh install, so Done, back and home all go on to MainActivity.
 */
public class SettingActivity extends DBFragmentActivity implements View.OnClickListener {

    public static final String TAG = SettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        super.onConfigReady();
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
        setActionBarTitle(R.string.title_settings);
        initBackground();
        screenName = "SettingScreen";

        int[] labelIds = {R.id.tv_setting_language_label, R.id.tv_setting_theme_label};
        for (int id : labelIds) {
            TextView label = (TextView) findViewById(id);
            label.setTypeface(boldTypeface);
            label.setTextColor(textHeadlineColor);
        }
        TextView languageText = (TextView) findViewById(R.id.tv_setting_language);
        languageText.setTypeface(regularTypeface);
        languageText.setTextColor(textBodyColor);
        languageText.setText(getLanguageName(PreferenceStore.getLanguage(this)));

        findViewById(R.id.layout_setting_language).setOnClickListener(this);
        findViewById(R.id.layout_setting_theme).setOnClickListener(this);
    }

    /**
     * A stored code such as "EN" or "pt-BR", named in its own language.
     */
    private String getLanguageName(String code) {
        String[] parts = code.split("-");
        Locale locale = new Locale(parts[0].toLowerCase(Locale.US), parts.length > 1 ? parts[1] : "");
        String name = locale.getDisplayName(locale);
        return name.length() > 0 ? name.substring(0, 1).toUpperCase(locale) + name.substring(1) : code;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_setting_language: {
                String[] names = new String[languageCodes.length];
                for (int i = 0; i < languageCodes.length; i++) {
                    names[i] = getLanguageName(languageCodes[i]);
                }
                dialogBuilder().title(R.string.title_setting_language).items(names).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        PreferenceStore.setLanguage(SettingActivity.this, languageCodes[position]);
                        ((TextView) findViewById(R.id.tv_setting_language)).setText(text);
                    }
                }).show();
            }
            break;
            case R.id.layout_setting_theme: {
                // 17 makes ThemeActivity come back here rather than to MainActivity.
                Intent intent = new Intent(this, ThemeActivity.class);
                intent.putExtra("startFrom", 17);
                ActivityTransition.startWithTransition(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, intent);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_done_white_24dp);
        if (themeConfig != null) {
            drawable.setColorFilter(themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
        }
        menu.getItem(0).setIcon(drawable);
        menu.getItem(0).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_done:
                openMain();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openMain() {
        ActivityTransition.startWithTransition(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true,
                new Intent(this, MainActivity.class));
    }
}
