package com.elverel.musicplayervideo.playerservice;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes a receiver the target of the hardware media keys on devices older than Lollipop. The
 * remote control's media-button PendingIntent needs its receiver registered this way.
 */
@SuppressWarnings("deprecation")
public class MediaButtonHelper {

    public static void register(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
