package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The rules of the queue, the saved track lists and the database wrapper that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static AudioTrack track(long id) {
        return new AudioTrack(id, "Song " + id, new Date(1500000000000L), 1000, "Artist", "/music/" + id + ".mp3");
    }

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
        assertEquals(3, pm.getNextSong(context, true).getId());
        assertNull(pm.getNextSong(context, true));
        assertEquals(1, pm.getCurrentSong().getId());
        assertNull(pm.getPreviousSong(context));
        assertEquals(2, pm.getPreviousSong(context).getId());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneKeepsTheSong() {
        PlaybackManager pm = queue(2, false, 3);
        assertEquals(1, pm.getNextSong(context, true).getId());
        assertEquals(3, pm.getPreviousSong(context).getId());
        pm = queue(1, false, 2);
        assertEquals(2, pm.getNextSong(context, true).getId());
        // a user's "next" (ignore = false) still moves on
        assertEquals(3, pm.getNextSong(context, false).getId());
    }

    @Test
    public void shufflePicksFromTheQueueAndAQueuedSongComesFirst() {
        PlaybackManager pm = queue(0, true, 1);
        for (int i = 0; i < 10; i++) {
            assertTrue(pm.getSongs().contains(pm.getNextSong(context, true)));
        }
        AudioTrack queued = pm.getSongs().get(2);
        pm.queueNext(queued);
        assertSame(queued, pm.getNextSong(context, true));
    }

    @Test
    public void savedTrackListRoundTripsThroughJson() {
        ArrayList<AudioTrack> tracks = new ArrayList<>(Arrays.asList(track(7), track(8)));
        ArrayList<AudioTrack> back = JsonListParser.parseHistory(new Gson().toJson(tracks));
        assertEquals(2, back.size());
        assertEquals(8, back.get(1).getId());
        assertEquals("/music/8.mp3", back.get(1).getPath());
        assertEquals(new Date(1500000000000L), back.get(0).getCreatedDate());
        assertNull(JsonListParser.parseHistory("not json"));
    }

    @Test
    public void encryptedDatabaseWorksOnARealFileAndAnswersFalseWhenClosedOrMissing() {
        File file = context.getDatabasePath("test.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase.openOrCreateDatabase(file, null).close();
        EncryptedDatabase db = new EncryptedDatabase(file.getAbsolutePath(), "secret");
        db.open();
        assertTrue(db.execSql("CREATE TABLE t (name TEXT)"));
        assertTrue(db.hasTable("t"));
        ContentValues values = new ContentValues();
        values.put("name", "x");
        assertTrue(db.insert("t", values));
        Cursor cursor = db.rawQuery("SELECT name FROM t");
        assertTrue(cursor.moveToFirst());
        assertEquals("x", db.getColumnValue(cursor, "name"));
        cursor.close();
        db.close();
        assertFalse(db.insert("t", values));
        assertNull(db.rawQuery("SELECT name FROM t"));
        EncryptedDatabase missing = new EncryptedDatabase(new File(file.getParent(), "none.db").getAbsolutePath(), "secret");
        missing.open();
        assertFalse(missing.hasTable("t"));
        assertNull(missing.rawQuery("SELECT 1"));
    }
}
