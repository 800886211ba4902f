package com.elverel.theme.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Line page indicator of the theme package: it registers itself on the ViewPager and passes the page
 * events on to the listener set with setOnPageChangeListener (behaviour of the ViewPagerIndicator library).
 */
public class LinePageIndicator extends com.viewpagerindicator.LinePageIndicator {

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
