package unnamed;

/**
 * A playlist that carries an extra subtitle string.
 */
public class NamedPlaylist extends Playlist {
    private String subtitle;

    public NamedPlaylist(long id, String title) {
        super(id, title);
    }

    public NamedPlaylist() {
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
