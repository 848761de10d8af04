package com.brivitra.patientengagement.core.pushnotifications;

import android.content.Context;

/**
 * The push service on this device, which gives the app the token that the server sends its
 * notifications to.
 */
public interface IPushTokenProvider {

    /** The app's push token on this device, or null when the push service gives none. Called off the main thread. */
    String getPushToken(Context context);
}
