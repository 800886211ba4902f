/*
 * Binds a drag-reorderable RecyclerView of videos, where each element is a Pair of a stable id and
 * a MediaItem. The library base class keeps its own item list, and setItemList mirrors that list
 * into items so that binding and getItemId read the same list. Each bind fills in the title, the
 * duration, an elapsed-time label measured from when the adapter was built, a thumbnail loaded
 * through ImageLoader and the favorite glyph. It then wires row and heart clicks to the listener
 * given to setListener.
 */
package unnamed;

import android.graphics.Typeface;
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
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.MaterialRippleLayout;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DragVideoAdapter extends DragItemAdapter implements AppConstants {
	public static final String TAG = DragVideoAdapter.class.getSimpleName();

	private final DBFragmentActivity activity;
	private ArrayList<Pair<Long, MediaItem>> items;
	private DisplayImageOptions imageOptions;

	/**
	 * Taken once in the constructor, and every elapsed label is measured against it, so labels do
	 * not advance while this adapter lives.
	 */
	private final Date startTime;
	private Typeface titleTypeface;
	private Typeface countTypeface;
	private DragVideoActionListener listener;

	/**
	 * Both bind overloads lead into bindItemView, so the RecyclerView path and the drag library
	 * path render rows the same way.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemView((DragVideoViewHolder) holder, position);
	}

	@Override
	public void onBindViewHolder(DragItemAdapter.ViewHolder holder, int position) {
		bindItemView((DragVideoViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	public static interface DragVideoActionListener {
		void onVideoClick(MediaItem item);

		void onFavoriteClick(MediaItem item);
	}

	public DragVideoAdapter(DBFragmentActivity activity,
			ArrayList<Pair<Long, MediaItem>> items, Typeface titleTypeface,
			Typeface countTypeface, DisplayImageOptions displayImageOptions,
			boolean dragOnLongPress) {
		super(dragOnLongPress);
		this.activity = activity;
		this.items = items;
		this.imageOptions = displayImageOptions;
		this.titleTypeface = titleTypeface;
		this.countTypeface = countTypeface;
		this.imageOptions = displayImageOptions;
		startTime = new Date();
		// Stable ids come from getItemId, which returns each Pair's first value, so those values
		// should be unique per row.
		setHasStableIds(true);
		// Goes through the override so that the base list and items start as the same reference.
		setItemList(items);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setItemList(List list) {
		super.setItemList(list);
		// The unchecked cast only checks for ArrayList at runtime, so any other list type throws
		// ClassCastException here, while wrong element types fail later, at bind.
		items = (ArrayList<Pair<Long, MediaItem>>) list;
	}

	public DragVideoViewHolder createItemViewHolder(ViewGroup parent,
			int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_drag_video, parent, false);
		return new DragVideoViewHolder(itemView);
	}

	public void bindItemView(DragVideoViewHolder holder, int position) {
		// Lets the drag library's base binding run before this row's own views are filled.
		super.onBindViewHolder(holder, position);

		// Get item
		MediaItem item = items.get(position).second;

		holder.title.setText(Html.fromHtml(item.getDisplayTitle(activity)));
		holder.duration.setText(activity.formatDuration(item.getDuration()));

		Date date = item.getDate();
		if (date != null) {
			holder.time.setVisibility(View.VISIBLE);
			// Example: an adapter built at 10:00:00 and an item dated 09:58:00 give 120000 ms,
			// which goes on to formatElapsed as 120 seconds.
			long timeMillis = startTime.getTime() - date.getTime();
			String dateText = DateFormatter.formatElapsed(activity, timeMillis / 1000);
			holder.time.setText(dateText);
		} else {
			holder.time.setVisibility(View.GONE);
		}

		if (!StringUtils.isEmpty(item.getPath())) {
			String thumbnail = "video://" + item.getPath();
			ImageLoader.getInstance().displayImage(thumbnail,
					holder.thumbnailAware, imageOptions);
		} else {
			// Without the cancel, a load started for this row's previous video could still finish
			// into the view after the default icon is set.
			ImageLoader.getInstance().cancelDisplayTask(holder.thumbnailAware);
			holder.thumbnail.setImageResource(R.drawable.ic_video_default);
		}

		// A new listener on each bind captures this row's item, and listener is read at click
		// time, so setListener may be called after rows are already bound.
		holder.rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onVideoClick(item);
				}
			}
		});

		holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onFavoriteClick(item);
				}
			}
		});

		boolean favorite = item.isChecked();
		holder.favoriteIcon.setText(Html.fromHtml(activity
				.getString(favorite ? R.string.icon_heart
						: R.string.icon_heart_outline)));
	}

	public class DragVideoViewHolder extends DragItemAdapter<Pair<Long, MediaItem>, DragVideoViewHolder>.ViewHolder {
		public RelativeLayout rootLayout;
		public LinearLayout dragHandle;
		public MaterialDesignIconView favoriteIcon;
		public MaterialRippleLayout favoriteLayout;
		public TextView title;
		public TextView duration;
		public TextView time;
		public ImageView thumbnail;
		public ImageViewAware thumbnailAware;

		public DragVideoViewHolder(View itemView) {
			// The second argument is the id of the drag handle view inside the row.
			super(itemView, R.id.layout_drag_drop);
			rootLayout = (RelativeLayout) itemView
					.findViewById(R.id.layout_root);
			dragHandle = (LinearLayout) itemView
					.findViewById(R.id.layout_drag_drop);

			favoriteIcon = (MaterialDesignIconView) itemView
					.findViewById(R.id.img_favorite);
			favoriteLayout = (MaterialRippleLayout) itemView
					.findViewById(R.id.layout_favorite);
			favoriteIcon.setTextColor(activity.textHeadlineColor);

			title = (TextView) itemView.findViewById(R.id.tv_song);
			title.setTypeface(titleTypeface);

			duration = (TextView) itemView.findViewById(R.id.tv_duration);
			duration.setTypeface(countTypeface);

			time = (TextView) itemView.findViewById(R.id.tv_time);
			time.setTypeface(countTypeface);

			thumbnail = (ImageView) itemView.findViewById(R.id.img_video);
			rootLayout = (RelativeLayout) itemView
					.findViewById(R.id.layout_root);
			favoriteLayout.setRippleColor(activity.getResources().getColor(
					R.color.db_ripple_material_dark));
			thumbnailAware = new ImageViewAware(thumbnail, false);
		}

		@Override
		public boolean onItemLongClicked(View view) {
			return true;
		}

	}

	// listener ------------------------------------------------------

	public void setListener(DragVideoActionListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	@Override
	public long getItemId(int position) {
		// Reads the base list rather than items, and after setItemList both refer to the same
		// list.
		return ((Pair<Long, MediaItem>) mItemList.get(position)).first;
	}

}
