/*
 * Runs the first-launch help screen: a full-screen pager of help pages with a row of dots that
 * tracks the current page. onCreate binds the views, records in PreferenceStore that help was
 * shown, and then calls setupPages, which builds the fragments, the dots and the page listener
 * together. The start button and the back key both leave through openNextScreen.
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elverel.musicplayervideo.fragment.FragmentHelpItem;
import com.elverel.theme.abtractclass.fragment.TabPagerAdapter;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.PreferenceStore;

/**
 * Onboarding pager: one page and one indicator dot per entry in helpImageIds. Leaving by start
 * button or back goes through openNextScreen.
 */
public class HelpActivity extends DBFragmentActivity implements AppConstants {
    public static final String TAG = HelpActivity.class.getSimpleName();
    private ViewPager viewPager;
    private Button startButton;
    private TabPagerAdapter pagerAdapter;
    private LinearLayout pageLayout;
    private ArrayList<Fragment> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and full-screen flag are set before super.onCreate and
        // setContentView, because requestFeature throws once content has been added to the window.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pageLayout = (LinearLayout) findViewById(R.id.layout_page);
        startButton = (Button) findViewById(R.id.btn_start);
        startButton.setTypeface(regularTypeface);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNextScreen();
            }
        });

        // The flag is saved as soon as the screen opens, so leaving early still counts as having
        // seen help.
        PreferenceStore.setHelpShown(this, true);

        setupPages();
    }

    public void setupPages() {
        int size = helpImageIds.length;
        for (int i = 0; i < size; i++) {
            Bundle args = new Bundle();
            // Each page gets only its index under "key_resouce", and reads its own content from
            // that index.
            args.putInt("key_resouce", i);
            Fragment fragment = Fragment.instantiate(this, FragmentHelpItem.class.getName(), args);
            pages.add(fragment);

            ImageView imgView = new ImageView(this);
            int margin = getResources().getDimensionPixelOffset(R.dimen.small_margin);
            // Each dot is a square whose side equals the small_margin offset. Every dot after the
            // first is pushed right by the same amount, so the gap between dots equals a dot's
            // width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(margin, margin);

            if (i == 0) {
                imgView.setBackgroundResource(R.drawable.circle_main);
            } else {
                params.leftMargin = margin;
                imgView.setBackgroundResource(R.drawable.circle_grey);
            }
            pageLayout.addView(imgView, params);
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is recolored on each selection, so exactly one dot (the one at the
                // selected index) is highlighted. This assumes every child of pageLayout is an
                // ImageView.
                int childCount = pageLayout.getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        ImageView child = (ImageView) pageLayout.getChildAt(i);
                        if (position != i) {
                            child.setBackgroundResource(R.drawable.circle_grey);
                        } else {
                            child.setBackgroundResource(R.drawable.circle_main);
                        }
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back does not pop the activity. It leaves through openNextScreen and consumes the event
        // by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openNextScreen();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pages != null) {
            pages.clear();
            pages = null;
        }
    }

    /**
     * If the first-time flag is still set, the next screen is MainActivity, otherwise
     * SettingActivity. Both branches finish this activity so help is not left on the back stack.
     */
    public void openNextScreen() {

        if (PreferenceStore.isFirstTime(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
            finish();
        }

    }


}
