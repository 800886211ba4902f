package unnamed;

/**
 * The tracks of one folder; path is the folder's path.
 */
public class AlbumPlaylist extends Playlist {

    private String path;

    public AlbumPlaylist() {
    }

    public AlbumPlaylist(long id, String path, String title) {
        super(id, title);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
