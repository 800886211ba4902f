/*
 * The helper passes itself as the focus listener both when requesting and when abandoning, so the
 * system matches the two calls. Focus changes are sorted into one gain call or one loss call
 * carrying a duck flag.
 */
package com.elverel.musicplayervideo.playerservice;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons music audio focus and reports its changes to an AudioFocusListener.
 */
public class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager audioManager;
    private AudioFocusListener listener;

    public FocusHelper(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * @return true when focus was granted
     */
    public boolean request() {
        // Asks for lasting focus on the music stream; any result other than granted, such as a
        // failed request, yields false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * @return true when focus was given up
     */
    public boolean abandon() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no listener, focus changes are dropped.
        if (listener == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Lasting and short losses both report canDuck false, so the listener cannot tell them
            // apart; codes not listed here are ignored.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onAudioFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onAudioFocusLost(true);
                break;
        }
    }
}
