/*
 * Backs a list adapter over AudioTrack entries with two view types chosen by getItemViewType:
 * entries whose isChecked() is true become ad rows, the rest become song rows. createDefaultView
 * sends type 0 to bindSongView and anything else to createAdView. Each builder reuses convertView
 * only when its tag holds the matching holder type; otherwise it inflates its own layout and
 * caches the child views in a new holder. Song rows fill title, artist, favorite glyph and artwork
 * and send taps to the ItemActionListener; a favorite tap changes MusicLibrary list 1 and reports
 * the new state through onItemToggled. Ad rows load their ad only when they are newly inflated.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.MaterialRippleLayout;

import java.util.ArrayList;

/**
 * Adapter over a mixed AudioTrack list. Checked entries (ad placeholders) render as native express
 * ad rows, and all others render as song rows.
 */
public class SongAdapter extends ItemListAdapter implements AppConstants {

    public static final String TAG = SongAdapter.class.getSimpleName();

    /**
     * Taken from the activity's system service once and reused for every song row.
     */
    private LayoutInflater inflater;

    private Typeface titleFont, artistFont;

    private final ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * May be null; every callback below checks it before calling.
     */
    private ItemActionListener listener;

    public SongAdapter(DBFragmentActivity activity, ArrayList<AudioTrack> items, Typeface titleFont, Typeface artistFont,
                       DisplayImageOptions options) {

        super(activity, items);

        this.titleFont = titleFont;
        this.artistFont = artistFont;
        this.displayOptions = options;

        inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns no view; all rows are built by createDefaultView.
     */
    @Override
    public View createAlternateView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Type 0 is a song row and any other type is an ad row, matching getItemViewType.
     */
    @Override
    public View createDefaultView(int position, View convertView, ViewGroup parent) {

        return getItemViewType(position) == 0 ? bindSongView(convertView, position) :
                createAdView(convertView, position);
    }

    /**
     * Reuses convertView only when its tag is a SongViewHolder; a view tagged with an
     * AdViewHolder, or with no tag, leads to a fresh inflate.
     */
    public View bindSongView(View convertView, final int index) {

        SongViewHolder viewHolder = null;
        if (convertView == null || (convertView != null && !(convertView.getTag() instanceof SongViewHolder))) {

            viewHolder = new SongViewHolder();

            // Inflated with no parent, so the row's root layout params from the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.item_song, null);
            convertView.setTag(viewHolder);

            viewHolder.tvSong = (TextView) convertView.findViewById(R.id.tv_song);
            viewHolder.tvSong.setTypeface(titleFont);

            viewHolder.tvArtist = (TextView) convertView.findViewById(R.id.tv_artist);
            viewHolder.tvArtist.setTypeface(artistFont);

            viewHolder.menuIcon = (MaterialDesignIconView) convertView.findViewById(R.id.img_menu);
            viewHolder.menuLayout = (MaterialRippleLayout) convertView.findViewById(R.id.layout_menu);

            viewHolder.favoriteIcon = (MaterialDesignIconView) convertView.findViewById(R.id.img_favorite);
            viewHolder.favoriteLayout = (MaterialRippleLayout) convertView.findViewById(R.id.layout_favorite);

            viewHolder.imgTrack = (ImageView) convertView.findViewById(R.id.img_track);

            viewHolder.layoutRoot = (RelativeLayout) convertView.findViewById(R.id.layout_root);

            viewHolder.imageAware = new ImageViewAware(viewHolder.imgTrack, false);

            // The adapter's context is cast back to DBFragmentActivity to read its theme colors;
            // any other context type would fail here.
            viewHolder.menuIcon.setTextColor(((DBFragmentActivity) context).textHeadlineColor);
            viewHolder.favoriteIcon.setTextColor(((DBFragmentActivity) context).textHeadlineColor);
            viewHolder.tvSong.setTextColor(((DBFragmentActivity) context).textHeadlineColor);

            viewHolder.tvArtist.setTextColor(((DBFragmentActivity) context).textBodyColor);

            viewHolder.menuLayout.setRippleColor(context.getResources().getColor(R.color.db_ripple_material_dark));
            viewHolder.favoriteLayout.setRippleColor(context.getResources().getColor(R.color.db_ripple_material_dark));

        } else viewHolder = (SongViewHolder) convertView.getTag();

        // The cast assumes every entry is an AudioTrack; ad entries reach this method only if
        // their view type is 0.
        final AudioTrack song = (AudioTrack) items.get(index);
        // The title may contain HTML markup, which Html.fromHtml renders as styled text.
        viewHolder.tvSong.setText(Html.fromHtml(song.getTitle()));

        boolean favorite = song.isFavorite();
        viewHolder.favoriteIcon.setText(Html.fromHtml(context.getString(favorite ? R.string.icon_heart : R.string.icon_heart_outline)));
        String author = song.getArtist();
        // A missing artist or "<unknown>" in any letter case shows the localized unknown title.
        if (!StringUtils.isEmpty(author) && !author.equalsIgnoreCase("<unknown>")) {

            viewHolder.tvArtist.setText(author);

        } else {

            viewHolder.tvArtist.setText(R.string.title_unknown);
        }

        Uri singleUri = song.getContentUri();
        // Skips the loader for tracks with no content URI or an earlier failure, so a failing
        // image is not retried on every scroll.
        if (singleUri != null && !song.isLoadingFailed()) {

            String uri = singleUri.toString();
            imageLoader.displayImage(uri, viewHolder.imageAware, displayOptions,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            super.onLoadingFailed(imageUri, view, failReason);

                            // Sets the flag checked above, so the next bind of this song shows the
                            // default image.
                            song.setLoadingFailed(true);
                        }
                    });

        } else {

            // Cancelling stops a pending load from the row's previous song from replacing the
            // default image.
            imageLoader.cancelDisplayTask(viewHolder.imageAware);
            viewHolder.imgTrack.setImageResource(R.drawable.ic_rec_music_default);
        }

