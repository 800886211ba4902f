/*
 * Holds the app's audio and video lists in one shared object. It reads device tracks, artists and
 * albums from MediaStore, groups tracks into folders by path, and keeps user lists (favorites,
 * recently added, recently played, saved tracks, playlists, favorite videos) as JSON files in a
 * storage directory. Lists are picked by integer list types, and the same number can mean
 * different lists in the track and group lookups. Most edits change memory on the caller's thread
 * and write the file later on a ThreadPool executor. It also loads themes and a trial counter from
 * an encrypted database, inserts ad placeholders into display lists and reports purchase state as
 * OneSignal tags.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.onesignal.OneSignal;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * The menuPositions array that insertAds and insertVideoAds read is inherited through
 * AppConstants; it gives the indexes where ad placeholders go.
 */
public class MusicLibrary implements AppConstants {

    public static final String TAG = MusicLibrary.class.getSimpleName();

    /**
     * Track list type 5, stored in list_tracks.dat. It holds the tracks that playlists point to,
     * and attachTracksToPlaylist resolves each playlist's ids against it.
     */
    private ArrayList<AudioTrack> savedTracks;

    /**
     * Every playable audio file found by queryDeviceTracks, sorted by the arrange preference. It
     * is the source for artists, albums, folders, searches and the recently added list.
     */
    private ArrayList<AudioTrack> allTracks;

    /**
     * Track list type 2. loadAllTracks rebuilds it with the newest 50 device tracks.
     */
    private ArrayList<AudioTrack> recentAddTracks;

    /**
     * Track list type 1. Membership here decides the favorite flag that setTrackList and
     * loadAllTracks put on tracks in every other list.
     */
    private ArrayList<AudioTrack> favoriteTracks;

    /**
     * Track list type 3. addTrackToList moves played tracks to the front and drops the oldest once
     * 50 are held.
     */
    private ArrayList<AudioTrack> recentPlayTracks;

    /**
     * Group list type 4: one Playlist per MediaStore artist row, each filled with the matching
     * tracks from allTracks.
     */
    private ArrayList<Playlist> artists;

    /**
     * Group list type 2: one AlbumPlaylist per parent directory of a device track, built by
     * buildFolders.
     */
    private ArrayList<AlbumPlaylist> folders;

    /**
     * Group list type 3: one NamedPlaylist per MediaStore album row, with its cover art path.
     */
    private ArrayList<NamedPlaylist> albums;

    /**
     * User playlists read from and written to list_playlists.dat. Each keeps a list of track ids
     * plus the resolved tracks.
     */
    private ArrayList<CloudPlaylist> playlists;

    /**
     * Themes read from the encrypted database by loadDatabase. findThemeById looks them up by
     * primary color.
     */
    private ArrayList<ColorTheme> themes;

    /**
     * The palette passed to updateLetterIcon for playlists.
     */
    private ColorPalette letterPalette = ColorPalette.largePalette;

    /**
     * Set the first time initImageLoader runs. It stops the global ImageLoader from being
     * configured again by this instance.
     */
    private ImageLoaderConfiguration imageLoaderConfig;

    private boolean initialized;

    private int themeIndex;

    private ArrayList<SettingItem> themeFiles;

    private Object openedGroup;

    private boolean splashAdShown;

    /**
     * Trial usage counter. 0 means the trial is not counted, 1 to 10 means active, and 11 (set by
     * updateTrial) means expired.
     */
    private int trialCount;

    /**
     * Both lists are supplied from outside through the setters. searchVideos reads allVideos, and
     * setVideoFlag updates both.
     */
    private ArrayList<MediaItem> videos, allVideos;

    private ArrayList<VideoAlbum> categories;

    /**
     * Favorite videos stored under list type 6. Every entry has its checked flag set, the list is
     * capped at 1000, and it also serves as the lock in addVideo and removeVideo.
     */
    private ArrayList<MediaItem> favoriteVideos;

    /**
     * Created on first getInstance call and cleared by release, so the next call builds a new,
     * empty library.
     */
    private static MusicLibrary instance;

    public static MusicLibrary getInstance() {
        if (instance == null) {
            instance = new MusicLibrary();
        }
        return instance;
    }

    /**
     * Every list starts null; the load methods fill them, and most load only while their list is
     * null or empty.
     */
    private MusicLibrary() {

    }

    /**
     * Remove the instance of music library
     * to reclaim the garbage
     */
    public void release() {
        // The getters hand out the live lists, so clearing each list before dropping it also
        // empties any reference a screen still holds.
        clearLists();
        if (themeFiles != null) {
            themeFiles.clear();
            themeFiles = null;
        }
        if (themes != null) {
            themes.clear();
            themes = null;
        }
        letterPalette = null;
        imageLoaderConfig = null;
        // After this, getInstance returns a fresh object. Code still holding the old instance sees
        // empty or null lists.
        instance = null;
    }

