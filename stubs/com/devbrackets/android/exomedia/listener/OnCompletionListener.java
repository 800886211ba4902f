// Stand-in for ExoMedia 3.x's com.devbrackets.android.exomedia.listener.OnCompletionListener (ExoMedia is not
// served here): told when the video view's media has played to its end.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
