package com.elverel.musicplayervideo;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Shadow: a device that has Play services (Robolectric's JVM has none). It stands for the device, not the app. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesDevice {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
