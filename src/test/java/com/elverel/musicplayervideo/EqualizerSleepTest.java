/*
 * Drives the equalizer and sleep timer screens with taps and clicks, then checks what
 * PreferenceStore holds and what reaches the playing session or MusicService. Three Robolectric
 * shadows give the audio effects device behaviour: the equalizer answers parameter queries through
 * a switch, and bass boost and virtualizer report that they accept a strength. The shorts and
 * param helpers build and read those native-order parameter buffers. Equalizer tests open the
 * screen and wait for layout, then use playFrom, which waits until the session has a new
 * Equalizer. Sleep tests consume Robolectric's queue of started-service intents one per click
 * through assertSleepSent.
 */
package com.elverel.musicplayervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.elverel.musicplayervideo.playerservice.MusicService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import unnamed.PlaybackManager;
import unnamed.PreferenceStore;

/** J38 equalizer and J39 sleep timer, on a device whose audio effects can be tuned. */
@Config(shadows = {EqualizerSleepTest.EqualizerDevice.class, EqualizerSleepTest.BassBoostDevice.class,
        EqualizerSleepTest.VirtualizerDevice.class})
public class EqualizerSleepTest extends AppTest {

    /** A finger's tap at a fraction of the view's width. */
    private static void tap(View view, float fraction) {
        // The x position is measured inside the padding, so 0 is the track's left end and 1 its
        // right. For example, width 200 with 10 px padding on each side and fraction 0.75 gives 10
        // + 0.75 * 180 = 145. A width of 0 puts every tap at the left padding.
        float x = view.getPaddingLeft() + fraction * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag, and the
        // tap lands at vertical centre.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
        idle();
    }

    private EqualizerActivity openEqualizer(MainActivity main) {
        click(main, R.id.layout_equalizer);
        EqualizerActivity equalizer = follow(EqualizerActivity.class);
        // The seek bars must be laid out before any tap, because tap computes its x from the
        // view's width.
        waitUntil(() -> equalizer.findViewById(R.id.seek_equalizer_bass).getWidth() > 0);
        return equalizer;
    }

    private void playFrom(MainActivity main, int button) {
        // The current Equalizer is captured so the wait below ends only when a different one
        // exists. Without that comparison, the previous track's equalizer would satisfy the wait
        // at once.
        Equalizer before = PlaybackManager.getInstance().getEqualizer();
        click(main, button);
        serve();
        waitUntil(() -> PlaybackManager.getInstance().getEqualizer() != null
                && PlaybackManager.getInstance().getEqualizer() != before);
    }

    @Test
    public void equalizerChangesAreStoredAndAppliedToThePlayingSession() {
        MainActivity main = startMain();
        playFrom(main, R.id.btn_small_play);
        EqualizerActivity screen = openEqualizer(main);
        PlaybackManager manager = PlaybackManager.getInstance();
        // The switch starts off on a fresh install, so the first performClick below turns the
        // equalizer on.
        assertFalse(manager.getEqualizer().getEnabled());

        screen.findViewById(R.id.sw_equalizer).performClick();
        // Child 1 of the bands layout is the seek bar whose level is later read back as band 0.
        SeekBar band = (SeekBar) ((LinearLayout) screen.findViewById(R.id.layout_equalizer_bands)).getChildAt(1);
        tap(band, 0.75f);
        tap(screen.findViewById(R.id.seek_equalizer_bass), 0.5f);
        // Subtracting 1500 maps the seek bar's progress back into the shadow's -1500..1500 level
        // range. A tap at 0.75 therefore gives a positive level.
        short level = (short) (band.getProgress() - 1500);
        short bass = (short) ((SeekBar) screen.findViewById(R.id.seek_equalizer_bass)).getProgress();
        assertTrue(level > 0 && bass > 0);
        // stored where the service reads them, and applied to the playing session at once
        assertTrue(PreferenceStore.isEqualizerOn(app));
        // The stored parameter joins the five band levels with colons, and only band 0 was moved.
        assertEquals(level + ":0:0:0:0", PreferenceStore.getEqualizerParam(app));
        assertEquals(bass, PreferenceStore.getBassBoost(app));
        assertTrue(manager.getEqualizer().getEnabled() && manager.getBassBoost().getEnabled());
        assertEquals(level, manager.getEqualizer().getBandLevel((short) 0));
        // The applied strength is expected to be ten times the bass seek bar's progress.
        assertEquals(bass * 10, manager.getBassBoost().getRoundedStrength());

        // the next track's session is built from the stored settings
        playFrom(main, R.id.btn_small_next);
        // These are read from the manager again after the track change, so they come from the new
        // session's effects.
        assertEquals(level, manager.getEqualizer().getBandLevel((short) 0));
        assertEquals(bass * 10, manager.getBassBoost().getRoundedStrength());
        assertTrue(manager.getEqualizer().getEnabled());

        // A second click turns the switch off. Every effect the manager holds must then be
        // disabled, not just the two that were tuned.
        screen.findViewById(R.id.sw_equalizer).performClick();
        assertFalse(PreferenceStore.isEqualizerOn(app));
        assertFalse(manager.getEqualizer().getEnabled() || manager.getBassBoost().getEnabled()
                || manager.getVirtualizer().getEnabled() || manager.getReverb().getEnabled());
    }

