// Stand-in for ExoMedia 3.x's com.devbrackets.android.exomedia.listener.OnErrorListener (ExoMedia is not served
// here): told when the video view's media cannot be played.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError();
}
