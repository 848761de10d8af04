/*
 * Callback contract LocationHelper drives: position fixes, a settings resolution when location is
 * off, and allow or deny signals for sharing the position.
 */
package epic.mychart.android.library.location.interfaces;

import android.location.Location;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Hears location updates for a screen that asked for the device's position.
 */
public interface LocationListener {

    /**
     * Called for a cached fix and then for each live fix; allowGeolocation follows each call.
     */
    void onLocationChanged(Location location);

    /** Location is turned off on the device; the exception's resolution asks the user to turn it on. */
    void onLocationResolutionRequired(ResolvableApiException resolution);

    /** The position can be given out: a fix arrived. */
    void allowGeolocation();

    /** The position cannot be given out. */
    void denyGeolocation();
}
