package unnamed;

/**
 * Player status for a screen that shows the playing track, fed from the service's status
 * broadcasts once the screen registers itself (registerPlayerCallback).
 */
public interface PlayerCallback {

    /** Play or pause: the new state. */
    void onPlaybackStateChanged(boolean playing);

    /** The service could not play the track. */
    void onPlaybackError();

    /** Playback stopped: play icon back, times to 0. */
    void onPlaybackStopped();

    /** Progress tick, the position in ms. */
    void onPositionChanged(int position);

    /** A new track is loading. */
    void onTrackLoading();

    /** Loading finished. */
    void onTrackLoaded();

    /** Shuffle or repeat changed. */
    void onPlayModeChanged();

    /** A track was chosen to show, and to play when shouldCheckCurrentSong is true. */
    default void onSongPlayed(AudioTrack song, boolean shouldCheckCurrentSong) {
    }

    /** A track was deleted from the device. */
    default void onSongDeleted() {
    }
}
