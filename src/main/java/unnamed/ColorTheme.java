package unnamed;

import java.util.ArrayList;

/**
 * Plain holder of theme colours, layout sizes and audio values. The two lists start empty and are
 * never null.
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
	private int volume;
	private int bass;
	private int treble;
	private int reverb;
	private int sortOrder;
	private int trackId;
	private int iconColor;
	private int shadowColor;
	private int strokeWidth;
	private int cornerRadius;
	private int padding;
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	private int alpha;
	private int lineHeight;
	/**
	 * Values appended by the enqueue methods, kept in call order.
	 */
	private ArrayList<Integer> queue = new ArrayList<Integer>();
	/**
	 * Gets a copy of each value passed to setVolume, setBass, setTreble, setReverb and
	 * setSortOrder, in call order. No other setter writes to it.
	 */
	private ArrayList<Integer> history = new ArrayList<Integer>();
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

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
		// Recorded on every call, even when the value is unchanged, so the history grows by one
		// each time.
		this.history.add(volume);
	}

	public int getBass() {
		return bass;
	}

	public void setBass(int bass_boost) {
		this.bass = bass_boost;
		this.history.add(bass_boost);
	}

	public int getTreble() {
		return treble;
	}

	public void setTreble(int virtualizer) {
		this.treble = virtualizer;
		this.history.add(virtualizer);
	}

	public int getReverb() {
		return reverb;
	}

	public void setReverb(int revertb) {
		this.reverb = revertb;
		this.history.add(revertb);
	}

	/**
	 * All four enqueue methods append to the same list in the same way; only the order of calls
	 * decides the position.
	 */
	public void enqueueFirst(int value) {
		this.queue.add(value);
	}

	public void enqueueSecond(int value) {
		this.queue.add(value);
	}

	public void enqueueThird(int value) {
		this.queue.add(value);
	}

	public void enqueueFourth(int value) {
		this.queue.add(value);
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int track_id) {
		this.trackId = track_id;
	}

	/**
	 * Returns the live list, so changes by the caller show up in this object.
	 */
	public ArrayList<Integer> getQueue() {
		return queue;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Integer> getHistory() {
		return history;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Unlike the layout setters, this one also appends to the history.
	 */
	public void setSortOrder(int arrange) {
		this.sortOrder = arrange;
		this.history.add(arrange);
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

	public int getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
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

	public void setTitle(String theme_name) {
		this.title = theme_name;
	}

	public int getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	public int getMarginLeft() {
		return this.marginLeft;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

}
