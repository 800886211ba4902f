/*
 * Stores a theme's colour ints, names and flags behind getters and setters that do no checks or
 * conversions. Besides the plain fields, it keeps two ordered lists: songColors, which the five
 * home section colour setters append to, and menuColors, which the four enqueue methods append to.
 * Both getters hand out the lists themselves, so callers work on the same list this theme holds.
 * PreferenceStore.copyThemeSettings reads six of the colours and the theme name from an instance
 * of this class.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Plain holder of a theme's colours, as read from the themes table. The two lists start empty and
 * are never null.
 */
public class ColorTheme {
	private int secondaryColor;
	private int primaryColor;
	private String themeName;
	private String title;
	private boolean dark;
	private boolean enabled;
	private int colorMainDark;
	private int colorAccent;
	private int textColor;
	private int bodyColor;
	private int allSongsColor;
	private int artistColor;
	private int albumColor;
	private int recentColor;
	private int playlistColor;
	private int colorMain;
	private int iconColor;
	private int gridItemColor;
	private int dividerColor;
	private int gridIconColor;
	private int overlayColor;
	private int gridTextColor;
	private int gridBodyColor;
	private int homeTextColor;
	private int homeBodyColor;
	private int homeIconColor;
	private int fbTextColor;
	/**
	 * Filled only by enqueueFirst to enqueueFourth. The method name does not pick a slot, so
	 * entries appear in call order; for example, calling enqueueThird and then enqueueFirst puts
	 * the third value at index 0.
	 */
	private ArrayList<Integer> menuColors = new ArrayList<Integer>();
	/**
	 * Gets a copy of each value passed to setAllSongsColor, setArtistColor, setAlbumColor,
	 * setRecentColor and setPlaylistColor, in call order. No other setter writes to it.
	 */
	private ArrayList<Integer> songColors = new ArrayList<Integer>();
	public int getColorAccent() {
		return colorAccent;
	}

	public void setColorAccent(int color_accent) {
		this.colorAccent = color_accent;
	}

	public int getColorMainDark() {
		return colorMainDark;
	}

	public void setColorMainDark(int color_main_dark) {
		this.colorMainDark = color_main_dark;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int text_color) {
		this.textColor = text_color;
	}

	public int getBodyColor() {
		return bodyColor;
	}

	public void setBodyColor(int body_color) {
		this.bodyColor = body_color;
	}

	public int getAllSongsColor() {
		return allSongsColor;
	}

	public void setAllSongsColor(int allSongsColor) {
		this.allSongsColor = allSongsColor;
		// Recorded on every call, even when the value is unchanged, so the list grows by one
		// each time.
		this.songColors.add(allSongsColor);
	}

	public int getArtistColor() {
		return artistColor;
	}

	/**
	 * Appends just as setAllSongsColor does. After one call each of the all songs, artist, album,
	 * recent and playlist setters, in that order, songColors holds those five values at indices 0
	 * to 4.
	 */
	public void setArtistColor(int artistColor) {
		this.artistColor = artistColor;
		this.songColors.add(artistColor);
	}

	public int getAlbumColor() {
		return albumColor;
	}

	public void setAlbumColor(int albumColor) {
		this.albumColor = albumColor;
		this.songColors.add(albumColor);
	}

	public int getRecentColor() {
		return recentColor;
	}

	public void setRecentColor(int recentColor) {
		this.recentColor = recentColor;
		this.songColors.add(recentColor);
	}

	/**
	 * Appends rather than writing a fixed position, so calling it twice adds two entries, and the
	 * same holds for the other three enqueue methods.
	 */
	public void enqueueFirst(int value) {
		this.menuColors.add(value);
	}

	public void enqueueSecond(int value) {
		this.menuColors.add(value);
	}

	public void enqueueThird(int value) {
		this.menuColors.add(value);
	}

	public void enqueueFourth(int value) {
		this.menuColors.add(value);
	}

	public int getColorMain() {
		return colorMain;
	}

	/**
	 * copyThemeSettings persists colorMain, colorMainDark, colorAccent, bodyColor, textColor and
	 * iconColor. The other colours in this class are not stored by it and exist only on the
	 * object.
	 */
	public void setColorMain(int colorMain) {
		this.colorMain = colorMain;
	}

	/**
	 * Returns the held list, not a copy, so adding to it or clearing it through the result changes
	 * this theme and what later callers see.
	 */
	public ArrayList<Integer> getMenuColors() {
		return menuColors;
	}

	/**
	 * Also the held list. Nothing here removes entries, so setting the five home colours again on
	 * the same object makes the list longer than five, with the newest values at the end.
	 */
	public ArrayList<Integer> getSongColors() {
		return songColors;
	}

	public int getPlaylistColor() {
		return playlistColor;
	}

	/**
	 * Like the other home song colours, this one is also appended to songColors.
	 */
	public void setPlaylistColor(int playlistColor) {
		this.playlistColor = playlistColor;
		this.songColors.add(playlistColor);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getIconColor() {
		return iconColor;
	}

	public void setIconColor(int iconColor) {
		this.iconColor = iconColor;
	}

	public int getSecondaryColor() {
		return this.secondaryColor;
	}

	public void setSecondaryColor(int secondaryColor) {
		this.secondaryColor = secondaryColor;
	}

	public int getGridItemColor() {
		return gridItemColor;
	}

	public void setGridItemColor(int gridItemColor) {
		this.gridItemColor = gridItemColor;
	}

	public int getDividerColor() {
		return dividerColor;
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
	}

	public int getPrimaryColor() {
		return primaryColor;
	}

	public void setPrimaryColor(int primaryColor) {
		this.primaryColor = primaryColor;
	}

	public boolean isDark() {
		return dark;
	}

	public void setDark(boolean dark) {
		this.dark = dark;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Writes the title field only; themeName changes only through setThemeName.
	 */
	public void setTitle(String theme_name) {
		this.title = theme_name;
	}

	public int getGridIconColor() {
		return gridIconColor;
	}

	public void setGridIconColor(int gridIconColor) {
		this.gridIconColor = gridIconColor;
	}

	public String getThemeName() {
		return themeName;
	}

	/**
	 * copyThemeSettings stores this value under the themes preference when its setThemeName flag
	 * is true.
	 */
	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public int getOverlayColor() {
		return overlayColor;
	}

	public void setOverlayColor(int overlayColor) {
		this.overlayColor = overlayColor;
	}

	public int getHomeTextColor() {
		return homeTextColor;
	}

	public void setHomeTextColor(int homeTextColor) {
		this.homeTextColor = homeTextColor;
	}

	public int getHomeBodyColor() {
		return homeBodyColor;
	}

	public void setHomeBodyColor(int homeBodyColor) {
		this.homeBodyColor = homeBodyColor;
	}

	public int getGridTextColor() {
		return this.gridTextColor;
	}

	public void setGridTextColor(int gridTextColor) {
		this.gridTextColor = gridTextColor;
	}

	public int getGridBodyColor() {
		return gridBodyColor;
	}

	public void setGridBodyColor(int gridBodyColor) {
		this.gridBodyColor = gridBodyColor;
	}

	public int getHomeIconColor() {
		return homeIconColor;
	}

	public void setHomeIconColor(int homeIconColor) {
		this.homeIconColor = homeIconColor;
	}

	public int getFbTextColor() {
		return fbTextColor;
	}

	public void setFbTextColor(int fbTextColor) {
		this.fbTextColor = fbTextColor;
	}

}
