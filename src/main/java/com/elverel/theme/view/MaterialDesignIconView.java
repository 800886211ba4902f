package com.elverel.theme.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that shows icon glyphs from the icon font; its text is set from the R.string.icon_* values.
 */
public class MaterialDesignIconView extends TextView {

    /**
     * Shared by every instance, so the font asset is read from assets at most once per process.
     */
    private static Typeface iconTypeface;

    public MaterialDesignIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialDesignIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The icon font is not applied in the layout editor preview.
        if (!isInEditMode()) {
            if (iconTypeface == null) {
                iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf");
            }
            setTypeface(iconTypeface);
        }
    }
}
