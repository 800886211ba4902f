/*
 * Serves an Android media store to the app under test from a static in-memory SQLite database,
 * registered as a content provider for MediaStore's authority. install must run first: it builds
 * the audio, video and image tables and the artist and album views, then sets the directory that
 * later files go into. The static add methods insert rows and, for songs and videos, tell
 * Robolectric's MediaPlayer each file's duration. query, update and delete resolve the Uri to a
 * table and run SQL on that same database.
 */
package com.elverel.musicplayervideo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: the device's media store, an in-memory SQLite database behind the "media" authority,
 * with audio (and their artists and albums), video and image tables. Each added file exists on disk and
 * Robolectric's MediaPlayer knows its duration.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * The database is static, so the provider instance Robolectric creates and the static add
     * methods share one database. It is null until install runs, and each install replaces it with
     * an empty one.
     */
    private static SQLiteDatabase db;

    public static void install(File dir) {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                + " album_id INTEGER, duration INTEGER, _data TEXT, date_modified INTEGER, is_music INTEGER,"
                + " is_ringtone INTEGER, is_podcast INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT,"
                + " _display_name TEXT, title TEXT, duration INTEGER, _data TEXT, date_modified INTEGER, datetaken INTEGER)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT,"
                + " _data TEXT, datetaken INTEGER)");
        // The artist and album views are derived from the audio rows, grouped by id, so they
        // always match the songs inserted. The albums view reports no album art.
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, NULL AS album_art FROM audio GROUP BY album_id");
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // The directory is set after the provider is registered. It still has to be set before any
        // add method, because file writes into it.
        FakeMediaStore.dir = dir;
    }

    private static File dir;

    /**
     * Writes 16 zero bytes so the file exists on disk, and registers the given duration in
     * milliseconds for its path with Robolectric's MediaPlayer. An IOException is rethrown
     * unchecked so callers need no catch. The absolute path it returns is what the _data column
     * stores.
     */
    private static String file(String name, int duration) {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        return f.getAbsolutePath();
    }

    /**
     * The song's file is written to the install directory, and the row's duration matches the one
     * registered with the player. The return value is the new row id, or -1 if the insert fails.
     */
    public static long addSong(String title, String artist, long artistId, String album, long albumId, long modified) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("duration", 200000);
        v.put("_data", file(title + ".mp3", 200000));
        v.put("date_modified", modified);
        v.put("is_music", 1);
        return db.insert("audio", null, v);
    }

    /** An audio file of the machine's, as a song of the device (title from its name). */
    public static long addFile(File f) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        ContentValues v = new ContentValues();
        v.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
        v.put("artist", f.getParentFile().getName());
        v.put("artist_id", 1);
        v.put("album", f.getParentFile().getName());
        v.put("album_id", 1);
        v.put("duration", 180000);
        v.put("_data", f.getAbsolutePath());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("is_music", 1);
        return db.insert("audio", null, v);
    }

    public static long addVideo(String title, long bucketId, String bucket) {
        ContentValues v = new ContentValues();
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucket);
        v.put("_display_name", title + ".mp4");
        v.put("title", title);
        v.put("duration", 60000);
        v.put("_data", file(title + ".mp4", 60000));
        // Both timestamps are the same value, with datetaken being date_modified times 1000.
        v.put("date_modified", 1500000000L);
        v.put("datetaken", 1500000000000L);
        return db.insert("video", null, v);
    }

    public static long addImage(String name, long bucketId, String bucket) {
        ContentValues v = new ContentValues();
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucket);
        // Only the path is recorded for an image; no file is written.
        v.put("_data", new File(dir, name).getAbsolutePath());
        v.put("datetaken", 1500000000000L);
        return db.insert("images", null, v);
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        // The artist and album paths must be tested before the plain "/audio/" one, which they
        // also contain. Any Uri that matches none of these yields null.
        if (path.contains("/audio/artists")) return "artists";
        if (path.contains("/audio/albums")) return "albums";
        if (path.contains("/audio/")) return "audio";
        if (path.contains("/video/")) return "video";
        if (path.contains("/images/media")) return "images";
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        // An unknown Uri gets no cursor at all.
        if (table == null) return null;
        // As the platform's provider does, the selection is put in parentheses.
        String sql = "SELECT " + (projection == null ? "*" : String.join(",", projection)) + " FROM " + table
                + (selection == null ? "" : " WHERE (" + selection + ")")
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        // The projection, selection and order are pasted into the SQL as given. Only the args are
        // bound as parameters.
        return db.rawQuery(sql, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting through the provider stores nothing. Rows are added only through the static
        // add methods.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
