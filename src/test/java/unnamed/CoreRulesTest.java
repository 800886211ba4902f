/*
 * Checks PlaybackManager's queue rules without any screen, on a three-song queue: walking next and
 * previous with repeat off, shuffle picks, a queued song jumping ahead, and a reordered queue set
 * again. Each test resets the shared singleton through queue(), which writes the repeat and
 * shuffle preferences before setting the songs and selecting one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** The rules of the queue that the jobs rest on (repeat: PlayerJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static AudioTrack track(long id) {
        // Tracks differ only in id, title and path; the fixed date keeps them identical in every
        // other field.
        return new AudioTrack(id, "Song " + id, new Date(1500000000000L), 1000, "Artist", "/music/" + id + ".mp3");
    }

    /**
     * Repeat and shuffle are read from preferences, so they are set before the queue; 0 is the
     * repeat mode that stops at the ends.
     */
    private PlaybackManager queue(int repeat, boolean shuffle, long selected) {
        PreferenceStore.setRepeatMode(context, repeat);
        PreferenceStore.setShuffle(context, shuffle);
        PlaybackManager pm = PlaybackManager.getInstance();
        pm.setSongs(new ArrayList<>(Arrays.asList(track(1), track(2), track(3))));
        pm.selectSongById(selected);
        return pm;
    }

    @Test
    public void nextAndPreviousWalkTheQueueAndStopAtItsEndsWithoutRepeat() {
        PlaybackManager pm = queue(0, false, 2);
        // From song 2, next gives 3 and then null at the end; the current song has still moved
        // round to 1. Previous from 1 returns null as well, and the call after it gives 2, as if
        // the current song were then 3.
        assertEquals(3, pm.getNextSong(context, true).getId());
        assertNull(pm.getNextSong(context, true));
        assertEquals(1, pm.getCurrentSong().getId());
        assertNull(pm.getPreviousSong(context));
        assertEquals(2, pm.getPreviousSong(context).getId());
    }

    @Test
    public void shufflePicksFromTheQueueAndAQueuedSongComesFirst() {
        PlaybackManager pm = queue(0, true, 1);
        // Ten shuffled picks, each of which must be a song from the queue.
        for (int i = 0; i < 10; i++) {
            assertTrue(pm.getSongs().contains(pm.getNextSong(context, true)));
        }
        AudioTrack queued = pm.getSongs().get(2);
        pm.queueNext(queued);
        // A song queued with queueNext is returned first even with shuffle on.
        assertSame(queued, pm.getNextSong(context, true));
    }

    @Test
    public void theQueueReorderedAndSetAgainKeepsItsSongsAndTheCurrentOne() {
        PlaybackManager pm = queue(0, false, 2);
        // The queue is reversed in place to 3, 2, 1 and then set again as the same list object.
        Collections.reverse(pm.getSongs());
        pm.setSongs(pm.getSongs());
        assertEquals(3, pm.getSongs().size());
        // Setting it again keeps all three songs and the current song 2, so next follows the new
        // order and gives 1.
        assertEquals(1, pm.getNextSong(context, true).getId());
    }
}
