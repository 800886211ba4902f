package com.elverel.musicplayervideo;

import android.graphics.PorterDuff;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import unnamed.PlaybackManager;
import unnamed.PreferenceStore;
import unnamed.StringUtils;

/**
 * Edits the sound effects MusicService applies to each track: equalizer (on/off, preset or custom
 * bands), bass boost, virtualizer and reverb. Each change is stored in PreferenceStore under the keys
 * the service reads, and applied at once to the effects of the playing session.
 */
public class EqualizerActivity extends DBFragmentActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = EqualizerActivity.class.getSimpleName();
    /**
     * Tells the bands and presets of the device: a detached equalizer of this screen (never
     * enabled), or the playing session's one when no detached one can be made. Changes go to
     * PlaybackManager's effects, which the service replaces on every track.
     */
    private Equalizer equalizer;
    private boolean ownEqualizer;
    private short numberOfPresets;
    private CharSequence[] presetNames;
    private short minLevel;
    private SeekBar[] bandBars = new SeekBar[0];
    private SeekBar bassBar, virtualizerBar;
    private TextView presetText, reverbText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        loadConfigAndShow();
    }

    @Override
    public void onConfigReady() {
        super.onConfigReady();
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
        setActionBarTitle(R.string.title_equalizer);
        initBackground();
        screenName = "EqualizerScreen";

        int[] labelIds = {R.id.tv_equalizer_preset_label, R.id.tv_equalizer_bass_label,
                R.id.tv_equalizer_virtualizer_label, R.id.tv_equalizer_reverb_label};
        for (int id : labelIds) {
            TextView label = (TextView) findViewById(id);
            label.setTypeface(regularTypeface);
            label.setTextColor(textHeadlineColor);
        }

        SwitchCompat switchView = (SwitchCompat) findViewById(R.id.sw_equalizer);
        switchView.setTypeface(boldTypeface);
        switchView.setTextColor(textHeadlineColor);
        switchView.setChecked(PreferenceStore.isEqualizerOn(this));
        switchView.setOnCheckedChangeListener(this);

        presetText = (TextView) findViewById(R.id.tv_equalizer_preset);
        reverbText = (TextView) findViewById(R.id.tv_equalizer_reverb);
        presetText.setTypeface(boldTypeface);
        presetText.setTextColor(accentColor);
        presetText.setOnClickListener(this);
        reverbText.setTypeface(boldTypeface);
        reverbText.setTextColor(accentColor);
        reverbText.setOnClickListener(this);

        bassBar = initBar(R.id.seek_equalizer_bass, 100, PreferenceStore.getBassBoost(this));
        virtualizerBar = initBar(R.id.seek_equalizer_virtualizer, 100, PreferenceStore.getVirtualizer(this));
        showReverb(PreferenceStore.getReverb(this));

        try {
            equalizer = new Equalizer(0, 0);
            ownEqualizer = true;
        } catch (Exception e) {
            e.printStackTrace();
            equalizer = PlaybackManager.getInstance().getEqualizer();
        }
        try {
            initBands();
        } catch (Exception e) {
            // No equalizer on this device: only the other effects can be edited.
            e.printStackTrace();
            presetText.setEnabled(false);
        }
    }

    private SeekBar initBar(int id, int max, int progress) {
        SeekBar bar = (SeekBar) findViewById(id);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        bar.setOnSeekBarChangeListener(this);
        return bar;
    }

    /**
     * One labelled bar per band. The stored preset decides the starting levels: a valid preset
     * index uses that preset's levels, anything else the stored custom levels.
     */
    private void initBands() {
        numberOfPresets = equalizer.getNumberOfPresets();
        presetNames = new CharSequence[numberOfPresets + 1];
        for (short i = 0; i < numberOfPresets; i++) {
            presetNames[i] = equalizer.getPresetName(i);
        }
        presetNames[numberOfPresets] = getString(R.string.title_equalizer_custom);
        short bands = equalizer.getNumberOfBands();
        short[] range = equalizer.getBandLevelRange();
        minLevel = range[0];

        int preset = currentPreset();
        String[] custom = PreferenceStore.getEqualizerParam(this).split(":");
        if (preset < numberOfPresets) {
            equalizer.usePreset((short) preset);
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_equalizer_bands);
        bandBars = new SeekBar[bands];
        for (short band = 0; band < bands; band++) {
            TextView label = new TextView(this);
            int hz = equalizer.getCenterFreq(band) / 1000;
            label.setText(hz >= 1000 ? String.format(getString(R.string.format_equalizer_khz), String.valueOf(hz / 1000))
                    : String.format(getString(R.string.format_equalizer_hz), String.valueOf(hz)));
            label.setTypeface(regularTypeface);
            label.setTextColor(textBodyColor);
            layout.addView(label);

            int level = 0;
            if (preset < numberOfPresets) {
                level = equalizer.getBandLevel(band);
            } else if (band < custom.length && StringUtils.isNumeric(custom[band])) {
                level = Short.parseShort(custom[band]);
            }
            SeekBar bar = new SeekBar(this);
            bar.setMax(range[1] - range[0]);
            bar.setProgress(level - minLevel);
            bar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            bar.setOnSeekBarChangeListener(this);
            layout.addView(bar);
            bandBars[band] = bar;
        }
        showPreset(preset);
    }

    /**
     * The stored preset as an index; the preset count (or any value that is not a preset) means
     * the custom bands.
     */
    private int currentPreset() {
        String key = PreferenceStore.getEqualizerPreset(this);
        int preset = StringUtils.isNumeric(key) ? Integer.parseInt(key) : numberOfPresets;
        return preset >= 0 && preset < numberOfPresets ? preset : numberOfPresets;
    }

    private void showPreset(int preset) {
        presetText.setText(presetNames[preset]);
    }

    private void showReverb(int reverb) {
        String[] names = getResources().getStringArray(R.array.list_equalizer_reverb);
        reverbText.setText(names[reverb >= 0 && reverb < names.length ? reverb : 0]);
    }

    /**
     * The band levels are stored for every preset too, so the sound stays the same whenever the
     * service falls back to the custom bands.
     */
    private void saveBands() {
        StringBuilder param = new StringBuilder();
        for (int i = 0; i < bandBars.length; i++) {
            param.append(i > 0 ? ":" : "").append(bandBars[i].getProgress() + minLevel);
        }
        PreferenceStore.setEqualizerParam(this, param.toString());
    }

    private void choosePreset(int preset) {
        PreferenceStore.setEqualizerPreset(this, String.valueOf(preset));
        try {
            if (preset < numberOfPresets) {
                equalizer.usePreset((short) preset);
                for (short band = 0; band < bandBars.length; band++) {
                    bandBars[band].setProgress(equalizer.getBandLevel(band) - minLevel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyBands();
        saveBands();
        showPreset(preset);
    }

    /**
     * Gives the shown band levels to the playing session's equalizer, if there is one.
     */
    private void applyBands() {
        Equalizer playing = PlaybackManager.getInstance().getEqualizer();
        if (playing != null) {
            try {
                for (short band = 0; band < bandBars.length; band++) {
                    playing.setBandLevel(band, (short) (bandBars[band].getProgress() + minLevel));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceStore.setEqualizerOn(this, isChecked);
        PlaybackManager manager = PlaybackManager.getInstance();
        try {
            if (manager.getEqualizer() != null) {
                manager.getEqualizer().setEnabled(isChecked);
            }
            if (manager.getBassBoost() != null) {
                manager.getBassBoost().setEnabled(isChecked);
            }
            if (manager.getVirtualizer() != null) {
                manager.getVirtualizer().setEnabled(isChecked);
            }
            if (manager.getReverb() != null) {
                manager.getReverb().setEnabled(isChecked);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a drag at once; the value is stored when the drag ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        PlaybackManager manager = PlaybackManager.getInstance();
        try {
            if (seekBar == bassBar) {
                if (manager.getBassBoost() != null) {
                    manager.getBassBoost().setStrength((short) (progress * 10));
                }
            } else if (seekBar == virtualizerBar) {
                if (manager.getVirtualizer() != null) {
                    manager.getVirtualizer().setStrength((short) (progress * 10));
                }
            } else {
                showPreset(numberOfPresets);
                applyBands();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == bassBar) {
            PreferenceStore.setBassBoost(this, (short) seekBar.getProgress());
        } else if (seekBar == virtualizerBar) {
            PreferenceStore.setVirtualizer(this, (short) seekBar.getProgress());
        } else {
            // A moved band leaves the preset: the bands become the custom setting.
            PreferenceStore.setEqualizerPreset(this, String.valueOf(numberOfPresets));
            saveBands();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_equalizer_preset: {
                dialogBuilder().title(R.string.title_equalizer_preset).items(presetNames).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        choosePreset(position);
                    }
                }).show();
            }
            break;
            case R.id.tv_equalizer_reverb:
                dialogBuilder().title(R.string.title_equalizer_reverb).items(getResources().getStringArray(R.array.list_equalizer_reverb))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                PreferenceStore.setReverb(EqualizerActivity.this, (short) position);
                                showReverb(position);
                                try {
                                    if (PlaybackManager.getInstance().getReverb() != null) {
                                        PlaybackManager.getInstance().getReverb().setPreset((short) position);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ownEqualizer && equalizer != null) {
            equalizer.release();
        }
        equalizer = null;
    }
}
