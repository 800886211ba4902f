// Stand-in for ExoMedia 3.x's com.devbrackets.android.exomedia.listener.OnPreparedListener (ExoMedia is not
// served here): told when the video view's media is ready to play.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
