package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Login state kept for this device, in the "_sys" SharedPreferences file: the organizations saved
 * on the device and the per-organization biometric login switch. Calls without a Context use
 * MyChartManager.applicationContext and throw IllegalStateException before it is set.
 */
public final class DeviceSettingsStore {

    static final String PREFERENCES_NAME = "_sys";
    /** Org IDs saved on the device, each followed by a caret: "A^B^". */
    private static final String KEY_SAVED_ORGS = "Preference_Webservers";
    private static final String KEY_BIOMETRIC_LOGIN_PREFIX = "Preference_BiometricLogin";
    /** The organization the device's passcode signs in to, and the device token it unlocks. */
    private static final String KEY_PASSCODE_ORG_ID = "Preference_PasscodeOrgId";
    private static final String KEY_PASSCODE_TOKEN = "Preference_PasscodeToken";
    /** The biometric login's device secret, encrypted with the keystore's biometric key, its IV, and its user. */
    private static final String KEY_BIOMETRIC_SECRET = "Preference_BiometricSecret";
    private static final String KEY_BIOMETRIC_SECRET_IV = "Preference_BiometricSecretIv";
    private static final String KEY_BIOMETRIC_USERNAME = "Preference_BiometricUsername";
    /** This device's push registration: the push service's token, the server's id for it, on or off. */
    private static final String KEY_PUSH_TOKEN = "Preference_PushToken";
    private static final String KEY_PUSH_REGISTRATION_ID = "Preference_PushRegistrationId";
    private static final String KEY_PUSH_STATUS = "Preference_PushStatus";

    private static Device device;

    private DeviceSettingsStore() {
    }

