/*
 * Checks MusicLibrary rules that the screens depend on: a favourite written through addTrackToList
 * survives a reload and so does its removal, an edited song takes its new title and artist, and
 * sortTracks orders titles ignoring case. Tests reload the library after each change, so what they
 * assert is what the library rebuilds from storage and the fake media store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elverel.musicplayervideo.AppTest;
import com.elverel.musicplayervideo.FakeMediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules of the library that the music jobs rest on (loading, grids and date sorts are tested from the screens). */
public class MusicLibraryTest extends AppTest {

    private static AudioTrack find(MusicLibrary library, String title) {
        // Linear search by exact title; the first match is returned, or null when none matches.
        for (AudioTrack track : library.getAllTracks()) {
            if (track.getTitle().equals(title)) return track;
        }
        return null;
    }

    @Test
    public void aFavouriteSurvivesAReloadAndSoDoesItsRemoval() {
        MusicLibrary library = reloadLibrary();
        // List 1 holds the favourites: a song in it reports isFavorite after the reload.
        library.addTrackToList(app, find(library, "Bravo"), 1, null);
        library = reloadLibrary();
        assertEquals(1, library.getTrackList(1).size());
        assertEquals("Bravo", library.getTrackList(1).get(0).getTitle());
        assertTrue(find(library, "Bravo").isFavorite());
        assertFalse(find(library, "Alpha").isFavorite());
        // Removing takes an Activity, which is built here but never created or shown.
        library.removeTrackFromList(Robolectric.buildActivity(Activity.class).get(), find(library, "Bravo"), 1, null);
        library = reloadLibrary();
        assertEquals(0, library.getTrackList(1).size());
        assertFalse(find(library, "Bravo").isFavorite());
    }

    @Test
    public void anEditedSongChangesInTheLibraryAndMovesToItsNewArtist() {
        // 51 songs: the oldest, Alpha, is not among the 50 recently added
        for (int i = 0; i < 48; i++) FakeMediaStore.addSong("Song " + i, "Cy", 3, "Third", 13, 1600000000L);
        MusicLibrary library = reloadLibrary();
        // Changes Alpha's artist to Bob and its title to Alpha 2; true means the edit was applied.
        assertTrue(library.updateTrackMetadata(app, find(library, "Alpha").getId(), "Bob", "Alpha 2"));
        assertNotNull(find(library, "Alpha 2"));
        // Alpha has left Ann, who now has only Bravo, and appears under Bob with its new title.
        assertEquals(Arrays.asList("Bravo"), titles(library.findArtistByName("Ann", 4).getItems()));
        assertTrue(titles(library.findArtistByName("Bob", 4).getItems()).contains("Alpha 2"));
    }

    @Test
    public void sortByTitleIgnoresCaseBothWays() {
        ArrayList<AudioTrack> tracks = new ArrayList<>();
        for (String title : new String[]{"bravo", "Charlie", "alpha"}) {
            // Ids follow the list size, so 0, 1 and 2; the titles mix upper and lower case.
            tracks.add(new AudioTrack(tracks.size(), title, new Date(), 1000, "Ann", "/music/" + title));
        }
        MusicLibrary library = MusicLibrary.getInstance();
        // Mode 0 sorts A to Z ignoring case, so "Charlie" comes after "bravo" rather than before
        // it.
        assertTrue(library.sortTracks(tracks, 0));
        assertEquals(Arrays.asList("alpha", "bravo", "Charlie"), titles(tracks));
        // Mode 1 reverses that order, still ignoring case.
        assertTrue(library.sortTracks(tracks, 1));
        assertEquals(Arrays.asList("Charlie", "bravo", "alpha"), titles(tracks));
    }

    private static List<String> titles(List<AudioTrack> tracks) {
        List<String> titles = new ArrayList<>();
        for (AudioTrack track : tracks) titles.add(track.getTitle());
        return titles;
    }
}
