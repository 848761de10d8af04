package epic.mychart.android.library.utilities;

import android.content.Context;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Per-organization biometric login switches. Whether the device can use biometrics at all is
 * BiometricUtils.isBiometricAvailable.
 */
public final class BiometricHelper {

    private BiometricHelper() {
    }

    /**
     * Turns biometric login on for the organization.
     */
    public static void enableForOrg(Context context, String orgId) {
        DeviceSettingsStore.setBiometricLoginEnabled(context, orgId, true);
    }

    /**
     * Turns biometric login off for the organization; the choice is remembered.
     */
    public static void disableForOrg(Context context, String orgId) {
        DeviceSettingsStore.setBiometricLoginEnabled(context, orgId, false);
    }

    /**
     * Forgets the organization's biometric login choice, so it reads as never set up.
     */
    public static void clearForOrg(Context context, String orgId) {
        DeviceSettingsStore.clearBiometricLogin(context, orgId);
    }

    /**
     * Whether the current organization lets its users sign in with biometrics (it has not turned
     * secondary login off).
     */
    public static boolean isBiometricAllowed() {
        return WebServer.current != null && WebServer.current.isSecondaryLoginEnabled();
    }

    /**
     * Turns biometric login off for the current organization and forgets the device secret it
     * unlocked.
     */
    public static void disableBiometric(Context context) {
        if (WebServer.current != null) {
            disableForOrg(context, WebServer.current.getOrgId());
        }
        DeviceSettingsStore.clearDeviceSecret(context);
    }
}
