package com.elverel.musicplayervideo.playerservice;

/**
 * Told by FocusHelper when audio focus comes back or goes away.
 */
public interface AudioFocusListener {
    void onAudioFocusGained();

    /**
     * @param canDuck true when the other app lets playback go on at a lower volume
     */
    void onAudioFocusLost(boolean canDuck);
}
