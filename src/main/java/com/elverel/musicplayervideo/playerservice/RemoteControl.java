package com.elverel.musicplayervideo.playerservice;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Lock-screen remote control for devices older than Lollipop. Its media-button PendingIntent
 * reaches MusicIntentReceiver. State codes, transport flags and the metadata editor
 * (RemoteControl.MetadataEditor) are those of RemoteControlClient.
 */
@SuppressWarnings("deprecation")
public class RemoteControl extends RemoteControlClient {

    public RemoteControl(PendingIntent mediaButtonIntent) {
        super(mediaButtonIntent);
    }
}
