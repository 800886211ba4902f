/*
 * Plays one audio URI received through a VIEW intent in the activity's own MediaPlayer, with a
 * play/pause button, a percentage seek slider and elapsed/total time labels. onCreate checks the
 * intent and styles the views, then preparePlayer builds and synchronously prepares the player.
 * onPrepared starts playback, shows the duration and starts a one-second handler loop that moves
 * the elapsed label and slider. The mediaPlayer field is the shared state: completion, error and
 * destroy release and null it, and a later tap on the play button builds a fresh player through
 * preparePlayer.
 */
package com.elverel.musicplayervideo;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverel.theme.view.SliderView;

import java.io.IOException;

import unnamed.Logger;
import unnamed.StringUtils;

/**
 * PlayingStateListener is registered at the end of onCreate, and its only effect here is to reload
 * the ad banner whenever playing becomes true.
 */
public class PlayLocalActivity extends DBFragmentActivity implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
    DBFragmentActivity.PlayingStateListener {

  public static final String TAG = PlayLocalActivity.class.getSimpleName();

  private RelativeLayout playLayout;
  private Button playButton;
  private TextView titleText;
  private TextView durationText, currentTimeText;
  private SliderView seekBar;
  private ShapeDrawable playButtonBackground;
  private String dataUri;
  private MediaPlayer mediaPlayer;
  /**
   * The no-argument Handler binds to the thread that constructs the activity, so the progress
   * runnables run on the UI thread and may touch views; releasePlayer clears every pending one.
   */
  private Handler handler = new Handler();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_play_local_track);
    dataManager.initImageLoader(this);
    setupToolbar();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    // Setting Icon
    getSupportActionBar().setHomeAsUpIndicator(backArrowIcon);
    initBackground();

    Intent intent = getIntent();
    if (intent != null) {
      String action = intent.getAction();
      String type = intent.getType();

      // Only a VIEW action is validated: a missing type, a non-audio MIME type or an empty data
      // string closes the activity, and the return stops the rest of setup from running on a
      // finishing screen.
      if (action.equals(Intent.ACTION_VIEW)) {
        if (type != null && type.startsWith("audio/")) {
          dataUri = intent.getDataString();
          Logger.debug(TAG, "===========>mUriData=" + dataUri);
          if (StringUtils.isEmpty(dataUri)) {
            finish();
            return;
          }
        } else {
          finish();
          return;
        }
      }
    } else {
      finish();
      return;
    }

    currentTimeText = (TextView) findViewById(R.id.tv_current_time);
    currentTimeText.setTypeface(lightTypeface);
    currentTimeText.setText("00:00");
    currentTimeText.setTextColor(textHeadlineColor);

    playLayout = (RelativeLayout) findViewById(R.id.layout_play);

    int buttonPlayHeight =
        getResources().getDimensionPixelOffset(R.dimen.height_button_play);
    // The oval is sized and bounded to the button dimension in both axes, so it draws as a circle
    // behind the play layout.
    playButtonBackground = new ShapeDrawable(new OvalShape());
    playButtonBackground.setIntrinsicHeight(buttonPlayHeight);
    playButtonBackground.setIntrinsicWidth(buttonPlayHeight);

    playButtonBackground.setBounds(
        new Rect(0, 0, buttonPlayHeight, buttonPlayHeight));
    playButtonBackground.getPaint().setColor(accentColor);
    playLayout.setBackgroundDrawable(playButtonBackground);

    durationText = (TextView) findViewById(R.id.tv_duration);
    durationText.setTypeface(lightTypeface);
    durationText.setText("00:00");
    durationText.setTextColor(textHeadlineColor);

    titleText = (TextView) findViewById(R.id.tv_songs);
    titleText.setTypeface(boldTypeface);
    titleText.setTextColor(textHeadlineColor);

    playButton = (Button) findViewById(R.id.btn_play);
    playButton.setOnClickListener(this);

    seekBar = (SliderView) findViewById(R.id.seekBar1);
    seekBar.setProgressColor(accentColor);
    seekBar.setBackgroundColor(textBodyColor);
    seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
      @Override public void onValueChanged(int value) {
        if (mediaPlayer != null) {
          // The slider works in percent of the duration; for a 200000 ms track and value 25,
          // 200000 * 25 / 100f gives a seek to 50000 ms.
          int position = (int) (mediaPlayer.getDuration() * value / (float) 100);
          mediaPlayer.seekTo(position);
        }
      }
    });

    screenName = "PlayerViaBrowserScreen";
    showTitle();
    loadAdBanner();
    preparePlayer();
    registerPlayerCallback(this);
  }

  /**
   * The title is the formatted file-name part of the URI; an empty name or any exception while
   * parsing falls back to the unknown-title string, and only a successful parse also sets the
   * action bar title.
   */
  private void showTitle() {
    if (StringUtils.isEmpty(dataUri)) {
      titleText.setText(R.string.title_unknown);
    } else {
      try {
        String filePath = StringUtils.getFileName(dataUri);
        if (!StringUtils.isEmpty(filePath)) {
          titleText.setText(StringUtils.formatTitle(filePath));
          getSupportActionBar().setTitle(titleText.getText());
        } else {
          titleText.setText(R.string.title_unknown);
        }
      } catch (Exception e) {
        e.printStackTrace();

        titleText.setText(R.string.title_unknown);
      }
    }
  }

  private void preparePlayer() {
    // The stop action goes through sendServiceAction before this player is created.
    sendServiceAction(".action.STOP");

    try {
      mediaPlayer = new MediaPlayer();

      // A partial wake lock keeps the CPU running during playback with the screen off; MediaPlayer
      // needs the WAKE_LOCK permission for this call.
      mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
      mediaPlayer.setOnPreparedListener(this);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setOnErrorListener(this);
      mediaPlayer.setDataSource(dataUri);
      // prepare() is synchronous and blocks the UI thread until the source is ready; the listeners
      // are attached first so the prepared, completion and error callbacks reach this activity.
      mediaPlayer.prepare();
    } catch (IllegalArgumentException e) {
      // On any of these four failures the field still holds the unprepared player, which onDestroy
      // later resets and releases.
      e.printStackTrace();

      showShortToast(R.string.info_play_song_error);
      finish();
    } catch (SecurityException e) {
      e.printStackTrace();

      showShortToast(R.string.info_play_song_error);
      finish();
    } catch (IllegalStateException e) {
      e.printStackTrace();

      showShortToast(R.string.info_play_song_error);
      finish();
    } catch (IOException e) {
      e.printStackTrace();

      showShortToast(R.string.info_play_song_error);
      finish();
    }
  }

  /**
   * The back key is consumed here and only finishes the activity.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      handleBackPress();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        handleBackPress();
        break;
      default:
        break;
    }
    // The home case finishes the activity but still returns the superclass result.
    return super.onOptionsItemSelected(item);
  }

  private void handleBackPress() {
    finish();
  }

  /** On destroy. */
  @Override protected void onDestroy() {
    super.onDestroy();

    // Releasing in onDestroy also removes the pending progress runnables, so none runs after the
    // activity is gone.
    releasePlayer();

    playButtonBackground = null;
  }

  /**
   * A null token removes every pending message, so the update loop cannot run against a released
   * player. Clearing the field makes later calls skip the release, and lets onClick rebuild the
   * player. reset() is valid in every state, also after an error or a failed prepare.
   */
  private void releasePlayer() {
    handler.removeCallbacksAndMessages(null);
    try {
      if (mediaPlayer != null) {
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** On click. */
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_play:
        // A null player means completion or an error already released it; tapping then prepares a
        // new one, which starts on its own in onPrepared. Otherwise the tap toggles, and the icon
        // shows the action the next tap will take.
        if (mediaPlayer != null) {
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setBackgroundResource(R.drawable.ic_play_arrow_white_36dp);
          } else {
            playButton.setBackgroundResource(R.drawable.ic_pause_white_36dp);
            mediaPlayer.start();
          }
        } else {
          preparePlayer();
        }
        break;
      default:
        break;
    }
  }

  /** On completion. */
  @Override public void onCompletion(MediaPlayer mediaPlayer) {
    // Completion releases the player so the next tap rebuilds it; the time labels and slider keep
    // their last values.
    playButton.setBackgroundResource(R.drawable.ic_play_arrow_white_36dp);

    releasePlayer();
  }

  /** On error. */
  @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    showShortToast(R.string.info_play_song_error);
    releasePlayer();

    // Returning false tells MediaPlayer the error was not handled, in which case it also calls the
    // completion listener.
    return false;
  }

  /** On prepared. */
  @Override public void onPrepared(MediaPlayer mediaPlayer) {
    // This uses the field rather than the parameter. Both are the same instance created in
    // preparePlayer.
    this.mediaPlayer.start();

    playButton.setBackgroundResource(R.drawable.ic_pause_white_36dp);

    /** Show the track duration. */
    showDuration();

    /** Schedule events for updating play time. */
    scheduleProgressUpdate();
  }

  private void showDuration() {
    // For 185000 ms: 185 s gives "3" and "5", padded to "03:05"; there is no hour field, so 100
    // minutes or more show three minute digits.
    long totalSeconds = mediaPlayer.getDuration() / 1000l;
    String totalMinutesStr = String.valueOf((int) (totalSeconds / 60l));
    String remainSecondsStr = String.valueOf((int) (totalSeconds % 60l));

    if (totalMinutesStr.length() < 2) {
      totalMinutesStr = "0" + totalMinutesStr;
    }

    if (remainSecondsStr.length() < 2) {
      remainSecondsStr = "0" + remainSecondsStr;
    }

    durationText.setText(totalMinutesStr + ":" + remainSecondsStr);
    currentTimeText.setText("00:00");
  }

  /**
   * Each run posts the next one a second later, so the loop continues only while the field is
   * non-null and the position is short of the duration; onPrepared starts it once per prepared
   * player.
   */
  private void scheduleProgressUpdate() {
    handler.postDelayed(new Runnable() {

      @Override public void run() {
        if (mediaPlayer != null) {
          int currentPos = mediaPlayer.getCurrentPosition();
          int totalTime = mediaPlayer.getDuration();

          // Reaching the duration ends the loop without a final label update.
          if (currentPos >= totalTime) {
            return;
          }

          showPosition(currentPos);

          scheduleProgressUpdate();
        }
      }
    }, 1000);
  }

  private void showPosition(int currentPos) {
    // A position of 0 is skipped, leaving the label at the "00:00" set by showDuration.
    if (currentPos > 0) {
      long totalSeconds = currentPos / 1000l;
      String totalMinutesStr = String.valueOf((int) (totalSeconds / 60l));
      String remainSecondsStr = String.valueOf((int) (totalSeconds % 60l));

      if (totalMinutesStr.length() < 2) {
        totalMinutesStr = "0" + totalMinutesStr;
      }

      if (remainSecondsStr.length() < 2) {
        remainSecondsStr = "0" + remainSecondsStr;
      }

      currentTimeText.setText(totalMinutesStr + ":" + remainSecondsStr);

      // 50000 ms of 200000 gives 0.25 * 100 = 25, the same 0 to 100 scale the slider listener
      // converts back into a seek position.
      int progress = (int) ((currentPos / (float) mediaPlayer.getDuration()) * 100);
      seekBar.setValue(progress);
    }
  }

  @Override public void onPlayingChanged(boolean playing) {
    if (playing) {
      loadAdBanner();
    }
  }
}
