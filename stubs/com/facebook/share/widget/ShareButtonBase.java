// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareButtonBase (the sharing service is not served
// here): a plain Button; pressing it shares nothing.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;

public abstract class ShareButtonBase extends Button {

    protected ShareButtonBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShareContent(ShareLinkContent shareContent) {
    }
}
