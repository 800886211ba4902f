/*
 * Provides the sleep timer screen, where the user sets a number of minutes from 0 to 120 with a
 * counter widget, a reset button or a numeric dialog. Every path ends in updateSleepTime, which
 * rewrites the info label and, when asked, stores the value in PreferenceStore and sends the
 * playback service an update action. All view setup is in onConfigReady and reads theme fields
 * such as themeConfig, regularTypeface and textHeadlineColor; onCreate only sets the layout and
 * calls loadConfigAndShow. On opening, the stored value fills the counter and label without
 * notifying the service.
 */
package com.elverel.musicplayervideo;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.qklabs.counter.view.CounterView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elverel.theme.view.MaterialDesignIconView;

import unnamed.PreferenceStore;
import unnamed.StringUtils;

public class SleepModeActivity extends DBFragmentActivity implements View.OnClickListener, DBFragmentActivity.PlayingStateListener {

    public final static String TAG = SleepModeActivity.class.getSimpleName();
    /**
     * Label showing the current timer state; only updateSleepTime writes it.
     */
    private TextView infoText;
    private MaterialDesignIconView resetButton;
    /**
     * Holds the live minute count. Every click path reads the value back with getCount after
     * changing it, so the value saved is whatever the counter holds after the change.
     */
    private CounterView counterView;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep_mode);

        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        super.onConfigReady();

        setupToolbar();
        // The action bar calls come after setupToolbar and use getSupportActionBar without a null
        // check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);

        setActionBarTitle(R.string.title_sleep_mode);

        initBackground();

        screenName = "SleepModeScreen";

        TextView guideText = (TextView) findViewById(R.id.tv_guide_sleep);
        guideText.setTypeface(regularTypeface);
        // setSelected(true) lets a marquee ellipsize scroll, if the layout sets one.
        guideText.setSelected(true);
        guideText.setTextColor(textHeadlineColor);

        infoText = (TextView) findViewById(R.id.tv_info_sleep);
        infoText.setTypeface(regularTypeface);
        infoText.setSelected(true);
        infoText.setTextColor(themeConfig.getSecondaryColor());
        infoText.setBackgroundColor(themeConfig.getOverlayColor());

        MaterialDesignIconView editButton = (MaterialDesignIconView) findViewById(R.id.edit);
        editButton.setTextColor(textHeadlineColor);
        editButton.setOnClickListener(this);

        resetButton = (MaterialDesignIconView) findViewById(R.id.reset);
        resetButton.setTextColor(textHeadlineColor);
        resetButton.setOnClickListener(this);

        tintViewById(R.id.direction_up, textHeadlineColor, R.drawable.ic_add_circle_white_36dp, false);
        tintViewById(R.id.direction_down, textHeadlineColor, R.drawable.ic_remove_circle_white_36dp, false);

        counterView = (CounterView) findViewById(R.id.counter);
        // The counter starts from the saved sleep time, in minutes.
        counterView.setCount(PreferenceStore.getSleepTime(this), true);
        counterView.setTextColor(textHeadlineColor);
        // The 120-minute cap matches the limit enforced in showEditDialog; the counter moves in
        // steps of 5.
        counterView.setMaxCount(120);
        counterView.setStepCount(5);

        findViewById(R.id.layout_root).setOnClickListener(this);
        // Passing false shows the saved value without writing it back or sending the service
        // action, so just opening the screen changes nothing.
        updateSleepTime(PreferenceStore.getSleepTime(this), false);

        loadAdBanner();

        registerNetworkListener(this);
    }

    /**
     * Renders sleepTime into infoText and, if updateService is true, stores it and notifies the
     * service. Zero shows the uppercase off label. Values of 1 or less use the singular format, so
     * 1 gives the singular text, while 45 fills the plural format with "45"; either label is then
     * wrapped in format_info_sleep_mode.
     */
    private void updateSleepTime(int sleepTime, boolean updateService) {
        if (sleepTime == 0)
            infoText.setText(getString(R.string.title_off).toUpperCase());
        else {
            String label = sleepTime <= 1 ? String.format(getString(R.string.format_minute), String.valueOf(sleepTime)) : String.format(getString(R.string.format_minutes), String.valueOf(sleepTime));
            infoText.setText(String.format(getString(R.string.format_info_sleep_mode), label));
        }

        // The value is saved before the action is sent, so it is already stored when the action
        // goes out.
        if (updateService) {
            PreferenceStore.setSleepTime(SleepModeActivity.this, sleepTime);
            // Tell the playback service to apply the new sleep timer
            sendServiceAction(".action.ACTION_UPDATE_SLEEP_MODE");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            default:
                break;
        }
        // The home case finishes the activity but still falls through to the superclass, whose
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void goBack() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap anywhere on the root layout goes through handleTouch(true).
            case R.id.layout_root:
                counterView.handleTouch(true);
                updateSleepTime(counterView.getCount(), true);
                break;
            case R.id.edit:
                showEditDialog();
                break;
            case R.id.reset:
                // Reset sets zero, which updateSleepTime shows as the off label.
                counterView.setCount(0, true);
                updateSleepTime(counterView.getCount(), true);
                break;
            case R.id.direction_up:
                // The direction is set before handleTouch so the touch moves the count the chosen
                // way.
                counterView.setDirection(CounterView.Direction.UP);
                counterView.handleTouch(false);
                updateSleepTime(counterView.getCount(), true);
                break;
            case R.id.direction_down:
                counterView.setDirection(CounterView.Direction.DOWN);
                counterView.handleTouch(false);
                updateSleepTime(counterView.getCount(), true);
                break;
            default:
                break;

        }
    }

    /**
     * Shows a dialog for typing the minutes directly, prefilled with the current count. The input
     * type allows digits with a decimal point. Only text that passes StringUtils.isNumeric and
     * Integer.parseInt and is at most 120 is applied.
     */
    public void showEditDialog() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text, null);
        final View divider = layout.findViewById(R.id.divider);
        final EditText editText = (EditText) layout.findViewById(R.id.ed_name);
        editText.setTextColor(textHeadlineColor);
        editText.setHint(String.format(getString(R.string.format_max_time), String.valueOf(120)));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setText(String.valueOf(counterView.getCount()));
        divider.setBackgroundColor(accentColor);

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // A zero primaryDarkColor is treated as unset, and the dialog keeps its default
        // background.
        if (primaryDarkColor != 0) {
            builder.backgroundColor(primaryDarkColor);
        }
        builder.title(R.string.title_sleep_mode);
        builder.titleColor(textHeadlineColor);
        builder.contentColor(textBodyColor);
        builder.customView(layout, false);
        builder.positiveColor(accentColor);
        builder.positiveText(R.string.title_save);
        builder.cancelable(true);
        builder.typeface(regularTypeface, regularTypeface);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(final MaterialDialog dialog) {
                super.onPositive(dialog);

                final String value = editText.getText().toString();
                // Empty input and input rejected by StringUtils.isNumeric only show a toast. The
                // timer keeps its current value.
                if (StringUtils.isEmpty(value))
                    showShortToast(R.string.info_empty);
                else if (!StringUtils.isNumeric(value)) {
                    showShortToast(R.string.info_number_incorrect);
                } else {

                    try {
                        int newValue = Integer.parseInt(value);
                        // Values above 120 are refused with a toast and leave the counter
                        // unchanged; 90 would be applied, 150 would not.
                        if (newValue > 120) {
                            showLongToast(String.format(getString(R.string.format_max_time), String.valueOf(120)));
                        } else {
                            counterView.setCount(newValue, true);
                            updateSleepTime(counterView.getCount(), true);
                        }
                    } catch (Exception e) {
                        // Integer.parseInt throws on text like "2.5" or on a number beyond int
                        // range. Such input is only logged, and the timer keeps its value.
                        e.printStackTrace();
                    }
                }
            }
        });
        final MaterialDialog dialog = builder.build();
        // The soft input mode is set on the built dialog's window before show, so the keyboard
        // opens with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
         if(isPlaying)
             loadAdBanner();
    }
}
