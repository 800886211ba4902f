package com.elverel.theme.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ripple layout of the theme package; the ripple drawing and the hand-over of a click to its single
 * child come from the balysv material-ripple library.
 */
public class MaterialRippleLayout extends com.balysv.materialripple.MaterialRippleLayout {

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