    private static SharedPreferences preferences(Context context) {
        if (context == null) {
            throw new IllegalStateException("DeviceSettingsStore used before MyChartManager.applicationContext was set");
        }
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return True if the org ID is in the device's saved organization list (exact match).
     */
    public static boolean isOrgSavedOnDevice(String orgId) {
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return false;
        }
        String savedOrgs = preferences(MyChartManager.applicationContext).getString(KEY_SAVED_ORGS, "");
        for (String savedOrgId : savedOrgs.split("\\^")) {
            if (savedOrgId.equals(orgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The org ID's place in the device's saved organization list (0 first), or -1 when it
     * is not saved there.
     */
    public static int getSavedOrgOrder(Context context, String orgId) {
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return -1;
        }
        String[] savedOrgIds = preferences(context).getString(KEY_SAVED_ORGS, "").split("\\^");
        for (int i = 0; i < savedOrgIds.length; i++) {
            if (savedOrgIds[i].equals(orgId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the org ID at the end of the device's saved organization list unless it is there.
     */
    public static void addSavedOrg(Context context, String orgId) {
        if (StringUtils.isNullOrWhiteSpace(orgId) || getSavedOrgOrder(context, orgId) != -1) {
            return;
        }
        SharedPreferences preferences = preferences(context);
        preferences.edit().putString(KEY_SAVED_ORGS, preferences.getString(KEY_SAVED_ORGS, "") + orgId + "^").apply();
    }

    /**
     * @return True if biometric login was turned on for the organization and not turned off or
     * cleared since.
     */
    public static boolean isBiometricLoginEnabled(String orgId) {
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return false;
        }
        return preferences(MyChartManager.applicationContext).getBoolean(KEY_BIOMETRIC_LOGIN_PREFIX + orgId, false);
    }

    /**
     * Records the user's biometric login choice for the organization.
     */
    static void setBiometricLoginEnabled(Context context, String orgId, boolean enabled) {
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return;
        }
        preferences(context).edit().putBoolean(KEY_BIOMETRIC_LOGIN_PREFIX + orgId, enabled).apply();
    }

    /**
     * Forgets the biometric login choice for the organization, as if it was never made.
     */
    static void clearBiometricLogin(Context context, String orgId) {
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return;
        }
        preferences(context).edit().remove(KEY_BIOMETRIC_LOGIN_PREFIX + orgId).apply();
    }

    /**
     * @return True if the device's passcode signs in to the organization.
     */
    public static boolean isPasscodeLoginEnabled(String orgId) {
        SharedPreferences preferences = preferences(MyChartManager.applicationContext);
        return !StringUtils.isNullOrWhiteSpace(orgId) && orgId.equals(preferences.getString(KEY_PASSCODE_ORG_ID, null))
                && preferences.getString(KEY_PASSCODE_TOKEN, null) != null;
    }

    /**
     * Forgets the passcode login when it belongs to the organization; another organization's
     * passcode stays.
     */
    public static void disablePasscodeLogin(String orgId) {
        SharedPreferences preferences = preferences(MyChartManager.applicationContext);
        if (!StringUtils.isNullOrWhiteSpace(orgId) && orgId.equals(preferences.getString(KEY_PASSCODE_ORG_ID, null))) {
            preferences.edit().remove(KEY_PASSCODE_ORG_ID).remove(KEY_PASSCODE_TOKEN).apply();
        }
    }

    public static void remove(String key) {
        preferences(MyChartManager.applicationContext).edit().remove(key).apply();
    }

    /** The user whose biometric device secret is stored, or null. */
    public static String getSavedUsername() {
        return preferences(MyChartManager.applicationContext).getString(KEY_BIOMETRIC_USERNAME, null);
    }

    /** Whether biometric login is on for the current organization. */
    public static boolean isBiometricEnabled() {
        return WebServer.current != null && isBiometricLoginEnabled(WebServer.current.getOrgId());
    }

    /** Whether an encrypted biometric device secret is stored. */
    public static boolean hasDeviceSecret() {
        return preferences(MyChartManager.applicationContext).contains(KEY_BIOMETRIC_SECRET);
    }

    /** Stores the biometric device secret of the user, encrypted, with the IV that decrypts it. */
    public static void setDeviceSecret(String username, byte[] encryptedSecret, byte[] iv) {
        preferences(MyChartManager.applicationContext).edit()
                .putString(KEY_BIOMETRIC_USERNAME, username)
                .putString(KEY_BIOMETRIC_SECRET, Base64.encodeToString(encryptedSecret, Base64.NO_WRAP))
                .putString(KEY_BIOMETRIC_SECRET_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                .apply();
    }

    /** Forgets the biometric device secret and its user. */
    public static void clearDeviceSecret(Context context) {
        preferences(context).edit().remove(KEY_BIOMETRIC_USERNAME).remove(KEY_BIOMETRIC_SECRET)
                .remove(KEY_BIOMETRIC_SECRET_IV).apply();
    }

    /** This device's push registration, as last stored. */
    public static Device getDevice() {
        if (device == null) {
            refreshDevice();
        }
        return device;
    }

    /** Reads this device's push registration again from the stored settings. */
    public static void refreshDevice() {
        SharedPreferences preferences = preferences(MyChartManager.applicationContext);
        device = new Device(preferences.getString(KEY_PUSH_TOKEN, ""), preferences.getString(KEY_PUSH_REGISTRATION_ID, ""),
                Device.PnStatus.valueOf(preferences.getString(KEY_PUSH_STATUS, Device.PnStatus.OFF.name())));
    }

    /** Stores whether push is wanted, also on the device object handed out before. */
    public static void setPushStatus(Device.PnStatus status) {
        preferences(MyChartManager.applicationContext).edit().putString(KEY_PUSH_STATUS, status.name()).apply();
        getDevice().setPnStatus(status);
    }

    /** Stores the push token and the server's id for this device after the server registered it. */
    public static void setPushRegistration(String pushToken, String registrationId) {
        preferences(MyChartManager.applicationContext).edit().putString(KEY_PUSH_TOKEN, pushToken)
                .putString(KEY_PUSH_REGISTRATION_ID, registrationId).apply();
        refreshDevice();
    }
}
