/*
 * Drops the passcode login for an organization once that organization is no longer saved, so
 * DeviceSettingsStore never keeps a passcode for a removed organization.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

/**
 * Login state that follows the organizations saved on the device.
 */
public final class LoginStateManager {

    private LoginStateManager() {
    }

    /** Removes the passcode login when its organization is no longer saved on the device. */
    public static void resetPasscode(Context context) {
        String orgId = DeviceSettingsStore.getPasscodeOrgId();
        // getSavedOrgOrder returns -1 when the organization is not saved. With no passcode
        // organization there is nothing to do.
        if (orgId != null && DeviceSettingsStore.getSavedOrgOrder(context, orgId) == -1) {
            DeviceSettingsStore.disablePasscodeLogin(orgId);
        }
    }
}
