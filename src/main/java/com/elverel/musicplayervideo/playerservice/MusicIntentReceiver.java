package com.elverel.musicplayervideo.playerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import unnamed.PlaybackManager;

/**
 * Passes the notification's buttons (package + ".action.TOGGLE_PLAYBACK", ".action.NEXT",
 * ".action.STOP") and the media keys (Intent.ACTION_MEDIA_BUTTON, with its key event) on to
 * MusicService as start intents of the same action. Unplugging the headset
 * (AudioManager.ACTION_AUDIO_BECOMING_NOISY) pauses playing music through package +
 * ".action.PAUSE".
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        Intent serviceIntent = new Intent(context, MusicService.class);
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Nothing to pause unless music is playing; this keeps an unplug from starting the service.
            if (!PlaybackManager.getInstance().isPlaying()) return;
            serviceIntent.setAction(context.getPackageName() + ".action.PAUSE");
        } else {
            serviceIntent.setAction(action);
            if (intent.getExtras() != null) {
                serviceIntent.putExtras(intent.getExtras());
            }
        }
        context.startService(serviceIntent);
    }
}
