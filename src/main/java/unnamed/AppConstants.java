/*
 * Holds shared lookup tables as interface constants, which the adapters and parsers reach by
 * implementing the interface. Several arrays run in parallel, so an edit to one must keep the
 * others at the same length and order.
 */
package unnamed;

import com.elverel.musicplayervideo.R;

public interface AppConstants {
	int[] menuPositions = new int[] { 2, 8, 14, 20, 26 };
	int[] menuTitles = new int[] { R.string.title_home,
			R.string.title_all_songs, R.string.title_history,
			R.string.title_folder };
	/**
	 * Same length, four, as menuTitles, menuCounts and menuIcons.
	 */
	int[] menuTypes = new int[] { 1, 2, 8, 7 };

	/**
	 * Interface fields are implicitly static and final, but their array elements stay writable, so
	 * every implementer shares this one copy of the counts.
	 */
	int[] menuCounts = new int[] { 0, 0, 0, 0 };
	int[] menuIcons = new int[] { R.string.icon_home, R.string.icon_music_lib,
			R.string.icon_history, R.string.icon_folder };

	/**
	 * Holds each value from 0 to 6 exactly once.
	 */
	short[] sortModes = new short[] { 0, 5, 3, 4, 2, 6, 1 };

	/**
	 * Matches languageCodes entry for entry, twelve each, so a new country needs a language at the
	 * same index.
	 */
	String[] countryCodes = new String[] { "US", "FR", "ES", "BR", "VN", "CN",
			"KR", "JP", "RU", "DE", "IN", "UA" };
	String[] languageCodes = new String[] { "EN", "FR", "ES", "pt-BR", "VI",
			"ZH", "KO", "JA", "RU", "DE", "HI", "UK" };

	int[] menuTextIds = new int[] { R.id.tv_video, R.id.tv_equalizer,
			R.id.tv_theme, R.id.tv_share

	};

	int[] songTextIds = new int[] { R.id.tv_all_song, R.id.tv_artist,
			R.id.tv_album, R.id.tv_favorite, R.id.tv_playlist };

	int[] songCountIds = new int[] { R.id.tv_number_song,
			R.id.tv_number_artist, R.id.tv_number_album,
			R.id.tv_number_favorite, R.id.tv_number_playlist };

	int[] songLayoutIds = new int[] { R.id.layout_all_songs,
			R.id.layout_all_artist, R.id.layout_all_album,
			R.id.layout_all_favorite, R.id.layout_all_playlist };

	int[] menuLayoutIds = new int[] { R.id.layout_videos,
			R.id.layout_equalizer, R.id.layout_theme, R.id.layout_share };

	int[] songTypes = new int[] { 2, 4, 5, 3, 6 };
	int[] playlistTypes = new int[] { 18, 11, 13, 14 };

	int[] iconViewIds = new int[] { R.id.icon_play, R.id.icon_artist,
			R.id.icon_album, R.id.icon_recent_play, R.id.icon_playlist,
			R.id.icon_video, R.id.icon_equalizer, R.id.icon_theme,
			R.id.icon_share };

	/**
	 * Lines up with the nine iconViewIds, and -1 marks a slot with no drawable.
	 */
	int[] menuDrawableIds = new int[] { -1, -1, -1, -1,
			R.drawable.ic_playlist_white_48dp, -1,
			R.drawable.ic_equalizer_grey_36dp, -1, -1 };

	int[] helpImageIds = new int[] { R.drawable.help1, R.drawable.help2,
			R.drawable.help6, R.drawable.help3, R.drawable.help4 };
}
