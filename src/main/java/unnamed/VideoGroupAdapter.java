/*
 * Builds grid cells for video albums. Each cell shows the album name, a count label, and either a
 * thumbnail of the album's last video or a themed default icon. Colors come from the activity's
 * themeConfig and are applied once, when a cell is inflated. The text, the click handler and the
 * thumbnail state are set on every bind, and tapping the image area reports the album to the
 * GroupActionListener given to setListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

import java.util.ArrayList;

public class VideoGroupAdapter extends ItemListAdapter implements AppConstants {
	public static final String TAG = VideoGroupAdapter.class.getSimpleName();

	private Typeface titleTypeface;
	private Typeface countTypeface;
	private final DisplayImageOptions imageOptions;
	private final ColorTheme theme;
	private final LayoutInflater inflater;
	/**
	 * A fixed height applied to each new cell's root layout, while zero or less keeps the layout's
	 * own height.
	 */
	private final int imageHeight;

	private int defaultIconRes;
	private GroupActionListener listener;

	public VideoGroupAdapter(DBFragmentActivity context,
			ArrayList<VideoAlbum> objects, Typeface titleTypeface,
			Typeface countTypeface, DisplayImageOptions imageOptions,
			int imageHeight) {
		super(context, objects);
		this.titleTypeface = titleTypeface;
		this.countTypeface = countTypeface;
		this.imageHeight = imageHeight;
		this.imageOptions = imageOptions;
		theme = context.themeConfig;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The glyph shown when an album has no usable thumbnail, and bindGroupView skips setting
		// it when this is 0.
		defaultIconRes = R.string.icon_album;
	}

	@Override
	public View createAlternateView(int position, View convertView,
			ViewGroup parent) {
		return null;
	}

	@Override
	public View createDefaultView(int position, View convertView,
			ViewGroup parent) {
		return bindGroupView(convertView, position);
	}

	private View bindGroupView(View convertView, int position) {
		GroupViewHolder holder;
		// There is only one view type, so any recycled view is taken to carry a GroupViewHolder
		// tag.
		if (convertView == null) {
			holder = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.item_video_group, null);
			convertView.setTag(holder);
			// Name
			holder.title = (TextView) convertView.findViewById(R.id.tv_name);
			holder.title.setTypeface(titleTypeface);

			holder.title.setTextColor(theme.getGridTextColor());
			// The selected state is what lets a TextView with marquee ellipsizing scroll a long
			// name.
			holder.title.setSelected(true);

			// number song
			holder.count = (TextView) convertView
					.findViewById(R.id.tv_number_music);
			holder.count.setTypeface(countTypeface);

			holder.count.setTextColor(theme.getGridBodyColor());

			// ImageView
			holder.image = (ImageView) convertView.findViewById(R.id.img_view);
			holder.ripple = (MaterialRippleLayout) convertView
					.findViewById(R.id.layout_ripple_img);
			((DBFragmentActivity) context).setRippleClick(holder.ripple, null);

			holder.rootLayout = (RelativeLayout) convertView
					.findViewById(R.id.layout_root);
			holder.rootLayout.setBackgroundColor(theme.getGridItemColor());

			holder.imageLayout = (RelativeLayout) convertView
					.findViewById(R.id.layout_img);
			holder.bottomLayout = (RelativeLayout) convertView
					.findViewById(R.id.layout_bottom);
			holder.bottomLayout.setBackgroundColor(theme.getOverlayColor());

			// default icon
			holder.defaultIcon = (MaterialDesignIconView) convertView
					.findViewById(R.id.icon_default);

			holder.defaultIcon.setTextColor(theme.getGridIconColor());
			if (defaultIconRes != 0) {
				holder.defaultIcon.setText(Html.fromHtml(context
						.getString(defaultIconRes)));
			}

			holder.imageAware = new ImageViewAware(holder.image, false);
			if (imageHeight > 0) {
				// The cast requires the root layout's parent in item_video_group to be a
				// FrameLayout, or it throws ClassCastException.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.rootLayout
						.getLayoutParams();
				params.height = imageHeight;
				holder.rootLayout.setLayoutParams(params);
			}
		} else {
			// Get holder
			holder = (GroupViewHolder) convertView.getTag();
		}

		final VideoAlbum album = (VideoAlbum) items.get(position);
		holder.title.setText(album.getName());

		ArrayList<MediaItem> videos = album.getVideos();
		// A null video list counts as empty, which selects the default icon below.
		int size = videos != null ? videos.size() : 0;

		// The visible count comes from getCountLabel, while size is used only to choose the
		// thumbnail.
		holder.count.setText(album.getCountLabel(context));

		// Clicks are attached to the image area only, not to the whole cell.
		holder.imageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onGroupClick(album);
				}
			}
		});

		if (size > 0) {
			// The last video supplies the thumbnail, so an album of 3 videos uses videos.get(2).
			MediaItem item = videos.get(size - 1);
			if (!StringUtils.isEmpty(item.getPath())) {
				String thumbnail = "video://" + item.getPath();
				// Visibility is reset on each bind because a recycled cell may still be in the
				// failed state left by another album.
				holder.image.setVisibility(View.VISIBLE);
				holder.defaultIcon.setVisibility(View.GONE);

				final GroupViewHolder finalHolder = holder;
				ImageLoader.getInstance().displayImage(thumbnail,
						holder.imageAware, imageOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// A failed load falls back to the default icon, the same state as
								// the no-path and empty-album branches.
								super.onLoadingFailed(imageUri, view,
										failReason);
								finalHolder.image.setVisibility(View.GONE);
								finalHolder.defaultIcon
										.setVisibility(View.VISIBLE);
							}
						});
			} else {
				holder.image.setVisibility(View.GONE);
				holder.defaultIcon.setVisibility(View.VISIBLE);
			}
		} else {
			holder.image.setVisibility(View.GONE);
			holder.defaultIcon.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private static class GroupViewHolder {
		public TextView title;
		public TextView count;

		public MaterialRippleLayout ripple;

		// image View
		public ImageView image;
		public ImageViewAware imageAware;
		public RelativeLayout rootLayout;
		public RelativeLayout imageLayout;
		public RelativeLayout bottomLayout;

		public MaterialDesignIconView defaultIcon;
	}

	// listener ------------------------------------------------------

	public void setListener(GroupActionListener listener) {
		this.listener = listener;
	}

	public interface GroupActionListener {
		void onGroupClick(VideoAlbum album);
	}

}
