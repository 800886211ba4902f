package com.elverel.musicplayervideo.playerservice;

import android.media.AudioManager;

/**
 * Hands the pre-Lollipop remote control to the AudioManager, and takes it back.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    public static void register(AudioManager audioManager, RemoteControl remoteControl) {
        audioManager.registerRemoteControlClient(remoteControl);
    }

    public static void unregister(AudioManager audioManager, RemoteControl remoteControl) {
        audioManager.unregisterRemoteControlClient(remoteControl);
    }
}
