package com.elverel.theme.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Draws the given divider drawable between the rows of a RecyclerView.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        super(context, orientation);
        setDrawable(divider);
    }
}
