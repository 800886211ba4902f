package unnamed;

public class AlbumPlaylist extends Playlist {

    private String album;

    public AlbumPlaylist() {
    }

    public AlbumPlaylist(long id, String album, String title) {
        super(id, title);
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }
}
