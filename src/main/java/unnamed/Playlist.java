/*
 * Keeps an ordered list of audio tracks with no duplicate track ids, plus a cached count label for
 * display. An instance made with the no-argument constructor has a null track list, so addItem
 * does nothing and getCountLabel counts zero.
 */
package unnamed;

import android.content.Context;

import com.elverel.musicplayervideo.R;

import java.util.ArrayList;
import java.util.Iterator;

public class Playlist extends Collection {

	private ArrayList<AudioTrack> items;

	private String label;

	public Playlist(long id, String title) {
		super(id, title);
		this.items = new ArrayList<>();
	}

	public Playlist() {

	}

	/**
	 * A track whose id is already present is ignored; item must not be null.
	 */
	public void addItem(AudioTrack item) {
		if(items != null) {
			boolean isNew = true;
			for(AudioTrack track : items) {
				if(track.getId() == item.getId()) {
					isNew = false;
					break;
				}
			}
			if(isNew)
				items.add(item);
		}
	}

	public boolean removeItem (AudioTrack item) {
		if(items != null && items.size() > 0) {
			for (Iterator<AudioTrack> it = items.iterator(); it.hasNext(); ) {
				AudioTrack track = it.next();
				if (track.getId() == item.getId()) {
					it.remove();
					return true;
				}
			}
		}

		return false;
	}

	public ArrayList<AudioTrack> getItems() {
		return items;
	}

	/**
	 * The label is built once and cached, so later adds or removes don't change it until setLabel
	 * empties it. Zero and one take the singular format; 3 tracks use the plural format filled
	 * with "3".
	 */
	public String getCountLabel(Context context) {
		if(StringUtils.isEmpty(label)) {
			int count = (items != null) ? items.size() : 0;
			if (count <= 1) {
				label = String.format(context.getString(R.string.format_number_music), String.valueOf(count));
			} else {
				label = String.format(context.getString(R.string.format_number_musics), String.valueOf(count));
			}
		}
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
