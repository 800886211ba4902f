/*
 * Turns JSON array text into typed lists with Gson, using a TypeToken to keep the element type.
 * Each parser returns null for null input, or after printing the stack trace when any exception is
 * thrown. Otherwise it patches the parsed items and returns them.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class JsonListParser implements AppConstants {
	public static final String TAG = JsonListParser.class.getSimpleName();

	public static ArrayList<CloudPlaylist> parsePlaylists(String data) {
		if (data != null) {
			try {
				Gson mGson = new GsonBuilder().create();
				java.lang.reflect.Type listType = new TypeToken<ArrayList<CloudPlaylist>>() {
				}.getType();
				ArrayList<CloudPlaylist> items = mGson.fromJson(data, listType);
				if (items != null && items.size() > 0) {
					for (CloudPlaylist item : items) {
						// Gives each playlist an empty track-id list where the JSON had none, so
						// callers can iterate without null checks.
						if (item.getTrackIds() == null) {
							item.setTrackIds(new ArrayList<Long>());
						}
					}
				}
				return items;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static ArrayList<AudioTrack> parseHistory(String data) {
		if (data != null) {
			try {
				Gson mGson = new GsonBuilder().create();
				java.lang.reflect.Type listType = new TypeToken<ArrayList<AudioTrack>>() {
				}.getType();
				ArrayList<AudioTrack> items = mGson.fromJson(data, listType);
				if (items != null && items.size() > 0) {
					for (AudioTrack item : items) {
						if (!StringUtils.isEmpty(item.getCreatedAt())) {

							// Only non-empty timestamps are converted, with the same pattern that
							// parseVideos uses.
							item.setCreatedDate(DateFormatter.parseDate(item.getCreatedAt(), "yyyy/MM/dd HH:mm:ss"));
						}
					}
				}
				return items;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static ArrayList<MediaItem> parseVideos(String data) {
		if (data != null) {
			try {
				Gson mGson = new GsonBuilder().create();
				java.lang.reflect.Type listType = new TypeToken<ArrayList<MediaItem>>() {
				}.getType();
				ArrayList<MediaItem> items = mGson.fromJson(data, listType);
				if (items != null && items.size() > 0) {
					// An explicit iterator allows removing entries during the loop, where removing
					// through the list itself would throw ConcurrentModificationException.
					Iterator<MediaItem> iterator = items.iterator();
					while (iterator.hasNext()) {
						MediaItem item = iterator.next();
						// Entries whose path does not exist on disk or is not a regular file are
						// dropped. A null path makes new File throw, and the catch then returns
						// null for the whole list.
						File file = new File(item.getPath());
						if (file.exists() && file.isFile()) {
							if (!StringUtils.isEmpty(item.getCreatedAt())) {
								item.setDate(DateFormatter.parseDate(item.getCreatedAt(),
										"yyyy/MM/dd HH:mm:ss"));
							}
						} else {
							iterator.remove();
						}
					}
				}
				return items;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
