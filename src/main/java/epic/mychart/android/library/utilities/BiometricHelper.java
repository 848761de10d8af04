/*
 * Turns biometric and passcode login on, off or forgotten per organization, with everything stored
 * through DeviceSettingsStore. It decides which secondary login methods may be offered from the
 * branding resource, the device's own switch, the current server and the Android version.
 * syncSecondaryLogin brings what is stored for an organization in line with what is allowed now.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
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
        // This stores false, whereas clearForOrg removes the key. isBiometricLoginEnabled reads
        // both as off.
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
            // Only the current organization's switch goes off. The device secret is cleared for
            // every organization, since only one is stored.
            disableForOrg(context, WebServer.current.getOrgId());
        }
        DeviceSettingsStore.clearDeviceSecret(context);
    }

    /** Forgets the organization's biometric choice and its passcode login. */
    public static void clearSecondaryLogin(Context context, String orgId) {
        clearForOrg(context, orgId);
        // The passcode is removed only when the device's passcode login belongs to this
        // organization.
        DeviceSettingsStore.disablePasscodeLogin(orgId);
    }

    /** Forgets every organization's biometric choice, the passcode login and the device secret. */
    public static void clearAllSecondaryLogin(Context context) {
        // Removes every organization's biometric switch first, then the passcode, device token and
        // device secret, whichever organization they belong to.
        DeviceSettingsStore.clearAllBiometricLogin(context);
        DeviceSettingsStore.clearLoginTokens();
    }

    /** Whether this build offers secondary login at all (branding can turn it off). */
    public static boolean isSecondaryLoginAvailable() {
        Context context = MyChartManager.applicationContext;
        // Gives false before the application context is set.
        return context != null && !context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login);
    }

    /** Whether biometric login can be offered: secondary login is, and biometrics were not turned off on this device. */
    public static boolean isBiometricLoginAvailable() {
        return isSecondaryLoginAvailable() && !DeviceSettingsStore.areBiometricsDisabled();
    }

    public static boolean isPasscodeLoginAvailable() {
        return isSecondaryLoginAvailable();
    }

    /** Passkeys need Android 9 and an organization and user that allow them. */
    public static boolean isPasskeyLoginAvailable() {
        // The version check comes first, so PasskeyUtilities is consulted only on Android 9 and
        // later.
        return isSecondaryLoginAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && PasskeyUtilities.isPasskeyLoginAvailable();
    }

    /**
     * Brings the organization's stored secondary login in line with what is allowed now: all of it
     * goes when secondary login is off, biometric login when the device can no longer use it.
     */
    public static void syncSecondaryLogin(Context context, String orgId) {
        // When branding or the device's own switch turns secondary login off, both the biometric
        // choice and the passcode for this organization are forgotten.
        if (!isSecondaryLoginAvailable() || DeviceSettingsStore.isSecondaryLoginTurnedOff()) {
            clearSecondaryLogin(context, orgId);
            return;
        }
        // Only a stored on-switch is changed. It is turned off when the device switch forbids
        // biometrics or the hardware can no longer use them.
        if (DeviceSettingsStore.isBiometricLoginEnabled(orgId) && (!isBiometricLoginAvailable() || !BiometricUtils.isBiometricAvailable(context))) {
            disableForOrg(context, orgId);
        }
    }
}
