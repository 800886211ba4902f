package unnamed;

/**
 * Events of the toolbar search view.
 */
public interface SearchCallback {

    void onQueryTextChange(String query);

    void onQueryTextSubmit(String query);

    /** The search view was expanded. */
    void onSearchOpened();

    /** The search view was collapsed. */
    void onSearchClosed();
}
