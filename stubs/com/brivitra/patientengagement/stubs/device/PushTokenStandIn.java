// Stand-in for the device's push service (which gives the app its push token): for tests, not part of the app.
package com.brivitra.patientengagement.stubs.device;

import android.content.Context;

import com.brivitra.patientengagement.core.pushnotifications.IPushTokenProvider;

import java.util.UUID;

/** Gives each app (package) one token for as long as this stand-in lives, as a push service does. */
public final class PushTokenStandIn implements IPushTokenProvider {

    private final String token = "push-" + UUID.randomUUID();

    @Override
    public String getPushToken(Context context) {
        return token + "-" + context.getPackageName();
    }
}
