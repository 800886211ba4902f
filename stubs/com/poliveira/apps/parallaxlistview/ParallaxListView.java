// Stand-in for com.poliveira.apps.parallaxlistview.ParallaxListView (not served here): a ListView whose header
// (the parallax view) scrolls at half the rate of the rows, which slide over it.
package com.poliveira.apps.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ParallaxListView extends ListView {

    private View parallaxView;
    private OnScrollListener scrollListener;

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While the header is on screen, it moves down by half of what it has scrolled up.
                if (parallaxView != null && parallaxView.getParent() == ParallaxListView.this) {
                    parallaxView.setTranslationY(-parallaxView.getTop() / 2f);
                }
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /** The caller's listener is told of every scroll after the header has been moved. */
    @Override public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    /** Makes the view the list's header, in place of an earlier one. */
    public void setParallaxView(View view) {
        if (parallaxView != null) {
            removeHeaderView(parallaxView);
        }
        parallaxView = view;
        addHeaderView(view);
    }
}
