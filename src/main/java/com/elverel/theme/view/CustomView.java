/*
 * RelativeLayout that paints its background with enabledColor or a fixed grey depending on its
 * enabled state, and keeps redrawing itself while a view animation runs.
 */
package com.elverel.theme.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomView extends RelativeLayout {
    /**
     * Package-private and 0 until set; 0 is Color.TRANSPARENT, so enabling the view before it is
     * set clears the background.
     */
    int enabledColor;
    final int disabledColor = Color.parseColor("#E2E2E2");
    public boolean highlighted = false;
    boolean animating = false;

    public CustomView(Context context) {
        super(context);
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setBackgroundColor(enabledColor);
        } else {
            setBackgroundColor(disabledColor);
        }
        invalidate();
    }

    @Override
    protected void onAnimationStart ()
    {
        super.onAnimationStart();
        animating = true;
    }

    @Override
    protected void onAnimationEnd ()
    {
        super.onAnimationEnd();
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Invalidating from onDraw schedules another frame, so the view repaints every frame until
        // onAnimationEnd clears animating.
        if(animating) invalidate();
    }
}
