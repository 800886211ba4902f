/*
 * Holds app-wide playback state in a lazily created singleton: the MediaPlayer, its four audio
 * effects, the track queue, the current track and index, an optional queued next track and a
 * loading flag. setSongs, addSong and queueNext build or change the queue, and selectSong picks
 * the current track. getNextSong and getPreviousSong move currentIndex using repeat mode and
 * shuffle read from PreferenceStore. Tracks are matched by getId when searched. While currentIndex
 * is -1, navigation returns null unless a queued next track is in the list.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Provides current playback related information. like current song, next song , previous song etc.
 */
public class PlaybackManager {

    public static final String TAG = PlaybackManager.class.getSimpleName();
    /**
     * Set lazily by getInstance and cleared by reset; no locking guards it.
     */
    private static PlaybackManager instance;
    private MediaPlayer mediaPlayer;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb reverb;
    /**
     * nextSong is set by queueNext and consumed once by getNextSong.
     */
    private AudioTrack currentSong, nextSong;
    /**
     * -1 means no position. setSongs sets it to 0 or to the current track's place, and
     * clearPlaylist sets it back to -1.
     */
    private int currentIndex = -1;
    private Random random = new Random();
    private boolean loading;

    private ArrayList<AudioTrack> songs;

    private PlaybackManager() {
    }