    /**
     * Empties and nulls every track, group, playlist and favorite-video list so the next load call
     * queries the device and files again. The videos list, themes, theme files and flags are left
     * as they are.
     */
    public void clearLists() {
        if (allTracks != null) {
            allTracks.clear();
            allTracks = null;
        }
        if (artists != null) {
            artists.clear();
            artists = null;
        }
        if (folders != null) {
            folders.clear();
            folders = null;
        }
        if (recentAddTracks != null) {
            recentAddTracks.clear();
            recentAddTracks = null;
        }
        if (favoriteTracks != null) {
            favoriteTracks.clear();
            favoriteTracks = null;
        }
        if (recentPlayTracks != null) {
            recentPlayTracks.clear();
            recentPlayTracks = null;
        }
        if (albums != null) {
            albums.clear();
            albums = null;
        }
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }
        if (savedTracks != null) {
            savedTracks.clear();
            savedTracks = null;
        }
        if (allVideos != null) {
            allVideos.clear();
            allVideos = null;
        }
        if (favoriteVideos != null) {
            favoriteVideos.clear();
            favoriteVideos = null;
        }
        if (categories != null) {
            categories.clear();
            categories = null;
        }
    }

    /**
     * Configures the global ImageLoader with 400x400 caches, a 50 MiB disk cache keyed by MD5 file
     * names, and a downloader that can produce video thumbnails.
     */
    public void initImageLoader(Context context) {
        if (imageLoaderConfig == null) {
            imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheExtraOptions(400, 400) // default = device screen dimensions
                    .diskCacheExtraOptions(400, 400, null)
                    .threadPriority(Thread.NORM_PRIORITY - 2) // default
                    .denyCacheImageMultipleSizesInMemory()
                    .imageDownloader(new VideoThumbnailDownloader(context))
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                    .tasksProcessingOrder(QueueProcessingType.FIFO) // default
                    .writeDebugLogs()
                    .build();
            // ImageLoader is a process-wide singleton; the null check above keeps this instance
            // from calling init twice.
            ImageLoader.getInstance().init(imageLoaderConfig);
        }
    }

    /**
     * Check if the track is in the specify list
     */
    public boolean containsTrack(int listType, long id) {
        // Linear scan by id. A list type with no track list (anything but 1, 2, 3, 5) or a list
        // not yet loaded returns false. So favorite checks are only right once list 1 has been
        // loaded.
        ArrayList<AudioTrack> tracks = getTrackList(listType);
        if (tracks != null && tracks.size() > 0) {
            for (AudioTrack track : tracks) {
                if (track.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * listType picks the group list through getGroupList, so 4 searches artists, 3 albums and 2
     * folders. The first title equal to name ignoring case wins.
     */
    public Playlist findArtistByName(String name, int listType) {
        ArrayList<? extends Playlist> artists = getGroupList(listType);
        if (artists != null && artists.size() > 0 && !StringUtils.isEmpty(name)) {
            for (Playlist g : artists) {
                // Matches the first title equal to name ignoring case; an empty name returns null.
                if (name.equalsIgnoreCase(g.getTitle())) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy; it is null until loadAllTracks has run or after
     * clearLists.
     */
    public ArrayList<AudioTrack> getAllTracks() {
        return allTracks;
    }

    /**
     * Sorts the given list in place and returns true when that succeeded. Mode 1 sorts by title Z
     * to A, 2 by created date oldest first, 3 by newest first, and any other value by title A to
     * Z. A null or empty list returns false without sorting.
     */
    public boolean sortTracks(ArrayList<AudioTrack> tracks, final int sortMode) {
        if (tracks != null && tracks.size() > 0) {
            try {
                // A raw Comparator is used, so the casts below expect every element to be an
                // AudioTrack.
                Collections.sort(tracks, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByMode((AudioTrack) o1, (AudioTrack) o2);
                    }

                    public int compareByMode(AudioTrack o1, AudioTrack o2) {
                        int diff = 0;
                        // Descending by title: for "Alpha" and "Beta" the call is
                        // "Beta".compareToIgnoreCase("Alpha"), which is positive, so "Beta" sorts
                        // first. A null title on either side counts as equal here.
                        if (sortMode == 1) {
                            String a = o1.getTitle();
                            String b = o2.getTitle();
                            if (a == null || b == null) {
                                return diff;
                            }
                            return b.compareToIgnoreCase(a);
                        } else if (sortMode == 2) {
                            // Ascending by created date, so older files come first.
                            return o1.getCreatedDate().compareTo(o2.getCreatedDate());
                        } else if (sortMode == 3) {
                            Date date1 = o1.getCreatedDate();
                            Date date2 = o2.getCreatedDate();
                            // Arguments reversed: if o2 is newer, the result is positive and o1
                            // moves after o2, which puts the newest track first. loadAllTracks
                            // uses this mode for the recently added list.
                            return date2.compareTo(date1);
                        }
                        // Default mode: ascending by title ignoring case, so "apple" sorts before
                        // "Banana". Here a null title on either side returns -1 instead of 0.
                        String a = o1.getTitle();
                        String b = o2.getTitle();
                        if (a == null || b == null) {
                            return -1;
                        }
                        return a.compareToIgnoreCase(b);
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same four modes as sortTracks, but comparing display titles (which need a Context) and
     * MediaItem dates.
     */
    public boolean sortVideos(final Context context, ArrayList<MediaItem> videos, final int sortMode) {
        if (videos != null && videos.size() > 0) {
            try {
                Collections.sort(videos, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByMode((MediaItem) o1, (MediaItem) o2);
                    }

                    public int compareByMode(MediaItem o1, MediaItem o2) {
                        int diff = 0;
                        if (sortMode == 1) {
                            String a = o1.getDisplayTitle(context);
                            String b = o2.getDisplayTitle(context);
                            if (a == null || b == null) {
                                return diff;
                            }
                            return b.compareToIgnoreCase(a);
                        } else if (sortMode == 2) {
                            return o1.getDate().compareTo(o2.getDate());
                        } else if (sortMode == 3) {
                            Date date1 = o1.getDate();
                            Date date2 = o2.getDate();
                            return date2.compareTo(date1);
                        }
                        String a = o1.getDisplayTitle(context);
                        String b = o2.getDisplayTitle(context);
                        if (a == null || b == null) {
                            return -1;
                        }
                        return a.compareToIgnoreCase(b);
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public ArrayList<AudioTrack> searchTracks(String filter) {
        ArrayList<AudioTrack> filterList = new ArrayList<AudioTrack>();
        if (allTracks != null && allTracks.size() > 0) {
            // Both the filter and the fields are lowercased with Locale.US so matching does not
            // depend on the device language. For example, filter "Love" matches title "Lovely
            // Day". An empty filter matches every track with a title or an artist.
            filter = filter.toLowerCase(Locale.US);
            for (AudioTrack item : allTracks) {
                // Check if the title or the artist contains the filter text provided by the user.
                String artist = item.getArtist();
                String title = item.getTitle();
                if (!StringUtils.isEmpty(artist)) {
                    artist = artist.toLowerCase(Locale.US);
                }
                if (!StringUtils.isEmpty(title)) {
                    title = title.toLowerCase(Locale.US);
                }
                // && binds tighter than ||, so this is (title contains filter) or (artist contains
                // filter). Results hold item.copy() rather than the entries of allTracks.
                if (title != null && title.contains(filter)
                        || artist != null && artist.contains(filter)) {
                    // Add item to the filtered results
                    filterList.add(item.copy());
                }
            }
        }
        return filterList;
    }

    /**
     * Matches on the display title only, lowercased the same way as searchTracks. An empty filter
     * returns a copy of every video.
     */
    public ArrayList<MediaItem> searchVideos(Context context, String filter) {
        ArrayList<MediaItem> filterList = new ArrayList<MediaItem>();
        if (allVideos != null && allVideos.size() > 0) {
            filter = filter.toLowerCase(Locale.US);
            for (MediaItem item : allVideos) {
                String albumTitle = item.getDisplayTitle(context);
                albumTitle = albumTitle.toLowerCase(Locale.US);
                if (albumTitle.contains(filter)) {
                    filterList.add(item.copy());
                }
            }
        }
        return filterList;
    }

    /**
     * The order matters. Favorites (1) load before all tracks so each device track can get its
     * favorite flag. Saved tracks (5) load before playlists, which resolve their ids against that
     * list. Artists and albums come last because they collect their tracks from allTracks.
     */
    public void loadLibrary(Context context) {
        // Load favorite tracks
        loadTrackList(context, 1);

        // Load all tracks 
        loadAllTracks(context);

        // Load saved tracks
        loadTrackList(context, 5);

        // Load saved playlists
        loadPlaylists(context);

        // Load artists
        loadArtists(context);

        // Load albums.
        loadAlbums(context);
    }

    public void loadAllTracks(Context context) {
        if (allTracks == null || allTracks.size() <= 0) {
            allTracks = queryDeviceTracks(context);
            // A sort failure only leaves the list unsorted; the favorite flags and the recently
            // added list are still built below.
            sortTracks(allTracks, PreferenceStore.getArrange(context));
            Logger.debug(TAG, "========>mListSavedTrackObject="
                    + (allTracks != null ? allTracks.size() : 0));
            if (allTracks != null && allTracks.size() > 0) {
                for (AudioTrack track : allTracks) {
                    // Check if the track is in the favorite list
                    boolean favorite = containsTrack(1, track
                            .getId());
                    track.setFavorite(favorite);
                }
                // The recently added list: the device's songs, newest first, at most 50.
                ArrayList<AudioTrack> recent = new ArrayList<AudioTrack>(allTracks);
                // Sorting a separate ArrayList keeps allTracks in the user's chosen order while
                // the recent list is ordered newest first.
                sortTracks(recent, 3);
                // Keeps at most the first 50: with 120 tracks, indexes 0 to 49; with 30 tracks,
                // all 30. The subList is copied into its own ArrayList. Then the list is written
                // out, replacing list_recent_add_tracks.dat on every full load.
                setTrackList(2, new ArrayList<AudioTrack>(recent.subList(0, Math.min(50, recent.size()))));
                saveTrackList(context, 2);
            }
        }
    }

    /**
     * Builds folders only when none exist. Each device track goes into the folder for its parent
     * directory; for example, "/storage/Music/Rock/a.mp3" goes into a folder keyed
     * "/storage/Music/Rock" and titled "Rock". Tracks whose parent is empty are skipped.
     */
    public void buildFolders() {
        if (folders == null || folders.size() <= 0) {
            folders = new ArrayList<AlbumPlaylist>();
            if (allTracks != null && allTracks.size() > 0) {
                for (AudioTrack track : allTracks) {
                    String key = new File(track.getPath()).getParent();
                    if (!StringUtils.isEmpty(key)) {
                        // Each track scans the folders built so far, so the cost grows with tracks
                        // times folders.
                        AlbumPlaylist folder = findFolder(key);
                        if (folder == null) {
                            // The folder id comes from the path string's hashCode. The title is
                            // the last path segment.
                            folder = new AlbumPlaylist(key.hashCode(), key, new File(key).getName());
                            folders.add(folder);
                        }
                        folder.addItem(track);
                    }
                }
            }
        }
    }

    private AlbumPlaylist findFolder(String path) {
        if (folders != null && folders.size() > 0) {
            for (AlbumPlaylist folder : folders) {
                // The comparison ignores case, so "/Music" and "/music" end up in one folder.
                if (folder.getPath().equalsIgnoreCase(path)) {
                    return folder;
                }
            }
        }
        return null;
    }

    public void loadArtists(Context context) {
        if (artists == null || artists.size() <= 0) {
            Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            ContentResolver musicResolver = context.getContentResolver();
            String sortOrder = MediaStore.Audio.Artists.ARTIST + " " + "ASC"; // Ascending
            // Queries every artist row sorted by name ascending. A null cursor or an empty result
            // leaves artists null, so a later call queries again.
            Cursor musicCursor = musicResolver.query(uri, null, null, null, sortOrder);
            if (musicCursor == null) {
                Logger.debug(TAG, "Failed to retrieve music: cursor is null :-(");
            } else if (!musicCursor.moveToFirst()) {
                Logger.debug(TAG, "Failed to move cursor to first row (no query results).");
                musicCursor.close();
            } else {

                // retrieve the indices of the columns where the ID and the name of the artist reside
                int idColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Artists._ID);
                int artistColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Artists.ARTIST);

                // The list is created only once a row exists. If allTracks was empty, each artist
                // stays without tracks, and because the list is then non-empty it is not rebuilt
                // until clearLists.
                artists = new ArrayList<Playlist>();
                //Iterate over returned results
                do {
                    long artistID = musicCursor.getLong(idColumn);
                    String artistName = musicCursor.getString(artistColumn);
                    Playlist artist = new Playlist(artistID, artistName);
                    artists.add(artist);
                    // Scans all of allTracks for each artist, so allTracks must be loaded first;
                    // loadLibrary calls this after loadAllTracks.
                    addTracksToArtist(artist);
                } while (musicCursor.moveToNext());
                try {
                    musicCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void loadAlbums(Context context) {
        if (albums == null || albums.size() <= 0) {
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            ContentResolver musicResolver = context.getContentResolver();
            String sortOrder = MediaStore.Audio.Albums.ALBUM + " " + "ASC"; // ascending
            // Same flow as loadArtists, over album rows sorted by album name ascending.
            Cursor musicCursor = musicResolver.query(uri, null, null, null, sortOrder);
            if (musicCursor == null) {
                Logger.debug(TAG, "Failed to retrieve music: cursor is null :-(");
            } else if (!musicCursor.moveToFirst()) {
                Logger.debug(TAG, "Failed to move cursor to first row (no query results).");
                musicCursor.close();
            } else {

                // retrieve the indices of the columns where the ID, name and cover art of the album reside
                int idColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Albums._ID);
                int albumColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                int coverArtColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);

                albums = new ArrayList<NamedPlaylist>();
                //Iterate over returned results
                do {
                    // get the album info.
                    long albumID = musicCursor.getLong(idColumn);
                    String albumName = musicCursor.getString(albumColumn);
                    // ALBUM_ART holds a file path that may be null; it is stored on the album
                    // unchanged.
                    String coverArt = musicCursor.getString(coverArtColumn);
                    // create a new album and add it to the list
                    NamedPlaylist album = new NamedPlaylist(albumID, albumName);
                    album.setCoverArt(coverArt);
                    albums.add(album);
                    // Like artists, albums collect their tracks from allTracks by album id, so
                    // allTracks must already be loaded.
                    addTracksToAlbum(album);
                } while (musicCursor.moveToNext());
                try {
                    musicCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the object held in allTracks itself, so changes to it show in every group that holds
     * the same object. Returns null when allTracks is not loaded.
     */
    public AudioTrack findTrackById(long id) {
        if (allTracks != null && allTracks.size() > 0) {
            for (AudioTrack track : allTracks) {
                if (track.getId() == id) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Remove the track from any objects
     */
    public void removeTrackEverywhere(Activity context, AudioTrack track) {
        // Remove track from the tracks array
        removeTrackFromArray(track, allTracks);
        // Remove track from the artists
        if (artists != null && artists.size() > 0) {
            // Group removal happens only in memory. Artists, albums and folders have no file, so
            // nothing is saved for them.
            for (Playlist g : artists) {
                g.removeItem(track);
            }
        }
        // Remove track from the albums
        if (albums != null && albums.size() > 0) {
            for (NamedPlaylist g : albums) {
                g.removeItem(track);
            }
        }
        // Remove track from the folders
        if (folders != null && folders.size() > 0) {
            for (AlbumPlaylist g : folders) {
                g.removeItem(track);
            }
        }
        // Remove track from all playlists
        if (playlists != null && playlists.size() > 0) {
            for (CloudPlaylist g : playlists) {
                // Each call also decides whether the track leaves savedTracks and schedules its
                // own save of the playlists and list 5, so N playlists mean N background writes.
                removeTrackFromPlaylist(context, track, g, null);
            }
        }

        // Remove track from favorite list
        removeTrackFromList(context, track, 1, null);
        // Remove track from recent list
        removeTrackFromList(context, track, 2, null);
        // Remove track from last played list
        removeTrackFromList(context, track, 3, null);
    }

    /**
     * Sets the flag on the first track with the same id in allTracks, savedTracks, recently added
     * and recently played, so every screen shows the same state. The favorites list itself is
     * changed only by the add and remove methods.
     */
    public void setFavoriteFlag(AudioTrack track, boolean flag) {
        setFavoriteFlagIn(track.getId(), allTracks, flag);
        setFavoriteFlagIn(track.getId(), savedTracks, flag);
        setFavoriteFlagIn(track.getId(), getTrackList(2), flag);
        setFavoriteFlagIn(track.getId(), getTrackList(3), flag);
    }

    /**
     * Sets the checked flag on the first video with the same id in videos and allVideos;
     * favoriteVideos is not touched.
     */
    public void setVideoFlag(MediaItem video, boolean flag) {
        setVideoFlagIn(video.getId(), videos, flag);
        setVideoFlagIn(video.getId(), allVideos, flag);
    }

    /**
     * Set the <i>favorite</i> flag for specific track in certain list
     */
    private void setFavoriteFlagIn(long id, ArrayList<AudioTrack> mTracks, boolean flag) {
        // Stops at the first id match, so duplicates later in the list keep their old flag.
        if (mTracks != null && mTracks.size() > 0) {
            for (AudioTrack track : mTracks) {
                if (track.getId() == id) {
                    track.setFavorite(flag);
                    break;
                }
            }
        }
    }

    /**
     * Set the <i>checked</i> flag for specific video in certain list
     */
    private void setVideoFlagIn(long id, ArrayList<MediaItem> mVideos, boolean flag) {
        if (mVideos != null && mVideos.size() > 0) {
            for (MediaItem video : mVideos) {
                if (video.getId() == id) {
                    video.setChecked(flag);
                    break;
                }
            }
        }
    }

    /**
     * Remove the track from an array
     */
    public void removeTrackFromList(final Activity context, final AudioTrack track, final int listType,
            final Callback callback) {
        // The callback runs at different times by list type. For lists other than favorites it
        // runs at once on the caller's thread. For favorites it runs on the UI thread after the
        // flag spread and the file write. If the list is missing or empty, or the track is not in
        // it, nothing is saved and no callback runs.
        try {
            final ArrayList<AudioTrack> tracks = getTrackList(listType);
            if (tracks != null && tracks.size() > 0) {
                // The passed track loses its favorite flag even when it turns out not to be in the
                // list.
                if (listType == 1) {
                    track.setFavorite(false);
                }
                // Only the first entry with the same id is removed.
                boolean found = false;
                Iterator<AudioTrack> iterator = tracks.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getId() == track.getId()) {
                        iterator.remove();
                        found = true;
                        break;
                    }
                }
                // Nothing to do if the track is not in the list
                if (!found) {
                    return;
                }
                if (callback != null && listType != 1) {
                    callback.onComplete();
                }
                // The flag spread and the file write run on the executor, off the caller's thread.
                ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listType == 1) {
                            setFavoriteFlag(track, false);
                        }
                        saveTrackList(context, listType);
                        if (callback != null && listType == 1) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onComplete();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Simply remove the track from an array
     */
    public void removeTrackFromArray(AudioTrack track, ArrayList<AudioTrack> tracks) {
        // Removes only the first entry with the same id, in memory only, and writes no file.
        try {
            if (tracks != null && tracks.size() > 0) {
                Iterator<AudioTrack> iterator = tracks.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getId() == track.getId()) {
                        iterator.remove();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on the artist id that queryDeviceTracks read from MediaStore, not on the artist
     * name.
     */
    private void addTracksToArtist(Playlist artist) {
        if (artist != null && allTracks != null && allTracks.size() > 0) {
            for (AudioTrack track : allTracks) {
                // The artist id was stored by queryDeviceTracks.
                if (track.getArtistId() == artist.getId()) {
                    artist.addItem(track);
                }
            }
        }
    }

    private void addTracksToAlbum(NamedPlaylist album) {
        if (album != null && allTracks != null && allTracks.size() > 0) {
            for (AudioTrack track : allTracks) {
                // The album id was stored by queryDeviceTracks.
                if (track.getAlbumId() == album.getId()) {
                    album.addItem(track);
                }
            }
        }
    }

    /**
     * Returns a list that is never null. It is empty when the query fails or finds no rows, and
     * holds the tracks read so far if an exception stops the loop.
     */
    private ArrayList<AudioTrack> queryDeviceTracks(final Context context) {
        ArrayList<AudioTrack> songs = new ArrayList<AudioTrack>();
        try {
            ContentResolver musicResolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Keeps rows flagged as music, ringtone or podcast, so other audio such as alarms and
            // notifications is left out.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1 or " + MediaStore.Audio.Media.IS_RINGTONE + " = 1"
                    + " or " + MediaStore.Audio.Media.IS_PODCAST + " = 1";
            final Cursor musicCursor = musicResolver.query(uri, null, selection, null, null);
            Logger.debug(TAG, "Query finished. "
                    + ((musicCursor == null) ? "Returned NULL." : "Returned a cursor."));

            if (musicCursor == null) {
                Logger.debug(TAG, "Failed to retrieve music: cursor is null :-(");
            } else if (!musicCursor.moveToFirst()) {
                Logger.debug(TAG, "Failed to move cursor to first row (no query results).");
                musicCursor.close();
            } else {
                // retrieve the indices of the columns where the ID, title, etc. of the song reside
                int artistColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int artistIdColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                int titleColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE);
                int albumIdColumn = musicCursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION); // duration in mili seconds
                int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int pathColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int dateColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                do {
                    long currentId = musicCursor.getLong(idColumn);
                    long artistId = musicCursor.getLong(artistIdColumn);
                    long albumId = musicCursor.getLong(albumIdColumn);
                    String thisArtist = musicCursor.getString(artistColumn);
                    String thisTitle = musicCursor.getString(titleColumn);
                    long duration = musicCursor.getLong(durationColumn);
                    String thisPath = musicCursor.getString(pathColumn);
                    long dateUpdated = musicCursor.getLong(dateColumn);
                    // DATE_MODIFIED is in seconds and Date takes milliseconds; for example 1000 s
                    // becomes 1,000,000 ms.
                    Date createdDate = new Date(dateUpdated * 1000);
                    // Rows with an empty path or with no regular file on disk are dropped, so
                    // every kept track points at an existing file.
                    if (!StringUtils.isEmpty(thisPath)) {
                        File file = new File(thisPath);
                        if (file.exists() && file.isFile()) {
                            // create a new song and add it to the ArrayList songs.
                            AudioTrack track = new AudioTrack(currentId, thisTitle, createdDate, duration, thisArtist, thisPath);
                            // addTracksToAlbum and addTracksToArtist match on these ids.
                            track.setAlbumId(albumId);
                            track.setArtistId(artistId);
                            songs.add(track);
                        }
                    }
                } while (musicCursor.moveToNext());
                try {
                    musicCursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songs;
    }

    public void loadPlaylists(Context context) {
        if (playlists == null || playlists.size() <= 0) {
            // Loads only when playlists is null or empty. Nothing happens when no storage
            // directory can be found.
            File file = getStorageDir(context, false);
            if (file != null) {

                // Read file and serialization
                ArrayList<CloudPlaylist> playlists = null;
                try {
                    String data = FileUtils.readFile(file.getAbsolutePath(), "list_playlists.dat");
                    playlists = JsonListParser.parsePlaylists(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Ensure the list not null
                if (playlists == null) {
                    // A missing or unreadable file gives an empty list instead of null, so the add
                    // and find methods work on it.
                    playlists = new ArrayList<CloudPlaylist>();
                }

                // The field is set before the defaults are added, because savePlaylists writes the
                // field, not this local.
                this.playlists = playlists;

                // Add the default items
                if (playlists.size() == 0 && !PreferenceStore.isFirstTime(context)) {
                    // Two default playlists are created only when the stored list is empty and
                    // isFirstTime returns false. Their ids come from the clock, with the second
                    // offset by 100 so the two ids differ.
                    CloudPlaylist playlist1 = new CloudPlaylist(System.currentTimeMillis(),
                            context.getString(R.string.title_playlist1));
                    playlist1.setTrackIds(new ArrayList<Long>());
                    playlists.add(playlist1);
                    CloudPlaylist playlist2 = new CloudPlaylist(System.currentTimeMillis() + 100,
                            context.getString(R.string.title_playlist2));
                    playlist2.setTrackIds(new ArrayList<Long>());
                    playlists.add(playlist2);

                    // Finally save the data
                    savePlaylists(context);
                }

                // Update the letter icon
                if (letterPalette == null) {
                    letterPalette = ColorPalette.largePalette;
                }
                // attachTracksToPlaylist resolves ids against savedTracks, so list 5 must be
                // loaded before this; loadLibrary keeps that order.
                for (CloudPlaylist playlist : playlists) {
                    playlist.updateLetterIcon(letterPalette);
                    // Add track to the item
                    attachTracksToPlaylist(playlist);
                }
            }
        }
    }

    public void loadTrackList(Context context, int listType) {
        ArrayList<AudioTrack> tracks = getTrackList(listType);
        // Reads only while the list is null; an empty but loaded list is not read again. An
        // unknown list type has no file name and leaves the list null.
        if (tracks == null) {
            String fileName = getListFileName(listType);
            File file = getStorageDir(context, false);
            if (!StringUtils.isEmpty(fileName) && file != null) {

                // Read file data
                ArrayList<AudioTrack> trackList = null;
                try {
                    String data = FileUtils.readFile(file.getAbsolutePath(), fileName);
                    trackList = JsonListParser.parseHistory(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Ensure the tracks list is not null
                if (trackList == null) {
                    trackList = new ArrayList<AudioTrack>();
                }

                // setTrackList also sets the favorite flags: every track in list 1 is marked, and
                // tracks in other lists are marked by their presence in list 1.
                setTrackList(listType, trackList);
            }
        }
    }

    public void loadVideos(Context context) {
        // Runs once per library instance, while favoriteVideos is null. Parse failures and missing
        // storage both end in an empty list.
        if (favoriteVideos == null) {
            File file = getStorageDir(context, false);
            if (file != null) {
                try {
                    // Read file and serialization
                    String data = FileUtils.readFile(file.getAbsolutePath(), getListFileName(6));
                    // The file name comes from list type 6, the only type used just for videos.
                    favoriteVideos = JsonListParser.parseVideos(data);

                    // Mark the saved items as checked
                    if (favoriteVideos != null && favoriteVideos.size() > 0) {
                        for (MediaItem video : favoriteVideos) {
                            video.setChecked(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Ensure the list not null
            if (favoriteVideos == null) {
                favoriteVideos = new ArrayList<MediaItem>();
            }
        }
    }

    private void attachTracksToPlaylist(CloudPlaylist playlist) {
        if (savedTracks != null && savedTracks.size() > 0) {
            // Tracks are added in the playlist's stored id order. Ids with no matching saved track
            // are skipped, and nothing is added while savedTracks is empty.
            ArrayList<Long> ids = playlist.getTrackIds();
            if (ids != null && ids.size() > 0) {
                for (Long id : ids) {
                    for (AudioTrack track : savedTracks) {
                        // The Long id is unboxed for this comparison with the primitive track id.
                        if (track.getId() == id) {
                            playlist.addItem(track, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    public ArrayList<CloudPlaylist> getPlaylists() {
        return playlists;
    }

    public void addPlaylist(final Context context, CloudPlaylist playlist) {
        // Does nothing while playlists is null, that is, before loadPlaylists. The memory change
        // is visible at once and the file is written later on the executor.
        if (playlists != null && playlist != null) {
            // Add to the collection
            playlists.add(playlist);

            // Update the letter icon
            playlist.updateLetterIcon(letterPalette);

            // Finally save it
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    savePlaylists(context);
                }
            });
        }
    }

    public CloudPlaylist findPlaylistById(long id) {
        if (playlists != null && playlists.size() > 0) {
            for (CloudPlaylist playlist : playlists) {
                if (playlist.getId() == id) {
                    return playlist;
                }
            }
        }
        return null;
    }

    public void addTrackToList(final Context context, final AudioTrack track, final int listType,
            final Callback callback) {
        // All the work, including the first read of the list, runs on the executor, so the list
        // changes after this method has returned.
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean isChanged = false;

                // A list not read yet (history, before its screen was opened) is read first, so
                // the track joins the stored list instead of being dropped.
                loadTrackList(context, listType);
                // For lists other than favorites, the callback below also runs on this executor
                // thread, not the UI thread.
                ArrayList<AudioTrack> trackList = getTrackList(listType);
                if (trackList != null && track != null) {

                    if (listType == 1) {
                        track.setFavorite(true);
                    }

                    // Check if the track is already exists
                    int existIndex = -1;
                    // len is taken before any change and is used below to find the last index.
                    int len = trackList.size();
                    for (int i = 0; i < len; i++) {
                        AudioTrack t = trackList.get(i);
                        if (t.getId() == track.getId()) {
                            existIndex = i;
                            break;
                        }
                    }

                    // Add item to the collection
                    if (existIndex >= 0) {
                        // A track already in the list moves to the front and keeps its stored
                        // object; only the loading-failed flag is taken from the passed track.
                        isChanged = true;
                        AudioTrack existTrack = trackList.remove(existIndex);
                        existTrack.setLoadingFailed(track.isLoadingFailed());
                        trackList.add(0, existTrack);
                    } else if (existIndex == -1) {
                        isChanged = true;

                        // Caps the list by dropping the last entry before inserting. At 50
                        // entries, index 49 is removed and the new track goes to index 0, leaving
                        // 50.
                        int limit = 50;
                        if (len >= limit) {
                            trackList.remove(len - 1);
                        }
                        // The list holds the result of copy() at index 0, not the caller's object.
                        AudioTrack newTrack = track.copy();
                        newTrack.copy();
                        trackList.add(0, newTrack);
                    }

                    if (isChanged) {
                        if (callback != null && listType != 1) {
                            callback.onComplete();
                        }

                        // If its favorite list, set favorite tracks
                        if (listType == 1) {
                            // Only the track's id is used, so every other list shows the new
                            // favorite.
                            setFavoriteFlag(track, true);
                        }

                        // Save the array after changes
                        saveTrackList(context, listType);

                        // The favorites callback runs on the UI thread and only when context is an
                        // Activity; with any other Context it is not called.
                        if (callback != null && context instanceof Activity
                                && listType == 1) {
                            // Update UI
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onComplete();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    public void renamePlaylist(final Context context, CloudPlaylist playlist, String title) {
        // An empty title, a null playlist or unloaded playlists make this a no-op.
        if (playlists != null && playlist != null && !StringUtils.isEmpty(title)) {
            // Update new name
            playlist.setTitle(title);
            // Update new icon
            playlist.updateLetterIcon(letterPalette);
            // The playlist is renamed in memory at once and written to file later on the executor.
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    savePlaylists(context);
                }
            });
        }
    }

    public void deletePlaylist(final Context context, CloudPlaylist playlist) {
        if (playlists != null && playlists.size() > 0) {
            // The playlist is removed before the scan below, so the scan only looks at the
            // playlists that remain.
            playlists.remove(playlist);

            // Remove tracks from the saved list
            boolean isChanged = false;
            ArrayList<AudioTrack> tracks = playlist.getItems();
            if (tracks != null && tracks.size() > 0) {
                for (AudioTrack track : tracks) {
                    // A track stays in savedTracks while any remaining playlist still holds its
                    // id; otherwise it is removed and list 5 must be written again.
                    boolean canRemove = true;
                    for (CloudPlaylist playlist1 : playlists) {
                        if (playlist1.containsItem(track.getId())) {
                            canRemove = false;
                            break;
                        }
                    }
                    // Remove track from the saved list
                    if (canRemove) {
                        savedTracks.remove(track);
                        isChanged = true;
                    }
                }

                // Clear the track in playlist
                tracks.clear();
            }

            final boolean changed = isChanged;

            // list_playlists.dat is always rewritten; list_tracks.dat is rewritten only when a
            // saved track was removed.
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    savePlaylists(context);

                    // Update the saved list after changed
                    if (changed) {
                        saveTrackList(context, 5);
                    }
                }
            });
        }
    }

    /**
     * Add track to the playlist collection and make sure they are unique value in playlist
     */
    public synchronized void addTrackToPlaylist(final DBFragmentActivity activity,
            final AudioTrack track, final CloudPlaylist playlist, boolean showError,
            Callback callback) {
        // The method is synchronized on the library, so two adds cannot both pass the duplicate
        // check for the same playlist.
        if (track != null && playlist != null) {
            // Playlist membership is decided by track id. A duplicate only shows a toast when
            // showError is set.
            boolean exists = playlist.containsItem(track.getId());
            if (!exists) {
                AudioTrack newTrack = track.copy();
                playlist.addItem(newTrack, true);
                // Check if track is already exist in collection
                boolean hasAdded = true;
                // savedTracks gets the new copy only when no saved entry has the same id, so a
                // track in several playlists is stored once.
                for (AudioTrack at : savedTracks) {
                    if (at.getId() == newTrack.getId()) {
                        hasAdded = false;
                        break;
                    }
                }
                if (hasAdded) {
                    savedTracks.add(newTrack);
                }
                // Show the callback
                if (callback != null) {
                    // The callback runs on the caller's thread before the toast and the save.
                    callback.onComplete();
                }
                // Update ui on main-thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message format gets the track title and then the playlist title.
                        activity.showShortToast(String.format(
                                activity.getString(R.string.info_add_playlist),
                                track.getTitle(),
                                playlist.getTitle()));
                    }
                });
                // Update the playlist
                ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        savePlaylists(activity);
                        saveTrackList(activity, 5);
                    }
                });
            } else {
                if (showError) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showShortToast(R.string.info_song_already_playlist);
                        }
                    });
                }
            }
        }
    }

    public synchronized void savePlaylists(Context context) {
        // Synchronized with saveTrackList, saveVideos and the playlist add and remove methods on
        // the same library lock, so writes from several executor tasks do not overlap.
        File file = getStorageDir(context, false);
        if (file != null && playlists != null) {
            // Create the Gson instance
            Gson gson = new GsonBuilder().create();
            // The explicit TypeToken tells Gson the generic list type when it serializes.
            Type type = new TypeToken<ArrayList<CloudPlaylist>>() {}.getType();
            String json = gson.toJson(playlists, type);
            Logger.debug(TAG, "=============>savePlaylistObjects=" + json
                    + "==>path=" + file.getAbsolutePath());
            FileUtils.writeFile(file.getAbsolutePath(), "list_playlists.dat", json);
        }
    }

    public synchronized void removeTrackFromPlaylist(final Context context, final AudioTrack track,
            CloudPlaylist playlist, final Callback callback) {
        if (track != null && playlist != null) {
            // Only this playlist loses the track here. The loop then checks by id whether any
            // other playlist still needs it in savedTracks.
            playlist.removeItem(track);

            boolean canRemove = true;
            for (CloudPlaylist playlist1 : playlists) {
                if (playlist1.containsItem(track.getId())) {
                    canRemove = false;
                    break;
                }
            }
            Logger.debug(TAG, "============>removeTrackToPlaylist=" + canRemove);
            // Remove track from the saved list
            if (canRemove) {
                savedTracks.remove(track);
            }
            // Like addTrackToPlaylist, the callback runs on the caller's thread before the files
            // are written.
            if (callback != null) {
                callback.onComplete();
            }

            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    savePlaylists(context);
                    saveTrackList(context, 5);
                }
            });
        }
    }

    public ArrayList<ColorTheme> getThemes() {
        return themes;
    }

    /**
     * Get selected theme in some saved place
     */
    public ColorTheme getCurrentTheme(Context context) {
        // The color theme preference holds a primary color value. The result is null when themes
        // is not loaded or no theme has that color.
        return findThemeById(PreferenceStore.getColorTheme(context));
    }

    /**
     * Find theme by its primaryColor
     */
    public ColorTheme findThemeById(int primaryColor) {
        if (themes != null && themes.size() > 0) {
            for (ColorTheme theme : themes) {
                if (theme.getPrimaryColor() == primaryColor) {
                    return theme;
                }
            }
        }
        return null;
    }

    public File getStorageDir(Context context, boolean internalOnly) {
        // With external storage mounted, the result is the ".tmp" folder inside "MusicPlayerVideo"
        // on it. With internalOnly true and no external storage, the result is null; with false,
        // it falls back to getAppDir. The results of mkdirs are not checked.
        File metaFile = null;
        try {
            // Try to search in external dir
            if (NetworkUtils.isExternalStorageMounted()) {
                metaFile = new File(Environment.getExternalStorageDirectory(), "MusicPlayerVideo");
                if (!metaFile.exists()) {
                    metaFile.mkdirs();
                }
                metaFile = new File(metaFile, ".tmp");
                if (!metaFile.exists()) {
                    metaFile.mkdirs();
                }
            }

            // If external storage is not mounted, fall back to internal dir
            if (metaFile == null && !internalOnly) {
                // All JSON lists and databases are then read from and written to the app folder
                // instead of external storage.
                metaFile = getAppDir(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaFile;
    }

    public File getAppDir(Context context) {
        File outputFile = null;
        try {
            // Search in internal storage
            outputFile = FileUtils.getOrCreateDir(context, "MusicPlayerVideo");
            // The returned folder is created if it does not exist yet; a null result is passed
            // through.
            if (outputFile != null) {
                if (!outputFile.exists()) {
                    outputFile.mkdirs();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputFile;
    }

    public boolean isStorageAvailable(Context context) {
        // The || short-circuits, so the external check runs only when no app folder could be made.
        return getAppDir(context) != null || getStorageDir(context, true) != null;
    }

    public String getDatabasePath(Context context) {
        String dir = null;
        try {
            File file = getStorageDir(context, false);
            if (file != null) {
                // The result is null when no storage directory resolves, which loadDatabase and
                // updateTrial must handle.
                dir = file.getAbsolutePath() + "/" + "encrypted.db";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir;
    }

    public String getQuotesPath(Context context) {
        String dir = null;
        try {
            File file = getStorageDir(context, false);
            // When no storage directory resolves, the exception is caught and null is returned.
            dir = file.getAbsolutePath() + "/" + "quotes.db";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir;
    }

    public void setTrackList(int listType, ArrayList<AudioTrack> tracks) {
        if (tracks != null && tracks.size() > 0) {
            for (AudioTrack track : tracks) {
                // Favorites flag every track they hold; other lists flag each track by whether
                // list 1 has its id, which needs favorites loaded first.
                if (listType != 1) {
                    boolean favorite = containsTrack(1, track.getId());
                    track.setFavorite(favorite);
                } else {
                    track.setFavorite(true);
                }
            }
        }
        // Only types 1, 2, 3 and 5 are stored; any other type only has its flags changed.
        if (listType == 1) {
            favoriteTracks = tracks;
        } else if (listType == 2) {
            recentAddTracks = tracks;
        } else if (listType == 3) {
            recentPlayTracks = tracks;
        } else if (listType == 5) {
            savedTracks = tracks;
        }
    }

    public ArrayList<AudioTrack> getTrackList(int listType) {
        ArrayList<AudioTrack> tracks = null;
        // Types 1, 2, 3 and 5 map to track lists and all others return null. These numbers do not
        // mean the same as in getGroupList, where 2 is folders and 3 is albums.
        if (listType == 1) {
            tracks = favoriteTracks;
        } else if (listType == 2) {
            tracks = recentAddTracks;
        } else if (listType == 3) {
            tracks = recentPlayTracks;
        } else if (listType == 5) {
            tracks = savedTracks;
        }
        return tracks;
    }

    public ArrayList<? extends Playlist> getGroupList(int listType) {
        ArrayList<? extends Playlist> list = null;
        // Group types: 3 is albums, 4 artists, 2 folders; any other value returns null.
        if (listType == 3) {
            list = albums;
        } else if (listType == 4) {
            list = artists;
        } else if (listType == 2) {
            list = folders;
        }
        return list;
    }

    /**
     * Load data from file cached or db depend on their type
     */
    public void reloadGroup(Context context, int listType) {
        // Each loader fills its list only when it is null or empty, so this does not refresh a
        // list that already has content.
        if (listType == 3) {
            loadAlbums(context);
        } else if (listType == 4) {
            loadArtists(context);
        } else if (listType == 2) {
            buildFolders();
        }
    }

    /**
     * Get file name with json format to save & restore to disk
     */
    public String getListFileName(int listType) {
        String fileName = null;
        // Type 6 has a file name but no track list, so getTrackList and loadTrackList cannot be
        // used with it; only the video methods use it.
        if (listType == 1) {
            fileName = "list_favorite_tracks.dat";
        } else if (listType == 2) {
            fileName = "list_recent_add_tracks.dat";
        } else if (listType == 3) {
            fileName = "list_recent_play_tracks.dat";
        } else if (listType == 5) {
            fileName = "list_tracks.dat";
        } else if (listType == 6) {
            fileName = "list_favorite_videos.dat";
        }
        return fileName;
    }

    public synchronized void saveTrackList(Context context, int listType) {
        // Nothing is written when no storage directory resolves.
        File file = getStorageDir(context, false);
        if (file != null) {
            ArrayList<AudioTrack> list = getTrackList(listType);
            Logger.debug(TAG, "===============>mListTracks=" + (list != null ? list.size() : 0));
            // A null or empty list writes "[]", so saving an unloaded list empties its file.
            String data = "[]";
            if (list != null && list.size() > 0) {
                // Create the Gson instance
                Gson gson = new GsonBuilder().create();
                // Entries with the checked flag are skipped so placeholders put in by insertAds
                // never reach the file.
                ArrayList<AudioTrack> trackList = new ArrayList<AudioTrack>();
                try {
                    for (AudioTrack item : list) {
                        // Ad placeholders (checked) are left out of the file.
                        if (!item.isChecked()) {
                            trackList.add(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Type type = new TypeToken<ArrayList<AudioTrack>>() {}.getType();
                data = gson.toJson(trackList, type);
            }
            Logger.debug(TAG, "===============>saveTrackDataInCached=" + data);
            // The whole file is rewritten on each save.
            FileUtils.writeFile(file.getAbsolutePath(), getListFileName(listType), data);
        }
    }

    public synchronized void saveVideos(Context context) {
        File file = getStorageDir(context, false);
        // Unlike saveTrackList, nothing is filtered out: every favorite video has its checked flag
        // set, so filtering on it would drop them all. A null list writes nothing.
        if (file != null && favoriteVideos != null) {
            // Create the Gson instance
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<ArrayList<AudioTrack>>() {}.getType();
            String json = gson.toJson(favoriteVideos, type);
            Logger.debug(TAG, "=============>saveVideoDataInCached=" + json);
            FileUtils.writeFile(file.getAbsolutePath(), getListFileName(6), json);
        }
    }

    public boolean containsVideo(long id) {
        if (favoriteVideos != null && favoriteVideos.size() > 0) {
            for (MediaItem video : favoriteVideos) {
                if (video.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addVideo(final Context context, MediaItem item, final Callback callback) {
        try {
            // Does nothing when favoriteVideos is not loaded, the item is null, or an item with
            // the same id is already stored.
            if (favoriteVideos != null && item != null && !containsVideo(item.getId())) {
                MediaItem newItem;
                // Locks on the list itself, the same lock removeVideo takes on the executor.
                synchronized (favoriteVideos) {
                    // Add into array
                    newItem = item.copy();
                    // The stored copy is marked checked, which loadVideos also does for saved
                    // entries.
                    newItem.setChecked(true);
                    favoriteVideos.add(0, newItem);
                    // If it is longer than limited number
                    // we need to remove item somewhere
                    int limit = 1000;
                    // Newest entries go first and the oldest goes off the end: at 1000 entries,
                    // adding one makes 1001, then the last entry is removed.
                    if (favoriteVideos.size() > limit) {
                        favoriteVideos.remove(favoriteVideos.size() - 1);
                    }
                }

                // Call the callback
                if (callback != null) {
                    // The callback runs on the caller's thread before the file write.
                    callback.onComplete();
                }

                // Save the favorite videos
                ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        saveVideos(context);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeVideo(final DBFragmentActivity activity, final long id, final Callback callback) {
        try {
            if (favoriteVideos != null && favoriteVideos.size() > 0) {
                // The search and the removal run on the executor, so the list changes after this
                // method returns.
                ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean isChanged = false;
                        synchronized (favoriteVideos) {
                            // Remove video from array
                            Iterator<MediaItem> iterator = favoriteVideos.iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next().getId() == id) {
                                    iterator.remove();
                                    isChanged = true;
                                    break;
                                }
                            }
                        }

                        // Do callback and save for change
                        if (isChanged) {
                            // The file is written before the UI callback, and neither happens when
                            // no entry had the id.
                            saveVideos(activity);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onComplete();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTrial(final Context context, boolean createNew) {
        try {
            // Check to get limited trial time
            String dbPath = getDatabasePath(context);
            // createNew is passed straight to the database call. A returned count of 0 or less
            // skips all counting and nothing is written back.
            trialCount = ThemeQuoteStore.getTrialCount(dbPath, "YOUR_DATABASE_KEY", createNew);
            // For debug
            Logger.debug(TAG, "=======>limitTrial=" + trialCount + "====>isAllowCrate=" + createNew);
            if (trialCount > 0) {
                // We only count limited trial for 10 time
                // If it is more than 10 times
                // then this logic will not be executed anymore
                if (trialCount < 10) {
                    // Counts 1 to 9 go up by one; for example a stored 9 becomes 10, which
                    // isTrialActive still accepts.
                    trialCount++;
                } else {
                    // From 10 on, the count is pinned at 11, which isTrialExpired reports as
                    // expired.
                    trialCount = 11;
                    // Reset the theme to default if it is currently dark
                    // and the app is not purchased
                    if (!PreferenceStore.isPremium(context)) {
                        // Without premium, a dark current theme is replaced: the themes preference
                        // is cleared, color theme 5 is selected and its settings are copied.
                        ColorTheme theme = getCurrentTheme(context);
                        if (theme != null && theme.isDark()) {
                            // Empty theme
                            PreferenceStore.setThemes(context, "");
                            // Set default theme
                            PreferenceStore.setColorTheme(context, 5);
                            PreferenceStore.copyThemeSettings(context, getCurrentTheme(context), true);
                        }
                    }
                }

                // The new count is written back so the next start continues from it.
                ThemeQuoteStore.setTrialCount(dbPath, "YOUR_DATABASE_KEY", trialCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Migrate files from internal app folder to external folder
     */
    public void migrateFiles(Context context) {
        try {
            // New installed user, we don't need for migrating
            if (!PreferenceStore.isFirstTime(context)) {
                // When isFirstTime returns false, the files are not moved; the migration is only
                // marked as done.
                PreferenceStore.setMigrated(context, true);
                Logger.debug(TAG, "=======>first time no need to mirgrate");
            } else if (!PreferenceStore.isMigrated(context)) {
                File sourceDir, destDir;
                // Passing true means the target is external storage only; if it is not mounted,
                // nothing moves but the migration is still marked as done below.
                destDir = getStorageDir(context, true);
                if (destDir != null) {
                    sourceDir = getAppDir(context);
                    if (sourceDir != null) {
                        // File path
                        String sourcePath = sourceDir.getAbsolutePath();
                        String destPath = destDir.getAbsolutePath();

                        // Try to start move items
                        boolean result = FileUtils.moveFile(sourcePath, destPath,
                                "list_playlists.dat");
                        // Each move result is only logged; a failed move does not stop the next
                        // one or the final flag.
                        Logger.debug(TAG, "=======>startMoveFile playlist=" + result);

                        result = FileUtils.moveFile(sourcePath, destPath,
                                "encrypted.db");
                        Logger.debug(TAG, "=======>startMoveFile database=" + result);

                        result = FileUtils.moveFile(sourcePath, destPath,
                                "quotes.db");
                        Logger.debug(TAG, "=======>startMoveFile quotes=" + result);

                        result = FileUtils.moveFile(sourcePath, destPath,
                                "list_recent_add_tracks.dat");
                        Logger.debug(TAG, "=======>startMoveFile recentAds=" + result);

                        result = FileUtils.moveFile(sourcePath, destPath,
                                "list_recent_play_tracks.dat");
                        Logger.debug(TAG, "=======>startMoveFile recentPlay=" + result);

                        result = FileUtils.moveFile(sourcePath, destPath,
                                "list_favorite_tracks.dat");
                        Logger.debug(TAG, "=======>startMoveFile favorite=" + result);

                        result = FileUtils.moveFile(sourcePath, destPath,
                                "list_favorite_videos.dat");
                        Logger.debug(TAG, "=======>startMoveFile recentPlay=" + result);

                        result = FileUtils.moveFile(sourcePath, destPath,
                                "list_tracks.dat");
                        Logger.debug(TAG, "=======>startMoveFile savedTrack=" + result);
                    }
                }
                // The flag is set whatever happened, so migration runs at most once.
                PreferenceStore.setMigrated(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Even when an exception stops the moves partway, migration is marked as done and not
            // tried again.
            PreferenceStore.setMigrated(context, true);
        }
    }

    public void loadDatabase(Context context) {
        if (themes == null || themes.size() <= 0) {
            // Initialize the SQLCipher libraries.
            SQLiteDatabase.loadLibs(context);
            // SQLCipher's native libraries are loaded just above, before any encrypted database is
            // opened through ThemeQuoteStore.
            String path = getDatabasePath(context);

            File file = null;
            if (!StringUtils.isEmpty(path)) {
                file = new File(path);
                if (file.exists() && file.isFile()) {
                    // An existing database file is used as it is, and the trial count is read
                    // without createNew.
                    themes = ThemeQuoteStore.loadThemes(path, "YOUR_DATABASE_KEY");
                    updateTrial(context, false);
                    // Finished all the built-in things
                    return;
                }
            }

            // Ok copy sql file into the storage dir
            file = getStorageDir(context, false);
            if (file != null) {
                // Otherwise the bundled asset is copied into the storage directory. Themes load
                // only if the copy succeeded, from the path computed above in the same directory.
                if (FileUtils.copyAsset(context, "encrypted.db", "encrypted.db", file.getAbsolutePath())) {
                    themes = ThemeQuoteStore.loadThemes(path, "YOUR_DATABASE_KEY");
                    updateTrial(context, false);
                }
            }
        }
    }

    public KeyValue loadQuotes(Context context) {
        // Returns a random quote for the language preference, or null when the quotes database
        // could not be found or copied.
        if (ensureQuotesFile(context)) {
            String path = getQuotesPath(context);
            File file = null;
            if (!StringUtils.isEmpty(path)) {
                file = new File(path);
                if (file.exists() && file.isFile()) {
                    return ThemeQuoteStore.getRandomQuote(path, "YOUR_DATABASE_KEY", PreferenceStore.getLanguage(context));
                }
            }
        }
        return null;
    }

    public boolean ensureQuotesFile(Context context) {
        String path = getQuotesPath(context);
        File file = null;
        if (!StringUtils.isEmpty(path)) {
            file = new File(path);
            // An existing file is used as it is; the asset is copied only when the file is
            // missing.
            if (file.exists() && file.isFile()) {
                return true;
            }
        }

        boolean isCopied = false;
        file = getStorageDir(context, false);
        if (file != null) {
            // Returns the copy result; false also when no storage directory resolves.
            isCopied = FileUtils.copyAsset(context, "quotes.db", "quotes.db", file.getAbsolutePath());
        }
        return isCopied;
    }

    /**
     * Called by the service once it has loaded the library; nothing here waits for it.
     */
    public void notifyLoaded(Context context) {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public int getThemeIndex() {
        return themeIndex;
    }

    public void setThemeIndex(int themeIndex) {
        this.themeIndex = themeIndex;
    }

    public Object getOpenedGroup() {
        return openedGroup;
    }

    public void setOpenedGroup(Object openedGroup) {
        this.openedGroup = openedGroup;
    }

    public boolean isSplashAdShown() {
        return splashAdShown;
    }

    public void setSplashAdShown(boolean splashAdShown) {
        this.splashAdShown = splashAdShown;
    }

    /**
     * Returns a clone of the list with ad placeholders added, leaving the input list unchanged;
     * null or empty input returns null. ArrayList.clone is shallow, so real items are shared
     * between the two lists.
     */
    public ArrayList<? extends Collection> insertAds(DBFragmentActivity activity, ArrayList<? extends Collection> list, int listType, boolean canLog) {
        ArrayList tempList = null;
        ArrayList<? extends Collection> items = list;
        if (list != null && list.size() > 0) {
            tempList = (ArrayList) items.clone();
            boolean isAllowAds = true;
            // Ads are left out for premium users, when canLog is false, without a network, and for
            // list types other than 1 and 5; the clone then comes back without them.
            if (PreferenceStore.isPremium(activity)
                    || !canLog
                    || !NetworkUtils.isNetworkAvailable(activity)) {
                isAllowAds = false;
            } else if (listType != 1
                    && listType != 5) {
                isAllowAds = false;
            }
            if (isAllowAds) {
                int len = list.size();
                int max = menuPositions.length;
                // Insert the ad items into the position
                for (int i = 0; i < max; i++) {
                    // Only the length of the list after
                    // we can insert the ad item
                    if (len >= menuPositions[i] + 1) {
                        // Checks the length of the original list: for example, a position of 4
                        // needs at least 5 items. Insertions shift later items in the clone, so
                        // later positions count the ads already added.
                        Collection newItem = null;
                        if (listType == 1) {
                            newItem = new AudioTrack();
                        } else if (listType == 3) {
                            newItem = new NamedPlaylist();
                        } else if (listType == 4) {
                            newItem = new Playlist();
                        } else if (listType == 2) {
                            newItem = new AlbumPlaylist();
                        } else if (listType == 5) {
                            newItem = new CloudPlaylist();
                        }

                        if (newItem != null) {
                            // The checked flag marks the item as a placeholder, so removeAdItems
                            // and saveTrackList can find and drop it.
                            newItem.setChecked(true);
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice("513F59AA90A2E0E90571E703A7628F12")  // Test device ID
                                    .build();
                            newItem.setAdRequest(adRequest);

                            // We need to be careful here
                            // Try to add advs into the list
                            try {
                                // An indexing failure is logged and the remaining positions are
                                // still tried.
                                tempList.add(menuPositions[i], newItem);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return tempList;
    }

    public ArrayList<MediaItem> insertVideoAds(DBFragmentActivity activity, ArrayList<MediaItem> list, boolean canLog) {
        ArrayList<MediaItem> tempList = null;
        ArrayList<MediaItem> items = list;
        if (list != null && list.size() > 0) {
            // Same flow as insertAds with no list type check; video placeholders are marked pinned
            // instead of checked, which removeVideoAds relies on.
            tempList = (ArrayList<MediaItem>) items.clone();
            boolean isAllowAds = true;
            if (PreferenceStore.isPremium(activity)
                    || !canLog
                    || !NetworkUtils.isNetworkAvailable(activity)) {
                isAllowAds = false;
            }
            if (isAllowAds) {
                int len = list.size();
                int max = menuPositions.length;
                // Insert the ad items into the position
                for (int i = 0; i < max; i++) {
                    // Only the length of the list after
                    // we can insert the ad item
                    if (len >= menuPositions[i] + 1) {
                        MediaItem newItem = new MediaItem();
                        newItem.setPinned(true);
                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice("513F59AA90A2E0E90571E703A7628F12")  // Test device ID
                                .build();
                        newItem.setAdRequest(adRequest);

                        // We need to be careful here
                        // Try to add advs into the list
                        try {
                            tempList.add(menuPositions[i], newItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return tempList;
    }

    public ArrayList<? extends Collection> insertAdsQuiet(DBFragmentActivity activity, ArrayList<? extends Collection> list, int listType) {
        // Passing canLog false disables ads in insertAds, so this always returns a plain clone of
        // the list, or null for empty input.
        return insertAds(activity, list, listType, false);
    }

    /**
     * Remove all the items that have ad rule
     */
    public void removeAdItems(ArrayList<? extends Collection> list, Callback callback) {
        // Removes every checked item in place. The callback runs only when the list was non-empty.
        if (list != null && list.size() > 0) {
            Iterator<? extends Collection> iterator = list.iterator();
            while (iterator.hasNext()) {
                Collection item = iterator.next();
                if (item.isChecked()) {
                    iterator.remove();
                }
            }
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    public void removeVideoAds(ArrayList<MediaItem> list, Callback callback) {
        if (list != null && list.size() > 0) {
            Iterator<MediaItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                MediaItem item = iterator.next();
                // Video placeholders are recognized by the pinned flag that insertVideoAds sets.
                if (item.isPinned()) {
                    iterator.remove();
                }
            }
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    public void loadThemeFiles(Context context) {
        // Any previous result is dropped first, so an error or an empty asset folder leaves
        // themeFiles null.
        if (themeFiles != null) {
            themeFiles.clear();
            themeFiles = null;
        }
        try {
            ColorTheme theme = getCurrentTheme(context);
            AssetManager assets = context.getAssets();
            // Lists the assets under the current theme's primary color. A null current theme makes
            // this throw, and the exception is logged.
            String[] fileNames = assets.list("themes/" + String.valueOf(theme.getPrimaryColor()));
            if (fileNames != null && fileNames.length > 0) {
                themeFiles = new ArrayList<SettingItem>();
                String currentTheme = PreferenceStore.getThemes(context);
                // Get data from assets and filter its states
                for (String file : fileNames) {
                    String imagePath = "assets://themes/" + String.valueOf(theme.getPrimaryColor()) + "/" + file;
                    boolean isEnabled = currentTheme.equalsIgnoreCase(imagePath);
                    SettingItem item = new SettingItem(imagePath, isEnabled);
                    item.setDescription(file);
                    themeFiles.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearThemeSelection() {
        if (themeFiles != null && themeFiles.size() > 0) {
            for (SettingItem themeFile : themeFiles) {
                // Only changes the in-memory items; the stored themes preference is not touched.
                themeFile.setEnabled(false);
            }
        }
    }

    public ArrayList<SettingItem> getThemeFiles() {
        return themeFiles;
    }

    /**
     * The premium preference is saved first, with or without a network. The callback runs only
     * when a network is available, right after the tag job is queued, not after the tags are sent.
     */
    public void submitPurchaseData(final Context context, final com.elverel.musicplayervideo.android.iab.v3.TransactionDetails purchase, final boolean isPremium, final Callback callback) {
        // Update the purchase value
        PreferenceStore.setPremium(context, isPremium);
        // Update server data before
        if (NetworkUtils.isNetworkAvailable(context)) {
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    OneSignal.getTags(new OneSignal.GetTagsHandler() {

                        @Override
                        public void tagsAvailable(JSONObject tags) {
                            Logger.debug(TAG, "========>startSubmitData=" + (tags != null ? tags.toString() : null));
                            try {
                                if (tags == null) {
                                    tags = new JSONObject();
                                }
                                // Tags already stored in OneSignal are read, extended and sent
                                // back, so keys not set here are kept.
                                tags.put("versionApp", NetworkUtils.getVersionName(context));
                                // isPurchased is read back from the preference saved at the start
                                // of the method.
                                tags.put("isPurchased", PreferenceStore.isPremium(context));
                                if (isPremium && purchase != null) {
                                    // Order details are added only for a premium result with
                                    // purchase details; a missing order id is sent as "unknown".
                                    tags.put("orderId", purchase.orderId == null
                                            ? "unknown" : purchase.orderId);
                                    if (purchase.purchaseTime != null) {
                                        tags.put("purchaseTime", DateFormatter.format(
                                                purchase.purchaseTime,
                                                "yyyy/MM/dd hh:mm:ss Z"));
                                    }
                                }
                                OneSignal.sendTags(tags);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            Logger.debug(TAG, "========>mCallback=" + callback);
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    public void updatePurchaseState(final Context context, final boolean isPremium) {
        // Records that the premium state has been checked and stores it; there is no callback.
        PreferenceStore.setPremiumChecked(context, true);
        PreferenceStore.setPremium(context, isPremium);
        // Update server data before
        if (NetworkUtils.isNetworkAvailable(context)) {
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    OneSignal.getTags(new OneSignal.GetTagsHandler() {

                        @Override
                        public void tagsAvailable(JSONObject tags) {
                            Logger.debug(TAG, "========>processUpdatePurchase=" + (tags != null ? tags.toString() : null));
                            try {
                                if (tags == null) {
                                    tags = new JSONObject();
                                }
                                // Only the isPurchased tag changes; the other tags are sent back
                                // as they were read.
                                tags.put("isPurchased", isPremium);
                                OneSignal.sendTags(tags);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    public int getTrialCount() {
        return trialCount;
    }

    /**
     * Check if trial app has activated
     */
    public boolean isTrialActive() {
        // True for counts 1 to 10; updateTrial moves the count past 10 to 11.
        return trialCount > 0 && trialCount <= 10;
    }

    /**
     * Check if trial app was expired
     */
    public boolean isTrialExpired() {
        // True once updateTrial has pinned the count at 11.
        return trialCount > 10;
    }

    /**
     * We need to reset all the data after we going to reload album cover art
     */
    public void clearCoverArt() {
        // Runs on the executor, so labels are cleared some time after this call. Setting a label
        // to null lets it be built again later.
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Remove cover art for Albums
                if (albums != null && albums.size() > 0) {
                    for (final Playlist item : albums) {
                        item.setLabel(null);
                    }
                }

                // Remove cover art for Folders
                if (folders != null && folders.size() > 0) {
                    for (final Playlist item : folders) {
                        item.setLabel(null);
                    }
                }

                // Remove cover art for Artists
                if (artists != null && artists.size() > 0) {
                    for (final Playlist item : artists) {
                        item.setLabel(null);
                    }
                }
            }
        });
    }

    public ArrayList<MediaItem> getVideos() {
        return videos;
    }

    public ArrayList<MediaItem> getAllVideos() {
        return allVideos;
    }

    public ArrayList<VideoAlbum> getCategories() {
        return categories;
    }

    public ArrayList<MediaItem> getFavoriteVideos() {
        return favoriteVideos;
    }

    /**
     * The setters store the caller's list itself, so later changes by the caller show here and in
     * searches.
     */
    public void setVideos(ArrayList<MediaItem> videos) {
        this.videos = videos;
    }

    public void setAllVideos(ArrayList<MediaItem> allVideos) {
        this.allVideos = allVideos;
    }

    public void setCategories(ArrayList<VideoAlbum> categories) {
        this.categories = categories;
    }

    public boolean updateTrackMetadata(Context context, long id, String metadataArtist, String metadataTitle) {
        boolean succeeded = false;
        try {
            // Create new values to save
            ContentValues values = new ContentValues(1);
            // The new title and artist go to MediaStore. An artist id is added only when an
            // existing artist group has that name, ignoring case; otherwise the row keeps its old
            // artist id.
            values.put(MediaStore.Audio.Media.TITLE, metadataTitle);
            values.put(MediaStore.Audio.Media.ARTIST, metadataArtist);
            // Get the artist id from saved collection
            Playlist artist = findArtistByName(metadataArtist, 4);
            if (artist != null) {
                values.put(MediaStore.Audio.Media.ARTIST_ID, artist.getId());
            }

            // Save the values into content provider
            int numberUpdated = context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values, MediaStore.Audio.Media._ID + "=" + id, null);

            // Cached lists are updated only when MediaStore reports at least one changed row.
            if (numberUpdated > 0) {
                // Refresh cached data
                updateCachedTracks(context, id, artist, metadataArtist, metadataTitle);
            }

            // Returns true whenever the update call completes, including when no row matched id;
            // false only when an exception was thrown.
            succeeded = numberUpdated >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            succeeded = false;
        }
        return succeeded;
    }

    /**
     * Update all the cached items
     */
    private void updateCachedTracks(Context context, long id, Playlist artist, String metadataArtist, String metadataTitle) {
        // allTracks and PlaybackManager's list change in memory only. Each stored list is
        // rewritten only when it held the track.
        try {
            // All tracks of the device
            updateTrackInList(allTracks, id, metadataArtist, metadataTitle);
            // All saved
            boolean isChanged = updateTrackInList(savedTracks, id, metadataArtist, metadataTitle);
            if (isChanged) {
                saveTrackList(context, 5);
            }
            // Favorite tracks
            isChanged = updateTrackInList(favoriteTracks, id, metadataArtist, metadataTitle);
            if (isChanged) {
                saveTrackList(context, 1);
            }
            // Recent saved
            isChanged = updateTrackInList(recentAddTracks, id, metadataArtist, metadataTitle);
            if (isChanged) {
                saveTrackList(context, 2);
            }
            // Recent played
            isChanged = updateTrackInList(recentPlayTracks, id, metadataArtist, metadataTitle);
            if (isChanged) {
                saveTrackList(context, 3);
            }
            // Current PlaybackManager
            updateTrackInList(PlaybackManager.getInstance().getSongs(), id, metadataArtist, metadataTitle);
            // Update the artist
            if (artist != null) {
                // The track is moved between artists only when an existing artist was found by
                // name and the track is in allTracks.
                AudioTrack newTrack = findTrackById(id);
                if (newTrack != null) {
                    // The track leaves the artist it was listed under
                    for (Playlist previous : artists) {
                        // The track leaves every other artist that held it, and their labels are
                        // reset so they are built again.
                        if (previous != artist && previous.removeItem(newTrack)) {
                            previous.setLabel(null);
                        }
                    }
                    artist.addItem(newTrack);
                    artist.setLabel(null);
                    // After the label is reset, getCountLabel is called on the new artist to
                    // rebuild it with the new track count.
                    artist.getCountLabel(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update information for tracks in the specific list
     */
    private boolean updateTrackInList(ArrayList<AudioTrack> list, long id, String metadataArtist, String metadataTitle) {
        if (list != null && list.size() > 0) {
            // Changes only the first entry with the id and returns whether one was found, which
            // tells the caller whether that list needs saving.
            for (AudioTrack track : list) {
                if (track.getId() == id) {
                    track.setArtist(metadataArtist);
                    track.setTitle(metadataTitle);
                    return true;
                }
            }
        }
        return false;
    }
}
