package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartManager;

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
}