    @Test
    public void theLastPresetIsUsedByTheService() {
        MainActivity main = startMain();
        EqualizerActivity screen = openEqualizer(main);
        click(screen, R.id.tv_equalizer_preset);
        // The shadow builds preset names as "Preset " plus the index, so choosing item 2 shows
        // "Preset 2".
        choose(2);
        assertEquals("Preset 2", text(screen, R.id.tv_equalizer_preset));

        playFrom(main, R.id.btn_small_play);
        // The equalizer is created only when playback starts after the choice, so the preset
        // reaches it through the stored value, which is kept as the string "2".
        assertEquals(2, PlaybackManager.getInstance().getEqualizer().getCurrentPreset());
        assertEquals("2", PreferenceStore.getEqualizerPreset(app));
    }

    private String sleepInfo(SleepModeActivity screen) {
        return text(screen, R.id.tv_info_sleep);
    }

    /** The screen stored the minutes and told the service to re-arm its timer. */
    private void assertSleepSent(int minutes) {
        assertEquals(minutes, PreferenceStore.getSleepTime(app));
        // Robolectric's getNextStartedService removes the intent it returns, so each call checks
        // the next intent in order. Callers must assert once per click.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".action.ACTION_UPDATE_SLEEP_MODE", sent.getAction());
        assertEquals(MusicService.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void sleepCounterStoresTheMinutesForTheService() {
        MainActivity main = startMain();
        click(main, R.id.layout_child_listen);
        MusicPlayerActivity player = follow(MusicPlayerActivity.class);
        shadowOf(player).clickMenuItem(R.id.action_sleep_mode);
        SleepModeActivity screen = follow(SleepModeActivity.class);
        while (shadowOf(app).getNextStartedService() != null) ;
        // The empty loop before this drains every intent queued while the screens opened. Each
        // assertSleepSent below then reads the intent caused by its own click.
        assertEquals("Music stops in 30 minutes", sleepInfo(screen));

        // Each step moves the time by five minutes from the initial 30. A click on the root layout
        // also adds five, as the assert expects.
        click(screen, R.id.direction_up);
        assertSleepSent(35);
        click(screen, R.id.layout_root);
        assertSleepSent(40);
        click(screen, R.id.direction_down);
        assertSleepSent(35);
        assertEquals("Music stops in 35 minutes", sleepInfo(screen));
        click(screen, R.id.reset);
        // Reset stores 0 minutes, and the info line then reads "OFF" instead of a count.
        assertSleepSent(0);
        assertEquals("OFF", sleepInfo(screen));
    }

    private void typeMinutes(SleepModeActivity screen, String value) {
        // The edit button opens a dialog. The minutes are typed into its ed_name field and
        // confirmed with the positive button.
        click(screen, R.id.edit);
        ((EditText) dialog().getCustomView().findViewById(R.id.ed_name)).setText(value);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void typedMinutesAboveTheMaximumAreRefused() {
        SleepModeActivity screen = start(SleepModeActivity.class, new Intent(app, SleepModeActivity.class));
        waitUntil(() -> sleepInfo(screen).equals("Music stops in 30 minutes"));
        typeMinutes(screen, "150");
        // A refused value shows a toast, starts no service and leaves the stored 30 unchanged.
        assertEquals("At most 120 minutes", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(30, PreferenceStore.getSleepTime(app));
        typeMinutes(screen, "45");
        assertSleepSent(45);
        assertEquals("Music stops in 45 minutes", sleepInfo(screen));
    }

    private static ByteBuffer shorts(int... values) {
        // Each value takes two bytes in the platform's native order, so shorts(-1500, 1500) is a
        // 4-byte buffer. Rewinding puts the position back at 0 so the reader sees the values from
        // the start.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.nativeOrder());
        for (int value : values) buffer.putShort((short) value);
        buffer.rewind();
        return buffer;
    }

    private static int param(ByteBuffer parameter, int index) {
        // The absolute getInt reads the int at byte index * 4, so index 1 reads bytes 4..7. The
        // read happens on a duplicate so the caller's buffer keeps its own byte order. For the
        // preset-name query, index 1 is the preset number.
        return parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(index * 4);
    }

    /** Shadow: the device's equalizer has 5 bands of -15..15 dB and 3 presets (Robolectric's has none). */
    @Implements(Equalizer.class)
    public static class EqualizerDevice extends ShadowEqualizer {
        /**
         * The switch dispatches on the first int of the query. It reports 3 presets, 0 for band
         * level and current preset, a -1500..1500 level range, and a preset name as "Preset n"
         * followed by a NUL byte. Every other parameter falls through to Robolectric's own shadow.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            switch (param(parameter, 0)) {
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(shorts(3));
                case Equalizer.PARAM_BAND_LEVEL:
                case Equalizer.PARAM_CURRENT_PRESET:
                    return Optional.of(shorts(0));
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(shorts(-1500, 1500));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    return Optional.of(ByteBuffer.wrap(("Preset " + param(parameter, 1) + "\0").getBytes()));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }
    }

    // The helper answers only the strength-supported query, with the int 1. It returns an empty
    // Optional for every other parameter.
    private static Optional<ByteBuffer> strengthSupported(ByteBuffer parameter) {
        return param(parameter, 0) == BassBoost.PARAM_STRENGTH_SUPPORTED
                ? Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1)) : Optional.empty();
    }

    /** Shadow: the device's bass boost takes a strength. */
    @Implements(BassBoost.class)
    public static class BassBoostDevice extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return strengthSupported(parameter);
        }
    }

    /** Shadow: the device's virtualizer takes a strength. */
    @Implements(Virtualizer.class)
    public static class VirtualizerDevice extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return strengthSupported(parameter);
        }
    }
}
