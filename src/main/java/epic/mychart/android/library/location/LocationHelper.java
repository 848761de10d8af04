/*
 * Process-wide singleton around the platform LocationManager. startUpdates registers one platform
 * listener per caller listener and records the pair in a map. stopUpdates removes that pair and
 * unregisters the platform listener. Every fix, cached or live, goes through deliver. Callers
 * should call stopUpdates when done, since the map holds each listener until then.
 */
package epic.mychart.android.library.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

import epic.mychart.android.library.location.interfaces.LocationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivers the device's position from the platform location service to listeners.
 */
public final class LocationHelper {

    /**
     * Minimum interval between fixes, 5000 ms. With a minimum distance of 0, any movement
     * qualifies once the interval has passed.
     */
    private static final long MIN_TIME_MS = 5000;
    private static LocationHelper instance;

    private final Context context;
    /**
     * Maps each caller listener to the platform listener registered for it, so stopUpdates can
     * unregister the right object.
     */
    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();

    private LocationHelper(Context context) {
        // The application context is kept rather than the given one, so the singleton holds no
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized, so two first calls cannot create two instances. Later calls ignore their
     * context argument.
     */
    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }
        return instance;
    }

    /**
     * Starts updates for the listener. With location turned off, the listener gets a resolution
     * that opens the location settings instead. Each fix goes to onLocationChanged, followed by
     * allowGeolocation; without the location permission the listener is denied.
     */
    public void startUpdates(Activity activity, LocationListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service is reported as denied.
        if (manager == null) {
            listener.denyGeolocation();
            return;
        }
        if (!manager.isLocationEnabled()) {
            // The settings intent is wrapped in a ResolvableApiException with RESOLUTION_REQUIRED,
            // so the listener receives it the same way as a Play services resolution.
            PendingIntent settings = PendingIntent.getActivity(activity, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            listener.onLocationResolutionRequired(new ResolvableApiException(
                    new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is turned off", settings)));
            return;
        }
        // Any earlier registration for this listener is dropped first, so calling startUpdates
        // twice never leaves two platform listeners.
        stopUpdates(listener);
        android.location.LocationListener platformListener = location -> deliver(listener, location);
        try {
            // GPS is used when enabled, otherwise network. The same provider supplies the last
            // known fix below.
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Recorded before the request, so the catch below can undo it in one place.
            updates.put(listener, platformListener);
            // Callbacks run on the main looper, whatever thread calls this.
            manager.requestLocationUpdates(provider, MIN_TIME_MS, 0f, platformListener, Looper.getMainLooper());
            // A cached fix, if any, is delivered at once, so the listener need not wait for the
            // first live update.
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                deliver(listener, last);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            updates.remove(listener);
            listener.denyGeolocation();
        }
    }

    public void stopUpdates(LocationListener listener) {
        // remove returns null for a listener never started or already stopped, which makes this a
        // no-op.
        android.location.LocationListener platformListener = updates.remove(listener);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (platformListener != null && manager != null) {
            manager.removeUpdates(platformListener);
        }
    }

    /**
     * allowGeolocation follows every fix, so a listener receives it once per update, not just
     * once.
     */
    private void deliver(LocationListener listener, Location location) {
        listener.onLocationChanged(location);
        listener.allowGeolocation();
    }
}