        // Listeners are reattached on each bind so they capture the current song, not the one the
        // recycled row showed before.
        viewHolder.layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {

                    listener.onItemSelected(song);
                }
            }
        });

        viewHolder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {

                    listener.onItemClick(v, song);
                }
            }
        });

        viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // favorite is the state captured when the row was bound, so the tap toggles away
                // from what the row displays.
                if (!favorite) {

                    // After the add finishes, the listener is told the song is now a favorite
                    // (true); the row itself is not redrawn here.
                    MusicLibrary.getInstance().addTrackToList(context, song, 1, new Callback() {
                        @Override
                        public void onComplete() {

                            if (listener != null) {

                                listener.onItemToggled(song, true);
                            }
                        }
                    });

                } else {

                    // Remove needs an Activity, so the context is cast; the listener then gets
                    // false.
                    MusicLibrary.getInstance().removeTrackFromList((Activity) context, song, 1, new Callback() {
                        @Override
                        public void onComplete() {

                            if (listener != null) {

                                listener.onItemToggled(song, false);
                            }
                        }
                    });
                }
            }
        });
        return convertView;
    }

    /**
     * Ad rows use their own layout and holder; validViewHolder is true only when the recycled
     * view's tag is an AdViewHolder.
     */
    private View createAdView(View convertView, int index) {

        boolean validViewHolder = false;
        AdViewHolder viewHolder = null;
        if (convertView != null)
            if (convertView.getTag() != null) {

                if (convertView.getTag() instanceof AdViewHolder) {

                    validViewHolder = true;
                    viewHolder = (AdViewHolder) convertView.getTag();
                }
            }

        final AudioTrack ad = (AudioTrack) items.get(index);
        if (convertView == null || !validViewHolder) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_native_ad_express, null);

            viewHolder = new AdViewHolder();
            convertView.setTag(viewHolder);

            viewHolder.adView = (NativeExpressAdView) convertView.findViewById(R.id.adView);
            // The ad request comes from the list entry and is loaded only on a fresh inflate; a
            // reused ad view keeps the ad it already loaded.
            viewHolder.adView.loadAd(ad.getAdRequest());
        }
        return convertView;
    }

    public void setListener(ItemActionListener listener) {

        this.listener = listener;
    }

    public class AdViewHolder {

        public NativeExpressAdView adView;
    }

    private static class SongViewHolder {

        public TextView tvSong, tvArtist;
        public MaterialDesignIconView menuIcon, favoriteIcon;
        public MaterialRippleLayout menuLayout, favoriteLayout;

        public ImageView imgTrack;

        public ImageViewAware imageAware;

        public RelativeLayout layoutRoot;
    }

    /**
     * Two types, 0 for songs and 1 for ads, so the list recycles each layout only into rows of the
     * same kind.
     */
    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Example: entries [song, checked ad, song] give types [0, 1, 0], so position 1 is built
        // by createAdView.
        return ((AudioTrack) items.get(position)).isChecked() ? 1 : 0;
    }
}
