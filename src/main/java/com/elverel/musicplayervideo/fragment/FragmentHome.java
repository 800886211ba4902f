/*
 * Builds the home dashboard: coloured tiles for song categories and menu entries, each opening a
 * screen type from parallel constant arrays, plus labels counting songs, artists, albums,
 * playlists and favourites. setupViews finds the count labels and calls applyTheme, which styles
 * the tiles, tints the icons and fills in the counts. Icons are tinted again when the fragment
 * resumes after a pause.
 */
package com.elverel.musicplayervideo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.CloudPlaylist;

public class FragmentHome extends DBFragment implements AppConstants {
    public static final String TAG = FragmentHome.class.getSimpleName();
    private MainActivity activity;
    private TextView numSongsView, numArtistsView, numAlbumsView, numPlaylistsView, numFavoritesView;
    /**
     * Set in onPause, so onResume re-tints only after a real pause and not on the first resume.
     */
    private boolean paused;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void setupViews() {
        activity = (MainActivity) getActivity();
        numSongsView = (TextView) rootView.findViewById(R.id.tv_number_song);
        numArtistsView = (TextView) rootView.findViewById(R.id.tv_number_artist);
        numAlbumsView = (TextView) rootView.findViewById(R.id.tv_number_album);
        numPlaylistsView = (TextView) rootView.findViewById(R.id.tv_number_playlist);
        numFavoritesView = (TextView) rootView.findViewById(R.id.tv_number_favorite);
        applyTheme();
    }

    public void applyTheme() {
        if (activity != null && activity.themeConfig != null) {
            ArrayList<Integer> songBgColorList = activity.themeConfig.getSongColors();
            TextView textView;
            int i;
            // songTextIds, songCountIds, songLayoutIds, songTypes and getSongColors are read with
            // the same index. Each must be at least as long as songTextIds.
            int count = songTextIds.length;
            for (i = 0; i < count; i++) {
                textView = (TextView) rootView.findViewById(songTextIds[i]);
                textView.setTypeface(activity.boldTypeface);
                // Selected state lets a marquee-ellipsized label scroll.
                textView.setSelected(true);
                textView.setTextColor(activity.themeConfig.getHomeTextColor());
                textView = (TextView) rootView.findViewById(songCountIds[i]);
                textView.setTypeface(activity.regularTypeface);
                textView.setSelected(true);
                textView.setTextColor(activity.themeConfig.getHomeBodyColor());

                final View view = rootView.findViewById(songLayoutIds[i]);
                view.setBackgroundColor(songBgColorList.get(i));
                // A final copy of i lets each listener keep its own tile's index.
                final int position = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigateTo(songTypes[position]);
                    }
                });
            }

            // The same pattern for menu tiles, using menuTextIds, menuLayoutIds, playlistTypes and
            // getMenuColors.
            count = menuTextIds.length;
            ArrayList<Integer> bgColorList = activity.themeConfig.getMenuColors();
            for (i = 0; i < count; i++) {
                textView = (TextView) rootView.findViewById(menuTextIds[i]);
                textView.setTypeface(activity.regularTypeface);
                textView.setSelected(true);
                textView.setTextColor(activity.themeConfig.getHomeTextColor());
                final View view = rootView.findViewById(menuLayoutIds[i]);
                view.setBackgroundColor(bgColorList.get(i));
                final int position = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigateTo(playlistTypes[position]);
                    }
                });
            }
            applyIconColor();
            // Counts are filled here only when a theme config exists.
            refreshData();
        }
    }

    @Override
    public void refreshData() {
        // Before setupViews the labels are null and nothing is done.
        if (numSongsView != null) {
            ArrayList<AudioTrack> tracks = activity.dataManager.getAllTracks();
            // A null list counts as 0, so the label shows the plural form's zero text.
            activity.setPluralText(R.string.format_number_music, R.string.format_number_musics, tracks != null ? tracks.size() : 0, numSongsView);
            // Type 4 is the group list FragmentMusicGroup treats as artists, and type 3 as albums.
            ArrayList artists = activity.dataManager.getGroupList(4);
            activity.setPluralText(R.string.format_artist, R.string.format_artists, artists != null ? artists.size() : 0, numArtistsView);
            ArrayList albums = activity.dataManager.getGroupList(3);
            activity.setPluralText(R.string.format_album, R.string.format_albums, albums != null ? albums.size() : 0, numAlbumsView);
            ArrayList<CloudPlaylist> playLists = activity.dataManager.getPlaylists();
            activity.setPluralText(R.string.format_playlist, R.string.format_playlists, playLists != null ? playLists.size() : 0, numPlaylistsView);
            // The favourites count is list 1, the list FragmentFavorite shows, formatted with the
            // song-count strings.
            tracks = activity.dataManager.getTrackList(1);
            activity.setPluralText(R.string.format_number_music, R.string.format_number_musics, tracks != null ? tracks.size() : 0, numFavoritesView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            applyIconColor();
        }
    }

    private void applyIconColor() {
        if (activity.themeConfig != null) {
            View view;
            int count = iconViewIds.length;
            for (int i = 0; i < count; i++) {
                view = rootView.findViewById(iconViewIds[i]);
                // Image icons are tinted with their drawable from menuDrawableIds. Icon-font views
                // take the colour as text colour, and other views are skipped.
                if (view instanceof ImageView) {
                    activity.tintViewById(iconViewIds[i], activity.themeConfig.getIconColor(), menuDrawableIds[i], false);
                } else if (view instanceof MaterialDesignIconView) {
                    ((MaterialDesignIconView) view).setTextColor(activity.themeConfig.getIconColor());
                }
            }
        }
    }
}
