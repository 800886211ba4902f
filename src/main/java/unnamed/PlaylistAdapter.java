/*
 * Binds saved CloudPlaylist rows into the song row layout. A new row is inflated and coloured from
 * the activity's text colours once, and its views are cached in a holder stored as the view's tag;
 * recycled rows reuse that holder. Each bind sets the title, a singular or plural song count and
 * the letter icon, and replaces the row and menu click handlers so they carry the current
 * playlist. Taps go to the OnPlaylistListener that setOnPlaylistListener sets; the field is read
 * at tap time.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.MaterialRippleLayout;

import java.util.ArrayList;

/**
 * List adapter for the saved playlists. Each row shows the playlist's letter icon, its title, its
 * song count and a menu icon; it uses the song row layout without the favourite icon.
 */
public class PlaylistAdapter extends ItemListAdapter implements AppConstants {

    private final LayoutInflater inflater;

    private final Typeface titleFont, countFont;

    /**
     * May stay null, and taps are then ignored.
     */
    private OnPlaylistListener listener;

    public PlaylistAdapter(DBFragmentActivity activity, ArrayList<CloudPlaylist> items, Typeface titleFont,
                           Typeface countFont) {
        super(activity, items);
        this.titleFont = titleFont;
        this.countFont = countFont;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View createAlternateView(int position, View convertView, ViewGroup parent) {
        // Returns null; this class builds only the default row.
        return null;
    }

    @Override
    public View createDefaultView(int position, View convertView, ViewGroup parent) {
        PlaylistViewHolder holder;
        // Fonts, colours and the ripple are applied only here, so each row is styled once rather
        // than on every bind.
        if (convertView == null) {
            holder = new PlaylistViewHolder();
            convertView = inflater.inflate(R.layout.item_song, null);
            convertView.setTag(holder);

            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_song);
            holder.tvTitle.setTypeface(titleFont);
            // Colours are read from the activity at inflation; rows that already exist keep them
            // if the activity's fields change.
            holder.tvTitle.setTextColor(((DBFragmentActivity) context).textHeadlineColor);

            holder.tvCount = (TextView) convertView.findViewById(R.id.tv_artist);
            holder.tvCount.setTypeface(countFont);
            holder.tvCount.setTextColor(((DBFragmentActivity) context).textBodyColor);

            holder.menuIcon = (MaterialDesignIconView) convertView.findViewById(R.id.img_menu);
            holder.menuIcon.setTextColor(((DBFragmentActivity) context).textHeadlineColor);
            MaterialRippleLayout menuLayout = (MaterialRippleLayout) convertView.findViewById(R.id.layout_menu);
            menuLayout.setRippleColor(context.getResources().getColor(R.color.db_ripple_material_dark));

            // Hides the favourite control that the shared song row layout carries.
            convertView.findViewById(R.id.layout_favorite).setVisibility(View.GONE);

            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_track);
            holder.layoutRoot = (RelativeLayout) convertView.findViewById(R.id.layout_root);
        } else {
            holder = (PlaylistViewHolder) convertView.getTag();
        }

        // The cast requires that every item in the inherited list is a CloudPlaylist.
        final CloudPlaylist playlist = (CloudPlaylist) items.get(position);
        // The title is parsed as HTML, so "Rock &amp; Roll" is shown as "Rock & Roll".
        holder.tvTitle.setText(Html.fromHtml(playlist.getTitle()));

        ArrayList<AudioTrack> tracks = playlist.getItems();
        // A null track list counts as 0 songs.
        int count = tracks != null ? tracks.size() : 0;
        // A count of 0 or 1 uses the singular format, and 5 uses the plural format with "5" filled
        // in.
        holder.tvCount.setText(String.format(context.getString(count <= 1 ? R.string.format_number_music
                : R.string.format_number_musics), String.valueOf(count)));

        // The icon is set on every bind, so a recycled row never keeps the previous playlist's
        // icon.
        if (playlist.getLetterIcon() != null) {
            holder.imgIcon.setImageDrawable(playlist.getLetterIcon());
        } else {
            holder.imgIcon.setImageResource(R.drawable.ic_rec_music_default);
        }

        // A new handler is made on each bind so a recycled row opens the playlist it now shows.
        holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlaylistClicked(playlist);
                }
            }
        });

        holder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The tapped menu icon is passed along as the anchor view.
                    listener.onPlaylistMenuClicked(v, playlist);
                }
            }
        });
        return convertView;
    }

    public void setOnPlaylistListener(OnPlaylistListener listener) {
        this.listener = listener;
    }

    /**
     * Views of one row, looked up once at inflation.
     */
    private static class PlaylistViewHolder {
        public TextView tvTitle, tvCount;
        public MaterialDesignIconView menuIcon;
        public ImageView imgIcon;
        public RelativeLayout layoutRoot;
    }

    public interface OnPlaylistListener {

        void onPlaylistClicked(CloudPlaylist playlist);

        void onPlaylistMenuClicked(View anchor, CloudPlaylist playlist);
    }
}
