// Stand-in for the Facebook SDK's com.facebook.share.widget.SendButton (the messaging service is not served
// here): a plain Button; see ShareButtonBase.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SendButton extends ShareButtonBase {

    public SendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
