// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareButton (the sharing service is not served
// here): a plain Button; see ShareButtonBase.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ShareButton extends ShareButtonBase {

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
