/*
 * Answers two separate questions for location features: whether a location permission is granted,
 * and whether the device's location setting is on. A feature needs both to be true. Neither method
 * asks the user anything or changes any setting.
 */
package epic.mychart.android.library.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * The device's location permission and location setting.
 */
public final class LocationUtil {

    private LocationUtil() {
    }

    /** Whether the app may read the location, coarse or fine. */
    public static boolean hasLocationPermission(Context context) {
        // Either permission counts, so an app granted only approximate location passes.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether location is switched on in the device settings. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service is reported as disabled.
        return manager != null && manager.isLocationEnabled();
    }
}
