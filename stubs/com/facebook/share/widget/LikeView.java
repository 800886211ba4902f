// Stand-in for the Facebook SDK's com.facebook.share.widget.LikeView (the sharing service is not served here):
// a plain Button; pressing it likes nothing.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LikeView extends Button {

    public enum Style {
        BUTTON
    }

    public enum ObjectType {
        PAGE
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLikeViewStyle(Style likeViewStyle) {
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
    }
}
