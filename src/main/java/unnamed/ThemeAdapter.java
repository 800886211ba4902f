/*
 * Builds one list row per ColorTheme through createDefaultView, reusing the ThemeViewHolder cached
 * in a recycled view's tag. Each bind picks the price label text and color from the theme's dark
 * flag, the premium preference and the trial state. The background is either an image loaded from
 * the theme's name string or a plain fill in its dark main color, and five swatch views show the
 * theme's colors. A check icon marks the enabled theme. Only a tap on the image area is forwarded,
 * to the ThemeSelectListener when one is set.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.MaterialRippleLayout;

import java.util.ArrayList;

/**
 * List adapter with one row per ColorTheme: its name, a price label, a background image and five color
 * swatches. A tap on the image area is reported to the ThemeSelectListener.
 */
public class ThemeAdapter extends ItemListAdapter implements AppConstants {

    public static final String TAG = ThemeAdapter.class.getSimpleName();

    /**
     * One font shared by the theme name and the price label.
     */
    private Typeface typeface;

    private final ImageLoader imageLoader;
    private final DisplayImageOptions displayOptions;

    private ThemeSelectListener listener;

    public ThemeAdapter(DBFragmentActivity activity, ArrayList<ColorTheme> items, Typeface typeface, DisplayImageOptions options) {
        super(activity, items);
        this.typeface = typeface;
        this.displayOptions = options;
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns no view; every row comes from createDefaultView.
     */
    @Override
    public View createAlternateView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Any non-null convertView is assumed to carry a ThemeViewHolder tag, which holds because this
     * adapter inflates a single layout.
     */
    @Override
    public View createDefaultView(int position, View convertView, ViewGroup parent) {

        ThemeViewHolder viewHolder = null;
        if (convertView == null) {

            viewHolder = new ThemeViewHolder();

            // Inflate a new view and setup the view holder for future use
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_theme, null);
            convertView.setTag(viewHolder);

            viewHolder.tvThemeName = (TextView) convertView.findViewById(R.id.tv_theme_name);
            viewHolder.tvThemeName.setTypeface(typeface);

            viewHolder.tvProVersion = (TextView) convertView.findViewById(R.id.tv_pro_version);
            viewHolder.tvProVersion.setTypeface(typeface);

            viewHolder.tvThemeName.setTextColor(((DBFragmentActivity) context).textHeadlineColor);
            // Selected state is what lets a marquee-ellipsized TextView scroll its text.
            viewHolder.tvThemeName.setSelected(true);

            viewHolder.iconSelected = (MaterialDesignIconView) convertView.findViewById(R.id.icon_selected);
            viewHolder.iconSelected.setTextColor(((DBFragmentActivity) context).textHeadlineColor);

            viewHolder.imgBackground = (ImageView) convertView.findViewById(R.id.img_bg);

            viewHolder.layoutRipple = (MaterialRippleLayout) convertView.findViewById(R.id.layout_ripple_theme);
            ((DBFragmentActivity) context).setRippleClick(viewHolder.layoutRipple, null);

            viewHolder.layoutRoot = (LinearLayout) convertView.findViewById(R.id.layout_root);

            viewHolder.layoutImg = (RelativeLayout) convertView.findViewById(R.id.layout_img);

            viewHolder.imgColor1 = convertView.findViewById(R.id.img_color1);
            viewHolder.imgColor2 = convertView.findViewById(R.id.img_color2);
            viewHolder.imgColor3 = convertView.findViewById(R.id.img_color3);
            viewHolder.imgColor4 = convertView.findViewById(R.id.img_color4);
            viewHolder.imgColor5 = convertView.findViewById(R.id.img_color5);

            // The loader ties background requests to this holder, so a recycled row's earlier
            // request is replaced on rebind.
            viewHolder.imageAware = new ImageViewAware(viewHolder.imgBackground, false);

        } else viewHolder = (ThemeViewHolder) convertView.getTag();

        // The cast assumes every entry is a ColorTheme.
        final ColorTheme theme = (ColorTheme) items.get(position);
        viewHolder.tvThemeName.setText(theme.getTitle());
        // Non-dark themes show FREE on red. Dark themes show PURCHASED on green when premium;
        // otherwise TRIAL on green while a trial is active, else PRO on gold.
        if (!theme.isDark()) {

            viewHolder.tvProVersion.setText(R.string.title_free);
            viewHolder.tvProVersion.setBackgroundColor(context.getResources().getColor(R.color.red));

        } else if (!PreferenceStore.isPremium(context)) {

            if (MusicLibrary.getInstance().isTrialActive()) {

                viewHolder.tvProVersion.setText(R.string.title_trial);
                viewHolder.tvProVersion.setBackgroundColor(context.getResources().getColor(R.color.green_premium));
            } else {

                viewHolder.tvProVersion.setText(R.string.title_pro);
                viewHolder.tvProVersion.setBackgroundColor(context.getResources().getColor(R.color.golden));
            }

        } else {

            viewHolder.tvProVersion.setText(R.string.title_purchased);
            viewHolder.tvProVersion.setBackgroundColor(context.getResources().getColor(R.color.green_premium));
        }
        // INVISIBLE rather than GONE keeps the row layout the same width whether or not the theme
        // is enabled.
        viewHolder.iconSelected.setVisibility(theme.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        // The theme name string doubles as the image URI for the background.
        String uri = theme.getThemeName();
        if (!StringUtils.isEmpty(uri)) {

            imageLoader.displayImage(uri, viewHolder.imageAware, displayOptions);

        } else {

            // The transparent drawable clears any image left from a recycled row, so the dark main
            // color set behind it shows through.
            viewHolder.imgBackground.setImageResource(R.drawable.background_transparent);
            viewHolder.imgBackground.setBackgroundColor(theme.getColorMainDark());
        }
        // Swatches map as color1 all songs, color2 artist, color3 album, color4 secondary and
        // color5 playlist.
        viewHolder.imgColor1.setBackgroundColor(theme.getAllSongsColor());
        viewHolder.imgColor2.setBackgroundColor(theme.getArtistColor());
        viewHolder.imgColor3.setBackgroundColor(theme.getAlbumColor());
        viewHolder.imgColor5.setBackgroundColor(theme.getPlaylistColor());
        viewHolder.imgColor4.setBackgroundColor(theme.getSecondaryColor());

        // Only the image area reports a selection; taps elsewhere in the row do nothing here.
        viewHolder.layoutImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {

                    listener.onThemeSelected(theme);
                }
            }
        });
        return convertView;
    }

    private static class ThemeViewHolder {

        public TextView tvThemeName, tvProVersion;
        public MaterialDesignIconView iconSelected;

        public ImageView imgBackground;

        public ImageViewAware imageAware;

        public MaterialRippleLayout layoutRipple;

        public LinearLayout layoutRoot;

        public RelativeLayout layoutImg;

        public View imgColor1, imgColor2, imgColor3, imgColor4, imgColor5;
    }

    public void setListener(ThemeSelectListener listener) {

        this.listener = listener;
    }

    /**
     * Called with the tapped theme; applying or buying it is left to the implementer.
     */
    public interface ThemeSelectListener {

        public void onThemeSelected(ColorTheme theme);
    }
}
