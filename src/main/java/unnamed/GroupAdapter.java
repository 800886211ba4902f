/*
 * Builds the grid tiles for a list of Playlist groups. A new tile is inflated, styled and themed
 * once, and its views are kept in a holder stored as the view's tag; recycled tiles reuse that
 * holder. Each bind sets the title and count, wires the image area to the GroupListener given to
 * setListener, and loads the first track's artwork through the shared ImageLoader. A failed load
 * is recorded on the AudioTrack itself, so later binds of that group show the default icon without
 * trying again.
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

/**
 * Grid adapter for artists (type 4), albums (3) or folders (2). Each tile shows the name, the
 * song count and the first song's artwork, or the type's icon when there is none. It uses the
 * tile of VideoGroupAdapter.
 */
public class GroupAdapter extends ItemListAdapter implements AppConstants {

	private final Typeface titleTypeface;
	private final Typeface countTypeface;
	private final DisplayImageOptions imageOptions;
	private final ColorTheme theme;
	private final LayoutInflater inflater;
	/**
	 * Tile height in pixels; zero or a negative value keeps the height from the layout.
	 */
	private final int imageHeight;

	/**
	 * String resource of the icon-font glyph shown when there is no artwork, fixed for the
	 * adapter's lifetime.
	 */
	private final int defaultIconRes;
	/**
	 * May stay null, and taps are then ignored.
	 */
	private GroupListener listener;

	public GroupAdapter(DBFragmentActivity context, int type, ArrayList<Playlist> groups,
			Typeface titleTypeface, Typeface countTypeface, int imageHeight) {
		super(context, groups);
		this.titleTypeface = titleTypeface;
		this.countTypeface = countTypeface;
		this.imageHeight = imageHeight;
		// The options and theme references are read from the activity once; if the activity
		// replaces those fields later, this adapter keeps the old ones.
		this.imageOptions = context.imageOptions;
		theme = context.themeConfig;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Type 4 gives the account glyph, 2 the folder glyph, and any other value the album glyph.
		if (type == 4) {
			defaultIconRes = R.string.icon_account;
		} else if (type == 2) {
			defaultIconRes = R.string.icon_folder;
		} else {
			defaultIconRes = R.string.icon_album;
		}
	}

	@Override
	public View createAlternateView(int position, View convertView, ViewGroup parent) {
		// Returns null; this class builds only the default tile.
		return null;
	}

	@Override
	public View createDefaultView(int position, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			holder = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.item_video_group, null);
			convertView.setTag(holder);

			holder.title = (TextView) convertView.findViewById(R.id.tv_name);
			holder.title.setTypeface(titleTypeface);
			// Selecting the title lets it scroll when the layout gives it a marquee ellipsis.
			holder.title.setSelected(true);

			holder.count = (TextView) convertView.findViewById(R.id.tv_number_music);
			holder.count.setTypeface(countTypeface);

			holder.image = (ImageView) convertView.findViewById(R.id.img_view);
			MaterialRippleLayout ripple = (MaterialRippleLayout) convertView.findViewById(R.id.layout_ripple_img);
			((DBFragmentActivity) context).setRippleClick(ripple, null);

			RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.layout_root);
			holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.layout_img);
			RelativeLayout bottomLayout = (RelativeLayout) convertView.findViewById(R.id.layout_bottom);

			holder.defaultIcon = (MaterialDesignIconView) convertView.findViewById(R.id.icon_default);
			// The glyph is set only at inflation, because the icon does not change between binds
			// of this adapter.
			holder.defaultIcon.setText(Html.fromHtml(context.getString(defaultIconRes)));

			// With no theme, the colours from the layout are kept.
			if (theme != null) {
				holder.title.setTextColor(theme.getGridTextColor());
				holder.count.setTextColor(theme.getGridBodyColor());
				rootLayout.setBackgroundColor(theme.getGridItemColor());
				bottomLayout.setBackgroundColor(theme.getOverlayColor());
				holder.defaultIcon.setTextColor(theme.getGridIconColor());
			}

			// One wrapper per holder lets the loader tie loads to this ImageView and cancel them;
			// false tells it not to measure the view's actual size.
			holder.imageAware = new ImageViewAware(holder.image, false);
			// Square tiles: the height is the column width.
			if (imageHeight > 0) {
				// The cast requires that layout_root sits in a FrameLayout. With imageHeight 320,
				// every tile is 320 px tall.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
				params.height = imageHeight;
				rootLayout.setLayoutParams(params);
			}
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		// The cast requires that every item in the inherited list is a Playlist.
		final Playlist group = (Playlist) items.get(position);
		holder.title.setText(group.getTitle());
		holder.count.setText(group.getCountLabel(context));

		// Only the image area opens the group, as in VideoGroupAdapter.
		holder.imageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener field is read at tap time, so a listener set after binding still
				// receives taps.
				if (listener != null) {
					listener.onGroupClicked(group);
				}
			}
		});

		// The artwork comes from the first song; a failed load shows the type's icon.
		ArrayList<AudioTrack> tracks = group.getItems();
		// A null or empty track list gives no first track, which leads to the icon branch.
		final AudioTrack first = tracks != null && tracks.size() > 0 ? tracks.get(0) : null;
		// A track whose artwork failed before goes straight to the icon, without another request.
		if (first != null && !first.isLoadingFailed()) {
			holder.image.setVisibility(View.VISIBLE);
			holder.defaultIcon.setVisibility(View.GONE);
			final GroupViewHolder finalHolder = holder;
			// Both views' visibility is reset before loading, because a recycled tile may still be
			// showing the icon.
			ImageLoader.getInstance().displayImage(first.getContentUri().toString(), holder.imageAware,
					imageOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							// Marks the track so that later binds skip loading.
							first.setLoadingFailed(true);
							finalHolder.image.setVisibility(View.GONE);
							finalHolder.defaultIcon.setVisibility(View.VISIBLE);
						}
					});
		} else {
			// Cancels any load still bound to this recycled ImageView, so an earlier group's
			// artwork cannot land on a tile that now shows the icon.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageAware);
			holder.image.setVisibility(View.GONE);
			holder.defaultIcon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private static class GroupViewHolder {
		public TextView title;
		public TextView count;
		public ImageView image;
		public ImageViewAware imageAware;
		public RelativeLayout imageLayout;
		public MaterialDesignIconView defaultIcon;
	}

	/**
	 * Clicks on tiles that are already bound use the new listener, because the click handlers read
	 * this field when they run.
	 */
	public void setListener(GroupListener listener) {
		this.listener = listener;
	}

	public interface GroupListener {
		void onGroupClicked(Playlist group);
	}
}
