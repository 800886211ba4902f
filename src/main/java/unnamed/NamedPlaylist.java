package unnamed;

/**
 * An album's tracks, with the path of the album's cover art.
 */
public class NamedPlaylist extends Playlist {
    private String coverArt;

    public NamedPlaylist(long id, String title) {
        super(id, title);
    }

    public NamedPlaylist() {
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
    }
}