    public static PlaybackManager getInstance() {

        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    /**
     * Drops the queue and the singleton reference, so the next getInstance builds a new manager.
     * The player and effects are not released here; releaseEffects handles them separately.
     */
    public void reset() {
        if (songs != null) {
            songs.clear();
            songs = null;
        }
        random = null;
        instance = null;
    }

    /**
     * Each effect is released and nulled in turn. An exception from one stops the rest and is only
     * printed.
     */
    public void releaseEffects() {
        try {
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.release();
                virtualizer = null;
            }
            if (reverb != null) {
                reverb.release();
                reverb = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * nextSong is not cleared here, so getNextSong still considers a queued track once a new list
     * contains it.
     */
    public void clearPlaylist() {
        if (songs != null) {
            songs.clear();
            songs = null;
        }
        loading = false;
        currentIndex = -1;
        currentSong = null;
    }

    public void setSongs(ArrayList<AudioTrack> songs) {

        // Clearing the old list empties it for anyone else holding that same object. Passing the
        // same list again keeps it intact.
        if (this.songs != null && this.songs != songs) {
            this.songs.clear();
            this.songs = null;
        }
        loading = false;
        // A null list leaves currentIndex as it was, and an empty list sets it to -1.
        if (songs != null) {
            if (songs.size() > 0) {
                boolean selectFirst = true;
                // Keeps the playing track's position when the new list contains its id; for
                // example, currentSong id 42 found at position 3 gives currentIndex 3. Otherwise
                // index 0 is chosen, while currentSong itself is left unchanged.
                if (currentSong != null) {
                    for (AudioTrack item : songs) {
                        if (currentSong.getId() == item.getId()) {
                            selectFirst = false;
                            currentIndex = songs.indexOf(item);
                            break;

                        }
                    }
                }
                if (selectFirst) {
                    currentIndex = 0;
                }
            } else {
                currentIndex = -1;
            }
        }
        this.songs = songs;
    }

    public AudioTrack findSongById(long songId) {
        AudioTrack result = null;
        if (songs != null && songs.size() > 0) {
            for (AudioTrack item : songs) {
                if (item.getId() == songId) {

                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True when the track with this id sits at index 0 or 1, the two places queueNext leaves in
     * place.
     */
    public boolean isAmongFirstTwo(long id) {
        boolean result = false;
        AudioTrack song = findSongById(id);

        if (song != null) {
            result = songs.indexOf(song) == 1 || songs.indexOf(song) == 0;
        }
        return result;
    }

    public boolean selectSong(AudioTrack audioTrack) {
        return selectSongById(audioTrack.getId());
    }

    /**
     * Falls back to the first track when the id is missing, so currentSong and currentIndex are
     * set for any non-empty list, and the return value is then false. With songs [A,B] and an
     * unknown id, A becomes current and false is returned.
     */
    public boolean selectSongById(long songId) {
        boolean found = false;
        if (songs != null && songs.size() > 0) {
            currentSong = findSongById(songId);
            if (currentSong == null) {
                currentSong = songs.get(0);
            }
            // get index
            currentIndex = songs.indexOf(currentSong);
            if (currentIndex < 0) {
                currentIndex = 0;
            } else {
                found = true;
            }
        }
        return found;
    }

    /**
     * Removes the first track with a matching id. currentIndex and currentSong are not adjusted,
     * so later navigation counts from the old index.
     */
    public boolean removeSong(AudioTrack audioTrack) {
        if (songs != null && songs.size() > 0 && audioTrack != null) {

            Iterator<AudioTrack> iterator = songs.iterator();
            while (iterator.hasNext()) {

                if (iterator.next().getId() == audioTrack.getId()) {
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<AudioTrack> getSongs() {
        return songs;
    }

    public AudioTrack getCurrentSong() {
        return currentSong;
    }

    /**
     * Order of precedence: a queued nextSong, then repeat-one (mode 1, only on completion),
     * then shuffle, then sequential advance. Example: 3 tracks at index 2 without shuffle wraps to
     * index 0. The first track is returned only for repeat-all (mode 2), otherwise null, but
     * currentIndex and currentSong already point at it.
     */
    public AudioTrack getNextSong(Context ctx, boolean completed) {
        AudioTrack song = null;
        if (songs != null) {

            // if a song is queued as next then return it
            if (nextSong != null) {
                // check if nextsong exists in playlist
                int index = songs.indexOf(nextSong);
                // If the queued track is no longer in the list, nextSong stays set and the normal
                // advance follows.
                if (index >= 0) {
                    nextSong = null;
                    currentIndex = index;
                    currentSong = songs.get(currentIndex);
                    song = currentSong;
                    return song;
                }
            }
            int songsLength = songs.size();
            Logger.debug(TAG, "==========>currentIndex=" + currentIndex);
            // Needs a non-negative index, so nothing is returned here while no track is selected.
            if (songsLength > 0 && currentIndex >= 0 && currentIndex <= songsLength) {

                // get repeat mode first
                int repeatMode = PreferenceStore.getRepeatMode(ctx);
                // Repeat-one applies only when playback completed; a manual skip falls through to
                // shuffle or advance.
                if (repeatMode == 1 && completed) {
                    // repeat same song
                    if (currentSong != null) {
                        song = currentSong;
                        return song;
                    }
                }

                // get shuffle option
                boolean shuffle = PreferenceStore.isShuffle(ctx);

                // if shuffle enabled return random song from List
                if (shuffle) {
                    // Shuffle may pick the current index again.
                    currentIndex = random.nextInt(songsLength);
                    currentSong = songs.get(currentIndex);
                    song = currentSong;
                } else {

                    // Without shuffle, 3 tracks at index 0 move to index 1 and return that track.
                    currentIndex++;
                    // if end of list is reached
                    if (currentIndex >= songsLength) {
                        currentIndex = 0;
                        currentSong = songs.get(currentIndex);
                        // if repeat_all then return first song
                        if (repeatMode == 2) {
                            song = currentSong;
                        } else {
                            song = null;
                        }

                    } else {
                        currentSong = songs.get(currentIndex);
                        song = currentSong;
                    }
                }
            }
        }

        return song;
    }

    public AudioTrack getPreviousSong(Context ctx) {
        AudioTrack song = null;
        if (songs != null) {

            int songsLength = songs.size();
            // Uses the same guard as getNextSong, with no repeat-one or queued-track step.
            if (songsLength > 0 && currentIndex >= 0 && currentIndex <= songsLength) {

                // get repeat mode first
                int repeatMode = PreferenceStore.getRepeatMode(ctx);

                // get shuffle option
                boolean shuffle = PreferenceStore.isShuffle(ctx);

                // if shuffle enabled return random song from List
                if (shuffle) {
                    // Shuffle ignores direction, so going back also picks a random track.
                    currentIndex = random.nextInt(songsLength);
                    currentSong = songs.get(currentIndex);
                    song = currentSong;
                } else {

                    currentIndex--;
                    // if start of list is reached
                    if (currentIndex < 0) {
                        // Example: 3 tracks at index 0 move to index 2. That last track is
                        // returned only for repeat-all (mode 2); otherwise the result is null,
                        // while currentIndex and currentSong already point at it.
                        currentIndex = songsLength - 1;
                        // if repeat_all then return last song
                        currentSong = songs.get(currentIndex);
                        if (repeatMode == 2) {
                            song = currentSong;
                        } else {
                            song = null;
                        }

                    } else {
                        currentSong = songs.get(currentIndex);
                        song = currentSong;
                    }
                }
            }
        }

        return song;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Asks the player only when an audio session exists; any exception gives false.
     */
    public boolean isPlaying() {
        try {
            if (hasAudioSession()) {
                return mediaPlayer.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A session id of 0 is treated as no session, and so is a null player.
     */
    public boolean hasAudioSession() {
        boolean result = false;
        int id = 0;
        try {
            if (mediaPlayer != null) {
                id = mediaPlayer.getAudioSessionId();
            }
            result = id != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public void setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
    }

    /**
     * An empty or missing queue is replaced by a new list holding the given track itself, and
     * setSongs positions the index. Otherwise a copy is appended. A track whose id is already
     * present, or whose copy is null, gives false.
     */
    public boolean addSong(AudioTrack song) {
        if (song != null) {
            // create new queue if not already created, or if empty
            if (songs == null || songs.isEmpty()) {
                ArrayList<AudioTrack> list = new ArrayList<AudioTrack>();
                list.add(song);
                setSongs(list);
                return true;
            } else {
                // check if song exists
                AudioTrack songInPlaylist = findSongById(song.getId());

                if (songInPlaylist == null) {
                    // add song
                    AudioTrack track = song.copy();
                    if (track != null) {
                        songs.add(track);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * New tracks go to position 1, not currentIndex + 1, and are marked nextSong only when the
     * queue has at least two entries; a one-entry queue just appends, and an empty one is replaced
     * as a missing one is. A track already at index 0 or 1 is left in place and returns false.
     */
    public boolean queueNext(AudioTrack song) {
        if (song != null) {
            // create new queue if not already created, or if empty
            if (songs == null || songs.isEmpty()) {
                ArrayList<AudioTrack> list = new ArrayList<AudioTrack>();
                list.add(song);
                setSongs(list);
                return true;
            } else {
                // check if song exists
                AudioTrack songInPlaylist = findSongById(song.getId());

                if (songInPlaylist == null) {
                    // add song
                    AudioTrack track = song.copy();
                    if (track != null) {
                        if (songs.size() >= 2) {

                            nextSong = track;
                            songs.add(1, track);
                            return true;
                        } else {

                            songs.add(track);
                            return true;
                        }
                    }
                } else {
                    // A track already present is moved to position 1 only from index 2 or later.
                    // For example, [A,B,C,D] with D queued becomes [A,D,B,C], and D becomes
                    // nextSong.
                    int existingIndex = songs.indexOf(songInPlaylist);

                    if (existingIndex > 1) {
                        nextSong = songInPlaylist;
                        // remove song
                        songs.remove(existingIndex);
                        // queue as next song
                        songs.add(1, songInPlaylist);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public void setBassBoost(BassBoost bassBoost) {
        this.bassBoost = bassBoost;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public void setVirtualizer(Virtualizer virtualizer) {
        this.virtualizer = virtualizer;
    }

    public PresetReverb getReverb() {
        return reverb;
    }

    public void setReverb(PresetReverb reverb) {
        this.reverb = reverb;
    }

    /**
     * Cleared by setSongs and clearPlaylist, and set only through setLoading.
     */
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

}
