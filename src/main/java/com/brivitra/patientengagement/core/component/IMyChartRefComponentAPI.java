package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider;
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider;
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import epic.mychart.android.library.utilities.KeystoreHelper;

import java.security.KeyStoreException;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Interface for the component that declares internal MyChartRef api's.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {

    /**
     * Health Connect background access status values
     */
    enum HealthConnectBackgroundAccessStatus {
        /**
         * Returned by getEnum for 0 and for any integer that no constant claims, so getEnum never
         * yields null.
         */
        UNKNOWN(0),
        /**
         * User declined prominent disclosure, which is a pre-req to requesting permissions
         */
        PROMINENT_DISCLOSURE_DECLINED(1),
        /**
         * User previously denied health connect permission
         */
        PERMISSION_DECLINED(2),
        /**
         * Health Connect permission has been granted
         */
        GRANTED(3),
        /**
         * Power saver mode is enabled
         */
        POWER_SAVER_MODE(4),
        /**
         * `unused app hibernation` setting is enabled
         */
        APP_HIBERNATION_ENABLED(5);

        /**
         * Stored code, independent of ordinal(). getValue and getEnum use only this, so reordering
         * constants keeps the mapping. Codes must stay unique, because getEnum returns the first
         * constant in declaration order whose code matches.
         */
        private final int _value;

        HealthConnectBackgroundAccessStatus(int value) {
            _value = value;
        }

        /**
         * Get the integer value of this enum value
         *
         * @return The integer value of this enum value
         */
        public int getValue() {
            return _value;
        }

        /**
         * Returns the enum value corresponding the input value
         *
         * @param value the integer value
         * @return The enum value corresponding the input value, or UNKNOWN if none matches
         */
        public static HealthConnectBackgroundAccessStatus getEnum(int value) {
            // Linear scan over values(), which is cheap with six constants. Example: 3 gives
            // GRANTED, 5 gives APP_HIBERNATION_ENABLED, and 6 or -1 fall through to UNKNOWN.
            for (HealthConnectBackgroundAccessStatus status : HealthConnectBackgroundAccessStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Unlike HealthConnectBackgroundAccessStatus, these constants carry no explicit codes. Any
     * stored form based on ordinal() or name() changes if a constant is reordered or renamed.
     */
    enum SecondaryLoginMethod {
        PASSCODE,
        BIOMETRIC,
        PASSKEY
    }

    String formatCustomerValue(String customerValue, boolean forOnlineMode);
    /**
     * Create the deep link intent.
     * @param context The context to create the intent in.
     * @param deepLink Data object containing the deep link info.
     * @return The deep link intent.*/
    Intent createDeepLinkIntent(Context context, IDeepLink deepLink);

    /**
     * Create the intent of the locale settings screen.
     * @param context The context to create the intent in.
     * @param userContext Current user context.*/
    Intent getLocaleSettingsIntent(Context context, UserContext userContext);

    /**
     * Create the mychart intent.
     * @param patientContext The patientContext to create the intent in.
     * @param context The context to create the intent in.
     * @param orgId Serdes (web) id for the organization to log in to (or empty/null for non-org specific login).
     * @param webAddress The web address to launch.
     * @param redirectRelativePath Optional field specifying a relative path to redirect the user to after login.
     * @param externalCssName Optional field specifying the css name to inject, if external css is being used.
     * @return The mychart intent.*/
    Intent createMyChartIntent(PatientContext patientContext, Context context, String orgId, String webAddress,
                               String redirectRelativePath, String externalCssName);

    /**
     * Create settings intent.
     * @param context The context to create the intent in.
     * @return The settings intent.*/
    Intent getPreferencesIntent(Context context);

    /**
     * Create the intent that sets up a passcode during onboarding.
     * @param context The context to create the intent in.
     * @return The passcode onboarding intent.*/
    Intent getPasscodeOnboardingIntent(Context context);

    /**
     * Whether the printing onboarding is suppressed (Branding_Suppress_Printing_Onboarding, self-submitted apps only).
     */
    boolean shouldSuppressPrintingOnboarding(Context context);

    /**
     * Tells whether user has allowed the app to have permission to send push notifications.
     * @param context
     * @return the desired boolean value.
     */
    boolean shouldSuppressNotificationsOnboarding(Context context);

    /**
     * Method for updating user preference.
     * @param orgId Organization PEoplifier Id.
     * @param patientName Patient name.
     */
    void saveUserPreference(String orgId, String patientName, boolean isSessionOverridable);

    /**
     * Method to clear saved user preference
     */
    void clearCachedData(Context context);

    /**
     * This method will check whether there are org specific setting for the given key or not. If there is org specific
     * value exists for the given key, it will return that value.
     * If value doesn't exists then it will either return org non-specific value or null depend on the default value.
     *
     * @param key          The key of the value to retrieve
     * @param defaultValue Value to return if this key isn't set
     * @return A specific value or default value
     */
    String getOrgSpecificValue(String key, Boolean defaultValue);


    /**
     * Check if the linked account list is cached
     * @param cachedOrgLinkageEntries The cached linked account entry.
     * @return True if linked account list is cached
     */
    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry cachedOrgLinkageEntries);

    /**
     * Method to load org terms and conditions if needed
     * @param forceLoad
     * @param listener
     */
    void loadOrgTermsConditions(boolean forceLoad, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener);

    /**
     * Method to update org terms
     * @param orgPeopleId
     * @param read
     */
    void updateOrgTerms(String orgPeopleId, boolean read);

    /**
     * Method to add an accept org terms listener
     * @param listener
     */
    void addAcceptTermsListener(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener);

    /**
     * Registered the same way as addAcceptTermsListener, with a listener type from
     * IOnboardingComponentAPI.
     */
    void addDeactivateAccountListener(IOnboardingComponentAPI.IOnDeactivateAccountListener listener);

    /**
     * Same registration pattern, for the biometrics-enabling step.
     */
    void enableBiometrics(IOnboardingComponentAPI.IOnEnableBiometricsListener listener);
    /**
     * Creates a branded theme carrying the given cached branding.
     *
     * @param organizationId Organization PEopleId used for retrieving properly cached theme
     * @param brandedColorProvider A class implementing the IBrandedColorProvider interface.
     * @param brandedAssetsProvider A class implementing the IBrandedAssetsProvider interface.
     * @param primaryCardStyle can provide further card style customization in addition to the brandedColorProvider.
     * @param secondaryCardStyle can provide further card style customization in addition to the brandedColorProvider.
     * @param otherCardStyles can provide further card style customization in addition to the brandedColorProvider.
     */
    IPETheme createBrandedTheme(String organizationId, IBrandedColorProvider brandedColorProvider,
                                IBrandedAssetsProvider brandedAssetsProvider, ICardStyle primaryCardStyle,
                                ICardStyle secondaryCardStyle, List<ICardStyle> otherCardStyles);

    /**
     * Retrieve the branded color palette for this organization
     *
     * @param version Which branded color palette version to retrieve
     * @return The color palette
     */
    List getWebCssColorKeys(IPETheme.BrandedColor version);

    /**
     * The tags that describe this app (kind, build, app key)
     */
    List getApplicationTags();

    /**
     * Get the logged in account's saved org connections
     * @return List of saved org connections
     */
    List getSavedAccounts();

    /**
     * Fetch the web service data
     * @param context The context
     * @param listener The listener for webservice completion
     */
    void fetchWebServiceData(Context context, OnWebServiceCompleteListener<List<IPEPhonebookEntry>> listener);

    /**
     * Forgets the organization's secondary login on this device; a null or empty id forgets it for every organization
     */
    void clearSecondaryLogin(Context context, String orgId);

    /**
     * Update passcode for current organization
     */
    void resetPasscode();

    /**
     * Forgets the cached organization phonebook, so the next load starts from the server
     */
    void resetOnboarding();

    /**
     * Removes the organization from the user's favourites and forgets what is saved for it
     */
    void removeFavoriteOrganization(Context context, String organizationId);

    /**
     * Saves a preference of the organization on the device
     */
    void saveOrgPreference(String key, String value);

    /**
     * Set the preferred organization in session
     *
     * @param displayName Readable display name for the organization
     */
    void setPreferredOrg(String displayName);

    /**
     * The CSN of the appointment monitored for arrival; empty when none is monitored.
     */
    String getMonitoredAppointmentCsn(Context context);

    /**
     * ZonedDateTime keeps its zone. equals also compares zones, so two times for the same instant
     * in different zones are unequal. Compare with isBefore, isAfter or toInstant.
     */
    ZonedDateTime getPrivacyPolicyLastUpdateTime();

    /**
     * Callers should handle UNKNOWN as well as the specific statuses, since UNKNOWN is the
     * fallback that getEnum uses.
     */
    HealthConnectBackgroundAccessStatus getHealthConnectAccessStatus();

    boolean isOrderMonthWeekday();

    void disableBiometrics();

    /**
     * Validate that org id is not empty or numeric
     * @param orgId
     * @return
     */
    boolean isValidOrgId(String orgId);

    /**
     * Get the intent for the org selection workflow
     * @param context
     */
    Intent getOrgSelectionIntent(Context context);

    void storeSessionKey(String sessionkey);

    void markSecurityPromptShown();

    /**
     * Marks the notification prompt as shown.
     */
    void markNotificationPromptShown();

    /**
     * Returns a boxed Boolean, unlike shouldSuppressPrintingOnboarding. Assigning
     * a null result to a boolean throws NullPointerException.
     */
    Boolean getNotificationPermissionGranted(Context context);

    /**
     * Enable or disable Health Connect syncing for the app.
     * @param enable True to enable, false to disable.
     */
     void setHealthConnectSyncEnabled(boolean enable);
    /**
     * Removes the stored tokens of the current user's account.
     */
    void removeTokensForCurrentAccount();

    /**
     * Asks for the Health Connect permissions.
     */
    void requestHealthConnectPermissions(ComponentActivity activity, boolean isFromNotificationSettings);

    /**
     * Marks the app hibernation prompt as shown.
     */
    void markAppHibernationPromptShown();

    boolean isPasscodeSet();

    ComponentAccessResult checkPatientAccess(PatientContext patientContext);

    TokenType getTokenType();

    public void logDeclineTermsAndConditions();
    public boolean isFullyAuthenticated();
    public boolean isLocationEnabled();
    public boolean hasUserViewedLocationOnboarding();
    public boolean hasUserViewedNotificationsOnboarding();
    public boolean hasPendingPushNotificationDeepLink();
    public void setLocationTracking(boolean enable);
    public void logAuditEvent(AuditUtil.LogType type, AuditUtil.CommandActionType command, String data, boolean success);
    public void pendPostSignupDeepLink(Context context, String deepLinkId);

    /**
     * Whether the user has been through every onboarding step (terms, notifications, location, app hibernation).
     */
    boolean hasCompletedAllOnboarding(Context context);

    /**
     * Shows the prompt to scan the organization's QR code; Continue opens the organization selection.
     */
    void showScanQrCodePrompt(Context context);

    public boolean shouldHideEulaCheckbox();

    /**
     * Callers must catch or declare two checked exceptions: java.security.KeyStoreException and
     * the one nested in KeystoreHelper.
     */
    void createTokenKey(Context context) throws KeystoreHelper.KeystoreHelperException, KeyStoreException;

    /**
     *
     * @return isSecureSessionEnabled
     */
    boolean isSecureSessionEnabled();

    boolean hasPreloginCovidStatusTokenForCurrentUser();

    /**
     * The drawable resource id of the splash logo.
     */
    int getSplashLogoResId();

    /**
     * Parses a date in the server's date format.
     */
    public Date parseServerDate(String dateStr);

    /**
     * Raw AsyncTask, so the result type is unchecked. AsyncTask is deprecated from API level 30.
     * Keeping the returned task lets the caller cancel it.
     */
    AsyncTask fetchOrgLogoTask(String orgId, String orgLogoUrl);
    /**
     * x and y give the top-left corner within sourceBitmap, in pixels. Example: x=10, y=20,
     * width=100, height=50 spans columns 10 to 109 and rows 20 to 69.
     */
    Bitmap cropBitmapToRegion(Context context, Bitmap sourceBitmap, int x, int y, int width, int height);
    Drawable getSplashBackground();
    /**
     * Returns nothing; the outcome reaches the caller only through onEnableDetailedPushListener.
     */
    void enableDetailedPush(Context context, UserContext userContext, boolean isCalledFromSettings, IEnableDetailedPushCallback onEnableDetailedPushListener);

    /** Creates the tile view of a provider. */
    View createProviderView(Context context, String providerId, String name, String photoUrl, String specialty,
                            String department, boolean isPcp, boolean canMessage, boolean canSchedule, boolean isCareTeam,
                            String organizationId, boolean isExternal, String role, String phoneNumber);
    /**
     * The boolean comes back directly, while the listener is told when the disclosure flow
     * completes. Do not treat the return value as the final permission outcome.
     */
    boolean requestPermissionsWithDisclosure(Context context, String[] permissions, IOnProminentDisclosuresCompleted listener);
    boolean canUseBiometrics(Context context);

    public boolean isHealthConnectAvailable();
    /**
     * The final modifiers on these parameters have no effect in an interface declaration.
     * Implementations may declare their parameters without them.
     */
    public void saveFileToDevice(FragmentActivity activity, ActivityResultLauncher requestPermissionLauncher,
                                 String fileNameFromMetadata, final String fileDownloadUrl,
                                 final byte[] httpBody, final boolean shouldOpenFileAfterSave,
                                 final IOnDownloadFileListener listener);
    public boolean hasPendingTerms();

    /**
     * Declares the checked exceptions of a bounded wait. Callers must handle interruption, a
     * failed computation and a timeout, and should expect the call to block its thread.
     */
    boolean isAppHibernationDisabled(Context context) throws InterruptedException, ExecutionException, TimeoutException;

    boolean isToolBarHidden();

    boolean areAppPreferencesEnabled(Context context);

    /**
     * Boxed Boolean, so null is a possible result. Unboxing it directly into a boolean throws
     * NullPointerException.
     */
    Boolean getPushPermissionState(Context context);

    int getLoginBannerResId();

    void registerPushToken();

    void setAllFeaturesAsDone();

    void clearLoginTokens();

    void markLocationPromptShown();

    /**
     * Removes the cookies the app's WebViews hold for the domain.
     *
     * @param includeSubdomains whether cookies of the domain's subdomains go too
     */
    void removeCookiesForDomain(String domain, boolean includeSubdomains);

    /** Whether secondary login (passcode, biometrics, passkey) is turned off for this app. */
    boolean isSecondaryLoginDisabled();

    /** The secondary login methods this device and organization offer. */
    List<SecondaryLoginMethod> getAvailableSecondaryLoginMethods(Context context);

    /** Forgets the organization's passcode and biometric login on this device. */
    void resetSecondaryLogin(Context context, String orgId);

    /** Whether push notification setup has already run for this user. */
    boolean isPushNotificationSetupComplete(Context context);

    /** Called once the whole login chain has finished. */
    void onLoginCompleted();

    /** Reloads the alerts and the home page feed, after a web workflow may have changed them. */
    void refreshAlertsAndHomePageFeed(Context context);
}
