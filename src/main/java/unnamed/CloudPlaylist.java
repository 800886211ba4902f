/*
 * Models a user playlist that is exchanged as JSON through Gson. Only the inherited title and id
 * and the track id list are serialized, the list under the key "tracks". The resolved AudioTrack
 * objects and the letter icon stay in memory only. addItem and removeItem keep the resolved tracks
 * and the id list in step when both lists exist.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class CloudPlaylist extends Collection {

	@SerializedName("tracks")
	private ArrayList<Long> trackIds;

	private transient ArrayList<AudioTrack> items;

	private transient LetterDrawableBuilder letterIcon;

	private transient int letterColor;

	public CloudPlaylist(long id, String title) {
		super(id, title);
		this.items = new ArrayList<>();
	}

	public CloudPlaylist() {

	}

	public ArrayList<AudioTrack> getItems() {
		return items;
	}

	public ArrayList<Long> getTrackIds() {
		return trackIds;
	}

	/**
	 * The no-argument constructor leaves items null, so setting the ids also creates an empty
	 * track list.
	 */
	public void setTrackIds(ArrayList<Long> trackIds) {
		this.trackIds = trackIds;

		if(items == null) {
			items = new ArrayList<>();
		}
	}

	public void addItem(AudioTrack item, boolean addToIds) {
		if(items == null) {
			items = new ArrayList<>();
		}

		if(items != null && item != null) {
			items.add(item);

			// trackIds stays null for a playlist built with the two-argument constructor until
			// setTrackIds is called; until then only items grows.
			if (addToIds && trackIds != null) {
				trackIds.add(item.getId());
			}
		}
	}

	/**
	 * Removes only the first track and the first id that match the item's id.
	 */
	public void removeItem (AudioTrack item) {
		if(items != null && item != null) {
			for (Iterator<AudioTrack> it = items.iterator(); it.hasNext(); ) {
				AudioTrack track = it.next();
				if (track.getId() == item.getId()) {
					it.remove();
					break;
				}
			}
			if (trackIds != null) {
				for (Iterator<Long> it = trackIds.iterator(); it.hasNext(); ) {
					long id = it.next();
					if (id == item.getId()) {
						it.remove();
						return;
					}
				}
			}
		}

	}

	/**
	 * Checks the resolved tracks only, not trackIds.
	 */
	public boolean containsItem(long id) {
		if(items != null && items.size() > 0) {
			for (Iterator<AudioTrack> it = items.iterator(); it.hasNext(); ) {
				AudioTrack track = it.next();
				if (track.getId() == id) {
					return true;
				}
			}
		}

		return false;
	}

	public LetterDrawableBuilder getLetterIcon() {
		return letterIcon;
	}

	/**
	 * A null palette leaves the current icon untouched, while an empty title clears it and leaves
	 * letterColor unchanged.
	 */
	public void updateLetterIcon(ColorPalette colorPalette) {
		if(colorPalette != null) {
			letterIcon = null;
			String title = getTitle();
			if(!StringUtils.isEmpty(title)) {
				letterColor = colorPalette.colorFor(title);
				// icon shows the title's first letter, upper-cased
				letterIcon = LetterDrawableBuilder.builder().defaults()
						.build(String.valueOf(title.charAt(0)).toUpperCase(Locale.US), letterColor);
			}
		}
	}

}
