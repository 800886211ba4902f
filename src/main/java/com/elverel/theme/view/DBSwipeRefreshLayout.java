/*
 * SwipeRefreshLayout that lets a listener answer whether the content can still scroll up, so pages
 * with custom scrolling content decide when a pull starts a refresh.
 */
package com.elverel.theme.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class DBSwipeRefreshLayout extends SwipeRefreshLayout {
    public static final String TAG = DBSwipeRefreshLayout.class.getSimpleName();

    private ChildScrollUpListener childScrollUpListener;

    public DBSwipeRefreshLayout(Context context) {
        super(context);
    }

    public DBSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(ChildScrollUpListener childScrollUpListener) {
        this.childScrollUpListener = childScrollUpListener;
    }

    @Override
    public boolean canChildScrollUp() {
        // A listener fully replaces the default check, and setting it to null restores the
        // default. When this returns true, the pull scrolls the content instead of refreshing.
        if (childScrollUpListener != null) {
            return childScrollUpListener.canScrollUp();
        } else {
            return super.canChildScrollUp();
        }
    }

    public interface ChildScrollUpListener {
        boolean canScrollUp();
    }

}
