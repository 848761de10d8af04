/*
 * Keeps this device's login and settings state in one private SharedPreferences file. The state
 * covers saved organizations, per-organization biometric switches, and the single device login
 * with its org, user, device token, salted passcode hash and failure count. It also covers the
 * biometric device secret, push registration and assorted preferences. Most methods reach the file
 * through MyChartManager.applicationContext and so throw IllegalStateException before it is set.
 * BiometricHelper turns the package-private biometric switches. A Device object for push is cached
 * in a static field and rebuilt from the file by refreshDevice.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.UUID;

import javax.crypto.Cipher;

import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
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
    /**
     * Each organization gets its own key: this prefix followed directly by the org ID.
     * clearAllBiometricLogin finds these keys by the prefix, which no other key here starts with.
     */
    private static final String KEY_BIOMETRIC_LOGIN_PREFIX = "Preference_BiometricLogin";
    /** The organization the device's passcode signs in to, and the device token it unlocks. */
    private static final String KEY_PASSCODE_ORG_ID = "Preference_PasscodeOrgId";
    private static final String KEY_PASSCODE_TOKEN = "Preference_PasscodeToken";
    /** The user of that device token, and the salted SHA-256 of the passcode with its salt and failed tries. */
    private static final String KEY_PASSCODE_USERNAME = "Preference_PasscodeUsername";
    private static final String KEY_PASSCODE_HASH = "Preference_PasscodeHash";
    private static final String KEY_PASSCODE_SALT = "Preference_PasscodeSalt";
    private static final String KEY_PASSCODE_FAILURES = "Preference_PasscodeFailures";
    /**
     * The fifth wrong try in a row removes the passcode login.
     */
    private static final int MAX_PASSCODE_FAILURES = 5;
    /** tryPasscodeLogin results. */
    public static final int PASSCODE_LOGIN_SUCCESS = 0;
    public static final int PASSCODE_LOGIN_INCORRECT = 1;
    public static final int PASSCODE_LOGIN_LOCKED_OUT = 2;
    public static final int PASSCODE_LOGIN_NOT_SET_UP = 3;
    /** Org preference (saveOrgPreference) holding the account id saved for an organization. */
    public static final String KEY_ACCOUNT_ID = "Preference_AccountId";
    private static final String KEY_BIOMETRICS_DISABLED = "Preference_BiometricsDisabled";
    private static final String KEY_LOCATION_TRACKING = "Preference_LocationTracking";
    private static final String KEY_SECURITY_PROMPT_SHOWN = "Preference_Show_Security_Prompt";
    private static final String KEY_PREFERRED_ORG_ID = "Preference_PreferredOrgId";
    private static final String KEY_SESSION_KEY = "Preference_SecureSessionKey";
    private static final String KEY_DEVICE_ID = "Preference_DeviceId";
    /** The biometric login's device secret, encrypted with the keystore's biometric key, its IV, and its user. */
    private static final String KEY_BIOMETRIC_SECRET = "Preference_BiometricSecret";
    private static final String KEY_BIOMETRIC_SECRET_IV = "Preference_BiometricSecretIv";
    private static final String KEY_BIOMETRIC_USERNAME = "Preference_BiometricUsername";
    /** This device's push registration: the push service's token, the server's id for it, on or off. */
    private static final String KEY_PUSH_TOKEN = "Preference_PushToken";
    private static final String KEY_PUSH_REGISTRATION_ID = "Preference_PushRegistrationId";
    private static final String KEY_PUSH_STATUS = "Preference_PushStatus";

    /**
     * Holds the cached push registration, built on first use by getDevice and replaced by
     * refreshDevice.
     */
    private static Device device;

    private DeviceSettingsStore() {
    }

    private static SharedPreferences preferences(Context context) {
        // A null context becomes an IllegalStateException with a clear message rather than a
        // NullPointerException further down.
        if (context == null) {
            throw new IllegalStateException("DeviceSettingsStore used before MyChartManager.applicationContext was set");
        }
        // getApplicationContext lets callers pass any Context, such as an Activity, without the
        // file being tied to it.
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
        // The caret is escaped because split takes a regex. "A^B^" splits into A and B, and the
        // trailing empty piece is dropped. An unset list gives one empty piece, which never equals
        // a non-blank org ID.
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
        // With "A^B^" saved, B gives 1 and C gives -1.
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
        // The duplicate check keeps each org ID in the list once, and blank IDs are never stored.
        if (StringUtils.isNullOrWhiteSpace(orgId) || getSavedOrgOrder(context, orgId) != -1) {
            return;
        }
        SharedPreferences preferences = preferences(context);
        // The ID and its caret are appended, so "A^" plus B becomes "A^B^".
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
        // A missing key reads as false, so a cleared choice and one turned off look the same here.
        return preferences(MyChartManager.applicationContext).getBoolean(KEY_BIOMETRIC_LOGIN_PREFIX + orgId, false);
    }

    /**
     * Records the user's biometric login choice for the organization.
     */
    static void setBiometricLoginEnabled(Context context, String orgId, boolean enabled) {
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return;
        }
        // This stores an explicit value, unlike clearBiometricLogin, which removes the key.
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
     * @return True if the device's passcode signs in to the organization: a passcode was saved for its device token.
     */
    public static boolean isPasscodeLoginEnabled(String orgId) {
        SharedPreferences preferences = preferences(MyChartManager.applicationContext);
        // All three must hold: the org ID matches the stored one exactly, case included, a device
        // token is stored, and a passcode hash exists.
        return !StringUtils.isNullOrWhiteSpace(orgId) && orgId.equals(preferences.getString(KEY_PASSCODE_ORG_ID, null))
                && preferences.getString(KEY_PASSCODE_TOKEN, null) != null && preferences.contains(KEY_PASSCODE_HASH);
    }

    /**
     * Forgets the passcode login when it belongs to the organization; another organization's
     * passcode stays.
     */
    public static void disablePasscodeLogin(String orgId) {
        SharedPreferences preferences = preferences(MyChartManager.applicationContext);
        // Another organization's passcode login is left in place.
        if (!StringUtils.isNullOrWhiteSpace(orgId) && orgId.equals(preferences.getString(KEY_PASSCODE_ORG_ID, null))) {
            clearDeviceLogin(preferences);
        }
    }

    private static void clearDeviceLogin(SharedPreferences preferences) {
        // All six passcode and token keys are removed in one edit, so no half-removed login is
        // left.
        preferences.edit().remove(KEY_PASSCODE_ORG_ID).remove(KEY_PASSCODE_TOKEN).remove(KEY_PASSCODE_USERNAME)
                .remove(KEY_PASSCODE_HASH).remove(KEY_PASSCODE_SALT).remove(KEY_PASSCODE_FAILURES).apply();
    }

    /** The organization the device's passcode and device token sign in to, or null. */
    public static String getPasscodeOrgId() {
        return preferences(MyChartManager.applicationContext).getString(KEY_PASSCODE_ORG_ID, null);
    }

    private static boolean isDeviceLoginOrg(String orgId) {
        // This compares ignoring case, unlike isPasscodeLoginEnabled and disablePasscodeLogin.
        return !StringUtils.isNullOrWhiteSpace(orgId) && orgId.equalsIgnoreCase(getPasscodeOrgId());
    }

    /** The device token that signs in to the organization without a password, or null. */
    public static String getDeviceLoginToken(String orgId) {
        return isDeviceLoginOrg(orgId) ? preferences(MyChartManager.applicationContext).getString(KEY_PASSCODE_TOKEN, null) : null;
    }

    /** Stores the device token the organization's server issued to its user: this device's one device login. */
    public static void setDeviceLoginToken(String orgId, String username, String token) {
        // Only the org, user and token are overwritten. The passcode hash, salt and failure count
        // stay until updateBiometricToken or clearDeviceLogin changes them.
        preferences(MyChartManager.applicationContext).edit().putString(KEY_PASSCODE_ORG_ID, orgId)
                .putString(KEY_PASSCODE_USERNAME, username).putString(KEY_PASSCODE_TOKEN, token).apply();
    }

    /** The user that the organization's device token or biometric login signs in, or null. */
    public static String getDeviceTokenLoginUsername(String orgId) {
        // The device login's own user wins. Otherwise an on biometric switch gives the user stored
        // with the biometric device secret.
        if (isDeviceLoginOrg(orgId)) {
            return preferences(MyChartManager.applicationContext).getString(KEY_PASSCODE_USERNAME, null);
        }
        return isBiometricLoginEnabled(orgId) ? getSavedUsername() : null;
    }

    /**
     * The device token, handed out only through a cipher that the biometric prompt unlocked: a key
     * that needs the user's biometric refuses doFinal otherwise. Null when it refuses.
     */
    public static String getDeviceBiometricLoginToken(String deviceLoginToken, Cipher cipher) {
        if (deviceLoginToken == null || cipher == null) {
            return null;
        }
        try {
            // The output is discarded; only whether doFinal succeeds matters.
            cipher.doFinal(deviceLoginToken.getBytes(StandardCharsets.UTF_8));
            return deviceLoginToken;
        } catch (GeneralSecurityException | IllegalStateException e) {
            return null;
        }
    }

    /** Whether biometric login for the organization has all it needs: the switch, the device secret and a device token. */
    public static boolean biometricTokenExists(String orgId) {
        return isBiometricLoginEnabled(orgId) && hasDeviceSecret() && getDeviceLoginToken(orgId) != null;
    }

    /** Whether a passcode is set on this device. */
    public static boolean isPasscodeSet() {
        return preferences(MyChartManager.applicationContext).contains(KEY_PASSCODE_HASH);
    }

    /** Sets the passcode that unlocks the device-login organization's token; failed tries start again. */
    public static void updateBiometricToken(String passcode) {
        // Null or empty passcodes are ignored and leave any existing passcode in place.
        if (StringUtils.isNullOrEmpty(passcode)) {
            return;
        }
        // Every new passcode gets a fresh random 16-byte salt, so equal passcodes hash
        // differently.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String encodedSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
        // Salt, hash and the failure reset go in one edit. NO_WRAP keeps the Base64 text free of
        // line breaks.
        preferences(MyChartManager.applicationContext).edit().putString(KEY_PASSCODE_SALT, encodedSalt)
                .putString(KEY_PASSCODE_HASH, hashPasscode(passcode, encodedSalt)).remove(KEY_PASSCODE_FAILURES).apply();
    }

    private static String hashPasscode(String passcode, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The decoded salt bytes are hashed first, then the passcode's UTF-8 bytes, and the
            // digest is stored as Base64.
            digest.update(Base64.decode(salt, Base64.NO_WRAP));
            return Base64.encodeToString(digest.digest(passcode.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * Checks the passcode for the organization. After MAX_PASSCODE_FAILURES wrong tries in a row the
     * passcode login is removed.
     *
     * @return one of the PASSCODE_LOGIN_* results
     */
    public static int tryPasscodeLogin(Context context, String orgId, String passcode) {
        SharedPreferences preferences = preferences(context);
        String hash = preferences.getString(KEY_PASSCODE_HASH, null);
        String salt = preferences.getString(KEY_PASSCODE_SALT, null);
        // NOT_SET_UP covers a different or missing device-login organization, a missing hash or
        // salt, and a missing device token. It is also the answer after a lock-out, since the
        // lock-out removes these keys.
        if (!isDeviceLoginOrg(orgId) || hash == null || salt == null || preferences.getString(KEY_PASSCODE_TOKEN, null) == null) {
            return PASSCODE_LOGIN_NOT_SET_UP;
        }
        // A null passcode counts as a wrong try. MessageDigest.isEqual compares the two Base64
        // hashes without stopping at the first difference.
        if (passcode != null && MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                hashPasscode(passcode, salt).getBytes(StandardCharsets.UTF_8))) {
            // A correct passcode resets the count of wrong tries.
            preferences.edit().remove(KEY_PASSCODE_FAILURES).apply();
            return PASSCODE_LOGIN_SUCCESS;
        }
        // This counts the current wrong try. With 4 stored it becomes 5, reaches
        // MAX_PASSCODE_FAILURES, and the whole device login is cleared. With 1 stored it becomes 2
        // and is saved.
        int failures = preferences.getInt(KEY_PASSCODE_FAILURES, 0) + 1;
        if (failures >= MAX_PASSCODE_FAILURES) {
            clearDeviceLogin(preferences);
            return PASSCODE_LOGIN_LOCKED_OUT;
        }
        preferences.edit().putInt(KEY_PASSCODE_FAILURES, failures).apply();
        return PASSCODE_LOGIN_INCORRECT;
    }

    /** Forgets the device token, passcode and biometric device secret when they belong to the account. */
    public static void removeTokensForAccount(String accountId) {
        String orgId = getPasscodeOrgId();
        // The account is matched through the account id saved for the passcode's organization. Any
        // other account leaves the tokens alone.
        if (!StringUtils.isNullOrEmpty(accountId) && orgId != null && accountId.equals(getSavedAccountId(orgId))) {
            clearLoginTokens();
        }
    }

    /** Forgets the device token, passcode and biometric device secret, whichever organization they belong to. */
    public static void clearLoginTokens() {
        Context context = MyChartManager.applicationContext;
        // The passcode keys and the device secret are cleared, and the per-organization biometric
        // switches stay.
        clearDeviceLogin(preferences(context));
        clearDeviceSecret(context);
    }

    /** Forgets every organization's biometric login choice. */
    static void clearAllBiometricLogin(Context context) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Removals are gathered in one editor and applied after the loop, so nothing is written
        // while the keys are being read.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(KEY_BIOMETRIC_LOGIN_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Turns biometric login off on this device (true), back on (false), or forgets the choice (null). */
    public static void setBiometricsDisabled(Boolean disabled) {
        SharedPreferences.Editor editor = preferences(MyChartManager.applicationContext).edit();
        (disabled == null ? editor.remove(KEY_BIOMETRICS_DISABLED) : editor.putBoolean(KEY_BIOMETRICS_DISABLED, disabled)).apply();
    }

    public static boolean areBiometricsDisabled() {
        return preferences(MyChartManager.applicationContext).getBoolean(KEY_BIOMETRICS_DISABLED, false);
    }

    /** True when secondary login is off on this device: biometrics are turned off and no passcode login is set up. */
    public static boolean isSecondaryLoginTurnedOff() {
        // Both must hold: biometrics are off and no device token is stored. A stored token alone
        // keeps secondary login on.
        return areBiometricsDisabled() && preferences(MyChartManager.applicationContext).getString(KEY_PASSCODE_TOKEN, null) == null;
    }

    /** True when the user turned location tracking off (not merely never turned it on). */
    public static boolean hasLocationBeenDisabled() {
        SharedPreferences preferences = preferences(MyChartManager.applicationContext);
        // contains tells never-set apart from set-to-false, and a stored true also gives false.
        return preferences.contains(KEY_LOCATION_TRACKING) && !preferences.getBoolean(KEY_LOCATION_TRACKING, true);
    }

    public static void setLocationTracking(boolean enabled) {
        preferences(MyChartManager.applicationContext).edit().putBoolean(KEY_LOCATION_TRACKING, enabled).apply();
    }

    public static void markSecurityPromptShown() {
        preferences(MyChartManager.applicationContext).edit().putBoolean(KEY_SECURITY_PROMPT_SHOWN, true).apply();
    }

    public static void setPreferredOrgId(String orgId) {
        preferences(MyChartManager.applicationContext).edit().putString(KEY_PREFERRED_ORG_ID, orgId).apply();
    }

    /** The signed-in organization, else the preferred one, else null. */
    public static String getCurrentOrgId() {
        // A blank org ID from the current server falls through to the preferred one.
        if (WebServer.current != null && !StringUtils.isNullOrWhiteSpace(WebServer.current.getOrgId())) {
            return WebServer.current.getOrgId();
        }
        return preferences(MyChartManager.applicationContext).getString(KEY_PREFERRED_ORG_ID, null);
    }

    /** Org IDs are non-blank strings of digits. */
    public static boolean isValidOrgId(String orgId) {
        // The ID is trimmed first, so " 123 " is valid while "12a" and "" are not.
        return !StringUtils.isNullOrWhiteSpace(orgId) && orgId.trim().matches("\\d+");
    }

    /** Stores the value under the key for the current organization, or for none when there is no current one. */
    public static void saveOrgPreference(String key, String value) {
        String orgId = getCurrentOrgId();
        // The key gets "#" and the org ID, so KEY_ACCOUNT_ID under org 123 is stored as
        // "Preference_AccountId#123", the form getSavedAccountId reads.
        savePreference(StringUtils.isNullOrWhiteSpace(orgId) ? key : key + "#" + orgId, value, false);
    }

    /** The account id saved for the organization, else the one saved for no organization, else null. */
    public static String getSavedAccountId(String orgId) {
        SharedPreferences preferences = preferences(MyChartManager.applicationContext);
        String value = StringUtils.isNullOrWhiteSpace(orgId) ? null : preferences.getString(KEY_ACCOUNT_ID + "#" + orgId, null);
        // Falls back to the value saved under no organization, which saveOrgPreference writes when
        // there is no current organization.
        return value != null ? value : preferences.getString(KEY_ACCOUNT_ID, null);
    }

    /** Stores (a null value removes) the setting; commitSynchronously writes it before returning. */
    public static void savePreference(String name, String value, boolean commitSynchronously) {
        SharedPreferences.Editor editor = preferences(MyChartManager.applicationContext).edit();
        // A null value removes the key instead of storing null.
        editor = value == null ? editor.remove(name) : editor.putString(name, value);
        if (commitSynchronously) {
            // commit writes to disk before returning, while apply updates memory now and writes in
            // the background.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** The user name the secure session was started for, or null. */
    public static String getSecureSessionKey() {
        return preferences(MyChartManager.applicationContext).getString(KEY_SESSION_KEY, null);
    }

    public static void saveSessionKey(String sessionKey) {
        savePreference(KEY_SESSION_KEY, sessionKey, false);
    }

    /** This installation's id, made once. */
    public static String getDeviceId() {
        SharedPreferences preferences = preferences(MyChartManager.applicationContext);
        String id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The id is committed rather than applied, so it is on disk before it is handed out.
            preferences.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * A number in the user's locale, with or without grouping separators ("1234.5" gives
     * "1,234.5"); a value that is not a number comes back as it is.
     */
    public static String formatValue(String value, boolean shouldGroup) {
        if (StringUtils.isNullOrWhiteSpace(value)) {
            return value;
        }
        try {
            // BigDecimal keeps the written fraction digits, and its scale is their count.
            BigDecimal number = new BigDecimal(value.trim());
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setGroupingUsed(shouldGroup);
            // Fraction digits are fixed at the text's own count. "1234.5" has scale 1 and gives
            // "1,234.5" in a US locale. "12.50" stays "12.50". "1E+3" has scale -3, so 0 digits
            // are shown and it gives "1,000".
            format.setMinimumFractionDigits(Math.max(number.scale(), 0));
            format.setMaximumFractionDigits(Math.max(number.scale(), 0));
            return format.format(number);
        } catch (NumberFormatException e) {
            // Text that is not a plain number comes back untouched, surrounding whitespace
            // included.
            return value;
        }
    }

    /** Registers this device for push again when push is on, and reads the stored registration anew. */
    public static void refreshPushRegistration() {
        // The stored status is read again first, so a change written elsewhere is seen.
        // refreshDevice is also passed as the registration callback.
        refreshDevice();
        if (device.getPnStatus() == Device.PnStatus.ON && AccountSettingsHelper.isPushAvailable()) {
            AccountSettingsHelper.registerDevice(MyChartManager.applicationContext, false, DeviceSettingsStore::refreshDevice);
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
            // The object is built from the stored settings on first use.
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
        // The status is also set on the cached object, so holders of the one from getDevice see
        // the change.
        getDevice().setPnStatus(status);
    }

    /** Stores the push token and the server's id for this device after the server registered it. */
    public static void setPushRegistration(String pushToken, String registrationId) {
        preferences(MyChartManager.applicationContext).edit().putString(KEY_PUSH_TOKEN, pushToken)
                .putString(KEY_PUSH_REGISTRATION_ID, registrationId).apply();
        // The cached object is replaced, so callers still holding the earlier one keep the old
        // token and id.
        refreshDevice();
    }
}
