/*
 * Builds ListView rows for a list of MediaItem videos and mixes two row kinds: pinned items render
 * as native express ad rows and the rest as video rows. getItemViewType picks the kind, and
 * createDefaultView sends each position to the matching binder. Each binder reuses a recycled row
 * only when its tag holds the right holder type. Video rows show the title, the duration, the time
 * elapsed since the adapter was built, a thumbnail and a favorite glyph, and pass clicks to the
 * listener from setListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.MaterialRippleLayout;

import java.util.ArrayList;
import java.util.Date;

public class VideoAdapter extends ItemListAdapter implements AppConstants {
	public static final String TAG = VideoAdapter.class.getSimpleName();

	/**
	 * Captured once at construction, so every elapsed label is measured from this instant rather
	 * than from the current time.
	 */
	private final Date startTime;
	private Typeface titleTypeface;
	private Typeface countTypeface;
	private DisplayImageOptions imageOptions;
	private LayoutInflater inflater;
	private VideoActionListener listener;

	public VideoAdapter(DBFragmentActivity activity,
			ArrayList<MediaItem> videos, Typeface titleTypeface,
			Typeface countTypeface, DisplayImageOptions displayImageOptions) {
		super(activity, videos);
		this.titleTypeface = titleTypeface;
		this.countTypeface = countTypeface;
		this.imageOptions = displayImageOptions;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		startTime = new Date();
	}

	@Override
	public View createAlternateView(int position, View convertView,
			ViewGroup parent) {
		return null;
	}

	@Override
	public View createDefaultView(int position, View convertView,
			ViewGroup parent) {
		// Type 1 means a pinned item, which is shown as an ad instead of a video.
		if (getItemViewType(position) == 1) {
			return bindAdView(convertView, position);
		} else {
			return bindVideoView(convertView, position);
		}
	}

	public View bindVideoView(View convertView, int position) {
		VideoViewHolder holder;
		// A recycled ad row carries an AdViewHolder tag, so a fresh row is inflated in its place;
		// casting that tag would throw ClassCastException.
		if (convertView == null
				|| (convertView != null && !(convertView.getTag() instanceof VideoViewHolder))) {
			holder = new VideoViewHolder();
			// Inflated with a null parent, so the layout_ attributes on the XML root are not
			// applied.
			convertView = inflater.inflate(R.layout.item_video, null);
			convertView.setTag(holder);

			// init TextView
			holder.title = (TextView) convertView.findViewById(R.id.tv_song);
			holder.title.setTypeface(titleTypeface);

			holder.duration = (TextView) convertView
					.findViewById(R.id.tv_duration);
			holder.duration.setTypeface(countTypeface);

			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.time.setTypeface(countTypeface);

			// icon button
			holder.favoriteIcon = (MaterialDesignIconView) convertView
					.findViewById(R.id.img_favorite);
			holder.favoriteLayout = (MaterialRippleLayout) convertView
					.findViewById(R.id.layout_favorite);

			// image View
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.img_video);

			// root layout
			holder.rootLayout = (RelativeLayout) convertView
					.findViewById(R.id.layout_root);

			// Colors, the ripple and the background are set only when the row is created, since
			// they do not change per item.
			holder.favoriteIcon
					.setTextColor(((DBFragmentActivity) context).textHeadlineColor);
			holder.title
					.setTextColor(((DBFragmentActivity) context).textHeadlineColor);

			// set ripple color
			holder.favoriteLayout.setRippleColor(context.getResources()
					.getColor(R.color.db_ripple_material_dark));
			holder.rootLayout
					.setBackgroundResource(R.drawable.bg_ripple_dark_selector);

			holder.thumbnailAware = new ImageViewAware(holder.thumbnail, false);

		} else {
			// Get holder
			holder = (VideoViewHolder) convertView.getTag();
		}
		// From here on, the code runs on every bind, new or recycled, so each field the row shows
		// must be set in both branches below.
		final MediaItem item = (MediaItem) items.get(position);
		holder.title.setText(Html.fromHtml(item.getDisplayTitle(context)));
		holder.duration.setText(((DBFragmentActivity) context)
				.formatDuration(item.getDuration()));
		boolean favorite = item.isChecked();
		holder.favoriteIcon.setText(Html.fromHtml(context
				.getString(favorite ? R.string.icon_heart
						: R.string.icon_heart_outline)));

		Date date = item.getDate();
		if (date != null) {
			holder.time.setVisibility(View.VISIBLE);
			// Example: built at 10:00:00 with an item dated 09:00:00 gives 3600000 ms, so
			// formatElapsed receives 3600 seconds.
			long timeMillis = startTime.getTime() - date.getTime();
			String dateText = DateFormatter.formatElapsed(context, timeMillis / 1000);
			holder.time.setText(dateText);
		} else {
			holder.time.setVisibility(View.GONE);
		}

		if (!StringUtils.isEmpty(item.getPath())) {
			String thumbnail = "video://" + item.getPath();
			ImageLoader.getInstance().displayImage(thumbnail,
					holder.thumbnailAware, imageOptions);
		} else {
			// Set explicitly, with a pending load cancelled, so a recycled row does not keep an
			// older video's thumbnail.
			ImageLoader.getInstance().cancelDisplayTask(holder.thumbnailAware);
			holder.thumbnail.setImageResource(R.drawable.ic_video_default);
		}

		// The listeners are replaced on every bind, so a recycled row reports its current item and
		// not the one it showed before.
		holder.rootLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onVideoClick(item);
				}
			}
		});

		holder.favoriteIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onFavoriteClick(item);
				}
			}
		});
		return convertView;
	}

	private static class VideoViewHolder {
		public TextView title;
		public TextView duration;
		public TextView time;

		public MaterialDesignIconView favoriteIcon;
		public MaterialRippleLayout favoriteLayout;

		// image View
		public ImageView thumbnail;

		// root layout
		public RelativeLayout rootLayout;
		public ImageViewAware thumbnailAware;
	}

	public class AdViewHolder {
		public NativeExpressAdView adView;
	}

	private View bindAdView(View convertView, int position) {
				AdViewHolder holder = null;
				// Only a row tagged with an AdViewHolder is reused, and any other recycled row
				// leaves holder null and forces a fresh inflate.
				if (convertView != null&&convertView.getTag()!=null
						&& convertView.getTag() instanceof AdViewHolder) {
					holder = (AdViewHolder) convertView.getTag();
				}
				MediaItem adItem = (MediaItem) items.get(position);
				if (convertView == null || holder == null) {

					Logger.debug(TAG, "=========>111111");
					convertView = LayoutInflater.from(context).inflate(
							R.layout.item_native_ad_express, null);
					holder = new AdViewHolder();
					convertView.setTag(holder);

					// Look up the AdView as a resource and load a request.
					holder.adView = (NativeExpressAdView) convertView
							.findViewById(R.id.adView);
					// The ad request is loaded only when the row is inflated, and a reused ad row
					// is returned as it was, without loading adItem's request.
					holder.adView.loadAd(adItem.getAdRequest());
				}
		return convertView;
	}

	// listener ------------------------------------------------------

	public void setListener(VideoActionListener listener) {
		this.listener = listener;
	}

	public interface VideoActionListener {
		void onVideoClick(MediaItem item);

		void onFavoriteClick(MediaItem item);
	}

	/**
	 * Two types let ListView keep ad rows and video rows in separate recycle pools, so
	 * getItemViewType must return only 0 or 1.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		MediaItem post = (MediaItem) items.get(position);
		if (post.isPinned()) {
			return 1;
		} else {
			return 0;
		}
	}

}
