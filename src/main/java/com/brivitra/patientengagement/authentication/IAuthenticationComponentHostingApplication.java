/*
 * Declares what the login component needs from the app that hosts it, reached through getInstance.
 * This covers feature switches, the hosting app's screens and workflows, device passcode and
 * biometric tokens, phonebook and legacy theme loading, and callbacks when login or patient
 * loading finishes. The login code only calls these hooks and never implements them;
 * EnterPasscodeDialogFragment and AuthenticationComponentAPI are two of its callers.
 */
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import com.brivitra.patientengagement.core.session.IPETheme;

import java.security.KeyStoreException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;

/**
 * The hooks the hosting app gives the login: its features, screens and the work it does while a user
 * signs in. The host bridge registered under {@link ComponentAPIKey#MyChartRef} provides them.
 */
public interface IAuthenticationComponentHostingApplication {

    /** The hosting app, or null when the registered host bridge does not host logins. */
    static IAuthenticationComponentHostingApplication getInstance() {
        // The bridge is looked up again on every call rather than cached.
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IAuthenticationComponentHostingApplication.class);
    }

    boolean isSecondaryLoginFeatureAvailable();

    boolean isPasscodeLoginFeatureAvailable();

    boolean isBiometricLoginFeatureAvailable();

    /** The screen where a user changes an expired password, or null. */
    Intent getPasswordChangeExpireActivity(Context context);

    void performLoadingBrandingTasks(Context context);

    void performAsyncLoginTasks(Context context);

    /** Loads the organization's custom strings and tells whether that worked. */
    void loadCustomStrings(Consumer<Boolean> onComplete);

    void onInitialLoginCompleted(Context context, AuthenticateResponse response, IPEPhonebookEntry phonebookEntry,
                                 PushNotificationDetails pushNotificationDetails);

    boolean canLaunchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry);

    boolean canLaunchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry);

    boolean canLaunchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry);

    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry);

    void launchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme);

    void launchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme);

    /** Opens the organization's sign-up page; the parameters are added to its URL. */
    void launchSignUpWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme, Map<String, String> urlParameters);

    void onPatientsLoaded(List<MyChartPatient> patients);

    /** Opens what follows a finished login; false when the host could not. */
    boolean handleLoginCompleted(Context context, boolean loginSuccessful);

    boolean isHeadlessAuthDisabled();

    boolean isErrorLoggingForAuthDisabled();

    /** Loads the organization phonebook (cached or from the server); the listener gets null when that fails. */
    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> listener);

    /** Hears the theme that a legacy theme load produced. */
    interface IThemeListener {
        void onThemeLoaded(IPETheme theme);
    }

    void loadLegacyThemeForServer(IPEPhonebookEntry entry, boolean insertBranding, String themeName, IThemeListener listener);

    /**
     * This method and convertLegacyCacheStringToTheme turn a theme into its cached string form and
     * back again.
     */
    String getLegacyCacheStringForTheme(IPETheme theme);

    IPETheme convertLegacyCacheStringToTheme(String cachedThemeString);

    /** Whether the org selection is hidden (a branded app bound to its own organization). */
    boolean shouldHideOrgSelection(Context context);

    void showContact(Context context, IPEPhonebookEntry phonebookEntry);

    IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(String patientContextKey);

    /**
     * Returns the keystore cipher for biometric login. KeyPermanentlyInvalidatedException is the
     * platform's signal that the key can no longer be used, for example after biometric enrollment
     * changes.
     */
    Cipher getBiometricLoginCipher() throws KeyPermanentlyInvalidatedException, KeyStoreException;

    /**
     * After a successful passcode check, the passcode dialog reads this token and the username
     * from getDeviceTokenLoginUsername for the same organization id and signs in with them.
     */
    String getDeviceLoginToken(String organizationId);

    /**
     * Takes the organization's device login token together with the cipher from
     * getBiometricLoginCipher.
     */
    String getDeviceBiometricLoginToken(String organizationDeviceLoginToken, Cipher cipher);

    String getDeviceTokenLoginUsername(String organizationId);

    void updateBiometricTokenAndSyncWithPasscodeToken(String passcode);

    boolean biometricTokenExists(String organizationId);

    /**
     * Returns one of the DeviceSettingsStore PASSCODE_LOGIN_ codes. The passcode dialog turns
     * SUCCESS into a device token login, and shows a message for INCORRECT, LOCKED_OUT or any
     * other code.
     */
    int tryPasscodeLogin(Context context, String organizationId, String passcode);

    void syncSecondaryLoginForOrg(Context context, String organizationId);

    void syncFavoritedOrgs(Context context);

    void launchPlayStoreForAppUpdate(Activity activity);

    void launchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme);

    boolean isCustomServerEnabled();

    /** The developer's custom server as a phonebook entry, or null. */
    IPEPhonebookEntry getCustomServerPhonebookEntry(Context context);

    boolean isEULAAccepted(Context context);

    boolean hasUserViewedAppHibernationOnboarding();

    /**
     * Receives the merged patient list after the proxy subjects reload; the caller passes its own
     * context, or the application context when it has none.
     */
    void onPatientsUpdated(List<MyChartPatient> patients, Context context);
}
