/*
 * Binds a list of (id, track) pairs to draggable song rows in a drag-and-drop RecyclerView. The
 * constructor turns on stable ids and hands the list to the drag base class; the overridden
 * setItemList keeps the local items field on that same list, so binding (which reads items) and
 * getItemId (which reads the base mItemList) agree. Both onBindViewHolder overloads route to
 * bindViewHolder, which lets the base bind first, then fills the title, artist, favorite glyph and
 * artwork and wires the click handlers. Row and menu taps go to the DragSongListener when one is
 * set. Favorite taps add the track to or remove it from MusicLibrary list 1 and send a broadcast
 * once that finishes.
 */
package unnamed;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.MaterialRippleLayout;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class DragSongAdapter extends DragItemAdapter implements AppConstants {

    public static final String TAG = DragSongAdapter.class.getSimpleName();

    /**
     * Supplies strings, theme colors and broadcasts; the inner view holder reads its colors, so
     * holders exist only through an adapter instance.
     */
    private final DBFragmentActivity activity;

    private final ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Applied once per holder at creation, not on every bind.
     */
    private Typeface titleFont, artistFont;

    /**
     * May be null, in which case row and menu taps do nothing.
     */
    private DragSongListener listener;

    /**
     * Same list object as the base class's item list; the pair's first value is the stable id and
     * the second is the track shown.
     */
    private ArrayList<Pair<Long, AudioTrack>> items;

    /**
     * RecyclerView entry point; the cast holds because every holder comes from
     * createDragViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindViewHolder((DragSongViewHolder) holder, position);
    }

    /**
     * Overload for the drag library's ViewHolder type; it takes the same path as the RecyclerView
     * one.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        bindViewHolder((DragSongViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createDragViewHolder(parent, viewType);
    }

    /**
     * dragOnLongPress is handed to the base, which decides whether a long press starts a drag.
     */
    public DragSongAdapter(final DBFragmentActivity activity, ArrayList<Pair<Long, AudioTrack>> items, Typeface titleFont,
                           Typeface artistFont, DisplayImageOptions options, boolean dragOnLongPress) {

        super(dragOnLongPress);

        this.activity = activity;
        this.items = items;
        this.displayOptions = options;
        this.titleFont = titleFont;
        this.artistFont = artistFont;

        // With stable ids, each pair's Long must stay fixed for its track and differ from the
        // others, because getItemId returns it directly.
        setHasStableIds(true);
        // Calls the overridden setItemList, so the base list and items are set together; it runs
        // after the fields it relies on are assigned.
        setItemList(items);

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Must be given an ArrayList of pairs: a different List type fails the cast with
     * ClassCastException, and a wrong element type only fails later at bind time.
     */
    @Override
    public void setItemList(List list) {

        super.setItemList(list);

        items = (ArrayList<Pair<Long, AudioTrack>>) list;
    }

    /**
     * Inflates with the parent for layout params but does not attach; RecyclerView attaches the
     * row itself.
     */
    public DragSongViewHolder createDragViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_drag_drop_song, parent, false);
        return new DragSongViewHolder(view);
    }

    public void bindViewHolder(DragSongViewHolder holder, int position) {

        // Base binding runs first so drag state is applied before the row content is filled.
        super.onBindViewHolder(holder, position);

        final AudioTrack track = items.get(position).second;
        boolean favorite = track.isFavorite();
        // The string resources hold icon glyphs, rendered through Html.fromHtml; the glyph
        // reflects the favorite flag read at bind time.
        holder.favoriteIcon.setText(Html.fromHtml(activity.getString(favorite ? R.string.icon_heart : R.string.icon_heart_outline)));
        // An empty title empties the text view.
        holder.tvSong.setText(StringUtils.isEmpty(track.getTitle()) ? "" : Html.fromHtml(track.getTitle()));
        String author = track.getArtist();
        // A missing artist or the literal "<unknown>" in any letter case falls back to the
        // localized unknown title.
        if (!StringUtils.isEmpty(author) && !author.equalsIgnoreCase("<unknown>")) {

            holder.tvArtist.setText(author);

        } else {

            holder.tvArtist.setText(R.string.title_unknown);
        }

        Uri singleUri = track.getContentUri();
        // Once a track's artwork has failed, later binds skip the loader and go straight to the
        // default image.
        if (singleUri != null && !track.isLoadingFailed()) {

            String uri = singleUri.toString();
            // The request is tied to the holder's ImageViewAware, so rebinding a recycled row
            // replaces its earlier request for the new track.
            imageLoader.displayImage(uri, holder.imageAware, displayOptions,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            super.onLoadingFailed(imageUri, view, failReason);

                            // Sets the flag checked above; the next bind of this track takes the
                            // default-image branch.
                            track.setLoadingFailed(true);
                        }
                    });

        } else {

            // Cancelling stops a still-pending load from a previous track from overwriting the
            // default image in a recycled row.
            imageLoader.cancelDisplayTask(holder.imageAware);
            holder.imgTrack.setImageResource(R.drawable.ic_rec_music_default);
        }

        // Listeners are set again on every bind so they capture this position's track, not the one
        // the recycled row showed before.
        holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {

                    listener.onItemClicked(track);
                }
            }
        });

        holder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {

                    listener.onMenuClicked(v, track);
                }
            }
        });

        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the favorite state captured at bind time, i.e. what the row displayed, to
                // choose between add and remove.
                if (!favorite) {

                    MusicLibrary.getInstance().addTrackToList(activity, track, 1, new Callback() {
                        @Override
                        public void onComplete() {

                            // Broadcast only after the library reports completion; the remove
                            // action also carries the track id as a string.
                            activity.sendBroadcastAction(".action.ACTION_ADD_FAVORITE");
                        }
                    });
                } else {

                    MusicLibrary.getInstance().removeTrackFromList(activity, track, 1, new Callback() {
                        @Override
                        public void onComplete() {

                            activity.sendBroadcastAction(".action.ACTION_REMOVE_FAVORITE", String.valueOf(track.getId()));
                        }
                    });
                }
            }
        });
    }

    public void setListener(DragSongListener listener) {

        this.listener = listener;
    }

    /**
     * Reads the base class's mItemList, which is the same list as items, and returns the pair's
     * first value; out-of-range positions throw.
     */
    @Override
    public long getItemId(int position) {
        return ((Pair<Long, AudioTrack>) mItemList.get(position)).first;
    }

    /**
     * Passes layout_drag_drop to the base as the view that acts as the drag handle.
     */
    public class DragSongViewHolder extends ViewHolder {

        public TextView tvSong, tvArtist;
        public MaterialDesignIconView menuIcon, upIcon, downIcon;
        public MaterialRippleLayout menuLayout;
        public MaterialDesignIconView favoriteIcon;
        public MaterialRippleLayout favoriteLayout;

        public ImageView imgTrack;

        public ImageViewAware imageAware;

        public RelativeLayout layoutRoot;

        public LinearLayout layoutDragDrop;

        /**
         * Fonts, text colors and ripple colors are set here once, so bind only has to change
         * content.
         */
        public DragSongViewHolder(final View itemView) {

            super(itemView, R.id.layout_drag_drop);

            tvSong = (TextView) itemView.findViewById(R.id.tv_song);
            tvSong.setTypeface(titleFont);

            tvArtist = (TextView) itemView.findViewById(R.id.tv_artist);
            tvArtist.setTypeface(artistFont);

            menuIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_menu);
            upIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_up);
            downIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_down);
            menuLayout = (MaterialRippleLayout) itemView.findViewById(R.id.layout_menu);

            imgTrack = (ImageView) itemView.findViewById(R.id.img_track);

            layoutRoot = (RelativeLayout) itemView.findViewById(R.id.layout_root);

            layoutDragDrop = (LinearLayout) itemView.findViewById(R.id.layout_drag_drop);

            favoriteIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_favorite);
            favoriteLayout = (MaterialRippleLayout) itemView.findViewById(R.id.layout_favorite);

            menuIcon.setTextColor(activity.textHeadlineColor);
            favoriteIcon.setTextColor(activity.textHeadlineColor);

            upIcon.setTextColor(activity.textBodyColor);
            downIcon.setTextColor(activity.textBodyColor);

            tvSong.setTextColor(activity.textHeadlineColor);

            tvArtist.setTextColor(activity.textBodyColor);

            menuLayout.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));
            favoriteLayout.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));

            imageAware = new ImageViewAware(imgTrack, false);
        }

        /**
         * Reports every long click as handled.
         */
        @Override
        public boolean onItemLongClicked(View view) {

            return true;
        }
    }

    public interface DragSongListener {

        /**
         * Receives the menu icon view, so the listener can anchor a popup to it.
         */
        public void onMenuClicked(View v, AudioTrack track);

        public void onItemClicked(AudioTrack track);
    }
}
