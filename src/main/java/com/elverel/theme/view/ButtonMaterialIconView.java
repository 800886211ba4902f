/*
 * Button that draws its text in an icon font loaded from the app assets, on a transparent
 * background, so the label characters render as icons.
 */
package com.elverel.theme.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonMaterialIconView extends Button {

    /**
     * Static and loaded on first use, so all buttons share one Typeface and the font file is read
     * once, not per button.
     */
    private static Typeface iconTypeface;

    public ButtonMaterialIconView(Context context) {
        this(context, null);
    }

    public ButtonMaterialIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonMaterialIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            applyIconFont();
        }
    }

    private void applyIconFont() {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/MaterialDesignIcons.ttf");
        }

        setTypeface(iconTypeface);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
