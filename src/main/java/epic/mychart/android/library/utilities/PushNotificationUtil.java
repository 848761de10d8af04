/*
 * Decides, from a Device's fields alone, whether push notifications can reach it; nothing is
 * fetched or stored.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.accountsettings.Device;

/**
 * Push notification state of this device.
 */
public final class PushNotificationUtil {

    private PushNotificationUtil() {
    }

    /**
     * True when the device has a push token, the server registered it, and push is on for it.
     */
    public static boolean isDeviceRegistered(Device device) {
        // All three conditions must hold. An empty token or id counts as missing, and a null
        // device throws.
        return !StringUtils.isNullOrEmpty(device.getPushToken())
                && !StringUtils.isNullOrEmpty(device.getRegistrationId())
                && device.getPnStatus() == Device.PnStatus.ON;
    }
}
