package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Device settings that the account's features depend on.
 */
public final class AccountSettingsHelper {

    private AccountSettingsHelper() {
    }

    /**
     * Whether location is turned on for the device. When it is off and prompt is set, the
     * device's location settings are opened so the user can turn it on.
     */
    public static boolean checkLocationServicesEnabled(Activity activity, boolean prompt) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager != null && manager.isLocationEnabled();
        if (!enabled && prompt) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (ActivityNotFoundException e) {
                // No settings screen on this device: location stays off.
            }
        }
        return enabled;
    }
}
