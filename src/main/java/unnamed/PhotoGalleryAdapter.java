/*
 * Supplies grid cells for a list of MediaItem photos. Each cell shows the image loaded from its
 * file path through Universal Image Loader and a check icon that is visible while the item is
 * selected. Taps on the image and on the icon run the same logic, which depends on the
 * singleSelect and toggleMode flags. The adapter sets no flag on the tapped photo itself; it
 * passes the requested state to PhotoSelectionListener. Changing either flag through its setter
 * calls notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

/**
 * Adapter class that provides views for gallery photos and handles their selection.
 */
public class PhotoGalleryAdapter extends ItemListAdapter {

    public static final String TAG = PhotoGalleryAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    /**
     * toggleMode lets any tap flip a photo's selection. singleSelect takes precedence over it, and
     * while singleSelect is set, setToggleMode is ignored.
     */
    private boolean toggleMode, singleSelect;
    /**
     * Public and may be null; every callback checks it first.
     */
    public PhotoSelectionListener listener;

    public PhotoGalleryAdapter(final DBFragmentActivity context, ArrayList<? extends Object> items, DisplayImageOptions displayOptions) {
        super(context, items);

        this.displayOptions = displayOptions;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View createAlternateView(int i, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View createDefaultView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view keeps its ViewHolder in the tag, so findViewById and the accent tint run
        // only when a cell is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_photo_gallery, null);
            convertView.setTag(holder);
            holder.image = (ImageView) convertView.findViewById(R.id.img_view);
            holder.checkIcon = (MaterialDesignIconView) convertView.findViewById(R.id.icon_checked);
            holder.checkIcon.setTextColor(((DBFragmentActivity) context).themeConfig.getColorAccent());
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MediaItem photo = (MediaItem) items.get(position);
        // Visibility follows the item's own selected flag on each bind, so a recycled cell shows
        // the state of its new item.
        holder.checkIcon.setVisibility(photo.isSelected() ? View.VISIBLE : View.GONE);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside single-select mode with toggle on, the photo's current state is reported
                // inverted. With toggle off, only an already selected photo reacts, reporting
                // false; an unselected photo ignores the tap.
                if (!singleSelect) {
                    if (toggleMode) {
                        if (listener != null) {
                            listener.onPhotoSelected(photo, !photo.isSelected());
                        }
                    } else {
                        if (photo.isSelected()) {

                            if (listener != null) {
                                listener.onPhotoSelected(photo, !photo.isSelected());
                            }
                        }
                    }
                } else {
                    // In single-select mode every other item is unselected directly, with no
                    // callback, before the tapped photo's inverted state is reported. For example,
                    // with photo 2 selected, tapping unselected photo 4 clears 2 and reports photo
                    // 4 as true.
                    for (Object item : items) {
                        if (items.indexOf(item) != position) {
                            ((MediaItem) item).setSelected(false);
                        }
                    }
                    if (listener != null) {
                        listener.onPhotoSelected(photo, !photo.isSelected());
                    }
                }
            }
        });
        // Applies the same rules as the image tap, so both targets behave alike.
        holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!singleSelect) {
                    if (toggleMode) {
                        if (listener != null) {
                            listener.onPhotoSelected(photo, !photo.isSelected());
                        }
                    } else {
                        if (photo.isSelected()) {

                            if (listener != null) {
                                listener.onPhotoSelected(photo, !photo.isSelected());
                            }
                        }
                    }
                } else {
                    for (Object item : items) {
                        if (items.indexOf(item) != position) {
                            ((MediaItem) item).setSelected(false);
                        }
                    }
                    if (listener != null) {
                        listener.onPhotoSelected(photo, !photo.isSelected());
                    }
                }
            }
        });

        if (!StringUtils.isEmpty(photo.getPath())) {
            ImageLoader.getInstance().displayImage("file://" + photo.getPath(), holder.image, displayOptions);
        }

        return convertView;
    }

    /**
     * Only clears the flags and does not call notifyDataSetChanged, so visible check icons change
     * only on the next refresh.
     */
    public void clearSelection() {
        if (items != null) {
            for (MediaItem item : (ArrayList<MediaItem>) (ArrayList) items) {
                item.setSelected(false);
            }
        }
    }

    /**
     * Ignored while singleSelect is set, so single-select behavior stays in charge.
     */
    public void setToggleMode(boolean toggleMode) {
        if (!singleSelect) {
            this.toggleMode = toggleMode;
            notifyDataSetChanged();
        }
    }

    public void setOnPhotoSelectedListener(PhotoSelectionListener listener) {
        this.listener = listener;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public ImageView image;
        public MaterialDesignIconView checkIcon;
    }

    public interface PhotoSelectionListener {
        public void onPhotoSelected(MediaItem item, boolean selected);
    }

}
