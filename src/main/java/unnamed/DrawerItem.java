/*
 * Builds and owns one drawer row. The constructor inflates the row layout, then colors its title,
 * divider and icon from the hosting activity's theme fields. A row shows either a tinted drawable
 * icon or a text glyph, chosen by whether a drawable resource is given. Callers place getView in
 * their own layout, attach a click listener through setOnClickListener, and switch the highlight
 * with setSelected.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elverel.musicplayervideo.DBFragmentActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.view.MaterialDesignIconView;
import com.elverel.theme.view.MaterialRippleLayout;

public class DrawerItem {
    private int id;

    private String title;

    private int iconRes;

    /**
     * Defaults to true; while it is false, setSelected does nothing.
     */
    private boolean enabled = true;

    private boolean selected;

    private MaterialRippleLayout rootLayout;

    private View contentView;

    private TextView titleView;

    private DBFragmentActivity activity;

    private View divider;

    private boolean showDivider;

    private ImageView optionsImage;

    private MaterialDesignIconView optionsIcon;

    private Drawable iconDrawable;

    public DrawerItem(DBFragmentActivity activity, int id, String title, int iconRes, int textIcon) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;

        this.activity = activity;
        rootLayout = (MaterialRippleLayout) LayoutInflater.from(activity).inflate(R.layout.item_drawer, null);
        contentView = rootLayout.findViewById(R.id.layout_root);

        rootLayout.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));

        optionsImage = (ImageView) rootLayout.findViewById(R.id.img_options);
        optionsIcon = (MaterialDesignIconView) rootLayout.findViewById(R.id.icon_options);

        titleView = (TextView) rootLayout.findViewById(R.id.tv_name_setting);
        divider = rootLayout.findViewById(R.id.divider);
        // showDivider is still false here, so the divider starts hidden until
        // setDividerVisible(true) is called.
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        divider.setBackgroundColor(activity.textHeadlineColor);
        divider.setAlpha(0.5f);
        titleView.setText(title);
        titleView.setTypeface(activity.regularTypeface);
        titleView.setTextColor(activity.textHeadlineColor);

        // A non-zero iconRes wins; otherwise textIcon must name a string resource whose HTML is
        // rendered as the glyph text.
        if(iconRes != 0) {
            optionsIcon.setVisibility(View.GONE);
            optionsImage.setVisibility(View.VISIBLE);

            iconDrawable = activity.getResources().getDrawable(iconRes);
            optionsImage.setImageDrawable(iconDrawable);
            // The tinted drawable is kept in iconDrawable so setSelected can recolor the same
            // drawable later.
            iconDrawable.setColorFilter(activity.textHeadlineColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            optionsIcon.setVisibility(View.VISIBLE);
            optionsImage.setVisibility(View.GONE);

            optionsIcon.setText(Html.fromHtml(activity.getString(textIcon)));
            optionsIcon.setTextColor(activity.textHeadlineColor);
        }
    }

    public void setDividerVisible(boolean visible) {
        showDivider = visible;
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener goes on the inner content view, not on the ripple root returned by getView.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        if(contentView != null) {
            contentView.setOnClickListener(onClickListener);
        }
    }

    public void setSelected(boolean selected) {
        // A disabled item keeps its current selection and colors.
        if(enabled) {
            this.selected = selected;
            // A selected row takes the accent color on both title and icon, and an unselected row
            // returns to the headline color.
            int color = selected ? activity.accentColor : activity.textHeadlineColor;
            titleView.setTextColor(color);
            if(iconDrawable != null) {
                iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else {
                optionsIcon.setTextColor(color);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public View getView() {
        return rootLayout;
    }

}
