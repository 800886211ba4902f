/*
 * Shows each photo album as a list row with its thumbnail, name and image count. createDefaultView
 * inflates a row only when the list offers no recycled view. It keeps the row's child views in a
 * ViewHolder stored as the view's tag, and later calls reuse that holder and only rebind data.
 * Thumbnails go through the shared image loader singleton, using the display options passed in at
 * construction.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

public class AlbumListAdapter extends ItemListAdapter {

    public static final String TAG = AlbumListAdapter.class.getSimpleName();

    private DisplayImageOptions displayOptions;
    private Typeface typeface;

    public AlbumListAdapter(Activity context, ArrayList<?> items, Typeface typeface, DisplayImageOptions displayOptions) {
        super(context, items);
        this.displayOptions = displayOptions;
        this.typeface = typeface;
    }

    /**
     * Returns null, so this adapter builds no alternate row type.
     */
    @Override
    public View createAlternateView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View createDefaultView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // Colors and typeface are applied only when a row is first inflated, so recycled rows keep
        // the styling they got then.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_photo_album, null);
            view.setTag(holder);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name_album);
            // The cast requires the adapter to be hosted by a DBFragmentActivity; any other
            // activity throws ClassCastException here.
            holder.nameView.setTextColor(((DBFragmentActivity) context).textHeadlineColor);

            holder.indicatorView = (MaterialDesignIconView) view.findViewById(R.id.indicator);
            holder.indicatorView.setTextColor(((DBFragmentActivity) context).textBodyColor);
            holder.thumbView = (ImageView) view.findViewById(R.id.img_thumb);
            holder.countView = (TextView) view.findViewById(R.id.tv_count);
            holder.countView.setTextColor(((DBFragmentActivity) context).textBodyColor);

            //setting typeface
            holder.nameView.setTypeface(typeface);
            holder.countView.setTypeface(typeface);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Each item must be an ImageAlbum, since the list is typed only as ArrayList<?>.
        ImageAlbum album = (ImageAlbum) items.get(position);
        if(!StringUtils.isEmpty(album.getThumbnailPath())) {
            ImageLoader.getInstance().displayImage("file://" + album.getThumbnailPath(), holder.thumbView, displayOptions);
        } else {
            // Cancelling first stops a load started for a recycled row's previous album from
            // replacing the default image later.
            ImageLoader.getInstance().cancelDisplayTask(holder.thumbView);
            holder.thumbView.setImageResource(R.drawable.ic_img_def);
        }

        holder.nameView.setText(album.getName());
        // For an album holding 12 images this yields "(12)".
        String strCount = "(" + album.getImages().size() + ")";
        holder.countView.setText(strCount);
        return view;
    }

    private static class ViewHolder {
        public TextView nameView;
        public MaterialDesignIconView indicatorView;
        public ImageView thumbView;
        public TextView countView;
    }
}
