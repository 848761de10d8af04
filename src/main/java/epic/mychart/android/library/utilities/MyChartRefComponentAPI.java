/*
 * Acts as the host-app side of many shared component interfaces. It answers their questions about
 * the signed-in session, the selected organization, onboarding prompts, secondary login and
 * locale, and it builds the intents, fragments and bundles they open. Most methods delegate to
 * static state and helpers such as FeatureFlags (session and current user), WebServer.current
 * (selected server), PreferenceStore and DeviceSettingsStore, so results follow that shared state
 * and the class keeps no instance fields. Access checks return a ComponentAccessResult, and the
 * builders that use them return null rather than throwing when access is denied or no session
 * exists. Other components reach this instance through ComponentAPIProvider, and isInitialized
 * reports whether this exact instance is the registered one.
 */
package epic.mychart.android.library.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;
import android.webkit.CookieManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.enums.WebServerTechnology;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.GenericUtils;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails;
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod;
import com.brivitra.patientengagement.core.component.ApplicationType;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PEThemeProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider;
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider;
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;
import com.brivitra.patientengagement.core.utilities.PrintUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener;
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipManager;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.BiometricSetupHelper;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowView;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.classes.WPAPIActivity;
import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.billing.BillingAccountsManager;
import epic.mychart.android.library.community.CommunityHelper;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ErrorResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PhonebookEntryList;
import epic.mychart.android.library.customobjects.ResizedBitmapDrawable;
import epic.mychart.android.library.deeplink.DeepLinkFactory;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataStore;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.general.PatientIndexPerson;
import epic.mychart.android.library.general.PrivacyPolicyLinks;
import epic.mychart.android.library.general.theme.BrandedColorsMap;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.general.theme.LegacyThemeConverter;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryFragment;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.locales.LocaleSettingsHelper;
import epic.mychart.android.library.medications.MedicationsFragment;
import epic.mychart.android.library.medications.MedicationsFragmentManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.preferences.MyChartPreferencesActivity;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.PreloginHelper;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity;
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager;
import epic.mychart.android.library.pushnotifications.PushNotificationRegistrar;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardTileBuilder;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.webapp.WebAppFeatures;

import java.security.KeyStoreException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import kotlin.Unit;

/**
 * This class implements the component APIs of the MyChart Ref app.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI, IQuestionnairesBridgingComponentAPI,
        IAppointmentComponentAPI, IHealthSummaryBridgingComponentAPI,
        ITestResultDetailComponentAPI, IMedicationsBridgingComponentAPI,
        IH2GManageMyAccountComponentAPI, IApplicationComponentAPI, IH2GOrgPopupComponentAPI,
        INativeMessagesComponentAPI, IBillingComponentAPI, IAuthenticationComponentHostingApplication {

    /**
     * True only when a deep link is pending and the most recent deep link context is a
     * push-notification context. A pending link whose latest context is null, or of any other
     * kind, gives false.
     */
    @Override
    public boolean hasPendingPushNotificationDeepLink() {
        if (!DeepLinkManager.hasPendingDeepLink()) return false;
        DeepLinkContext mostRecentDeepLinkContext = DeepLinkManager.INSTANCE.getMostRecentContext();
        if (mostRecentDeepLinkContext == null) return false;
        return mostRecentDeepLinkContext instanceof DeepLinkContext.PushNotification;
    }

    /**
     * Runs the phonebook load and answers with a LoadPhonebookEntriesResponse. fetchWebServiceData
     * reuses this method and passes on only the entry list through notifyPhonebookLoaded.
     */
    @Override
    public void loadPhonebookEntries(Context context, final OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> onWebServiceCompleteListener) {
        PhonebookManager.loadPhonebook(context, new PhonebookManager.PhonebookLoadCallback() {
            @Override
            public void onPhonebookLoadFailed(ErrorResponse errorResponse) {
                // A failed load reports null rather than an error object, so listeners must treat
                // null as failure. The ErrorResponse is dropped here.
                onWebServiceCompleteListener.onWebServiceComplete(null);
            }

            @Override
            public void onPhonebookLoaded(PhonebookEntryList entryList, boolean retrievedFromCache, boolean cacheSourceChanged) {
                // The entries are copied into a new list, so the custom-server entry appended
                // below goes into this copy and not into the phonebook's own entry list.
                List<IPEPhonebookEntry> phonebookEntries = new ArrayList<>(entryList.getEntries());
                LoadPhonebookEntriesResponse response = new LoadPhonebookEntriesResponse(phonebookEntries, retrievedFromCache, cacheSourceChanged);
                // Non-null only for a non-branded app whose custom server type is
                // CUSTOM_SERVER_WEBSERVER. In every other case the entries are passed on exactly
                // as loaded.
                IPEPhonebookEntry ipePhonebookEntry = getCustomServerPhonebookEntry(context);
                if (ipePhonebookEntry != null) {
                    phonebookEntries.add(ipePhonebookEntry);
                }
                onWebServiceCompleteListener.onWebServiceComplete(response);
            }
        });
    }

    /**
     * Returns an empty string, not null, when no appointment is being monitored for arrival, so
     * callers can compare the result without a null check.
     */
    @Override
    public String getMonitoredAppointmentCsn(Context context) {
        MonitoredForArrivalAppointment appt = AppointmentArrivalMonitoringManager.getMonitoredAppointment(context);
        String csn = "";
        if (appt != null) {
            csn = appt.getCsn();
        }
        return csn;
    }

    /**
     * Draws the image through a ResizedBitmapDrawable sized to the desired height and width, and
     * clips that drawing to a new ARGB_8888 bitmap of cropWidth by cropHeight. A null image
     * returns null before any drawable is built.
     */
    @Override
    public Bitmap cropBitmapToRegion(Context context, Bitmap image, int desiredHeight, int desiredWidth, int cropWidth, int cropHeight) {
        if (image == null) {
            return null;
        }
        ResizedBitmapDrawable resizedBitmapDrawable = new ResizedBitmapDrawable(context, desiredHeight, desiredWidth);
        resizedBitmapDrawable.setBitmap(image);

        // Any failure while creating or drawing the bitmap yields null. For example, a cropWidth
        // of 0 makes Bitmap.createBitmap throw IllegalArgumentException, and the method returns
        // null instead of crashing.
        try {
            Bitmap croppedImage = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedImage);
            // The bounds match the crop box, so the resized image is drawn starting at the
            // top-left corner, and whatever lies beyond cropWidth or cropHeight is cut off.
            resizedBitmapDrawable.setBounds(0, 0, cropWidth, cropHeight);
            resizedBitmapDrawable.draw(canvas);
            return croppedImage;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Org selection is hidden for a branded app unless its custom server type is
     * CUSTOM_SERVER_PHONEBOOK. A non-branded app always shows it.
     */
    @Override
    public boolean shouldHideOrgSelection(Context context) {
        return MyChartManager.isBrandedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }

    @Override
    public void showContact(Context context, IPEPhonebookEntry webServer) {
        OrgFavoritesManager.showContact(context, webServer);
    }

    /**
     * Returns a fresh list on every call. When no phonebook is cached, the list is empty because
     * an empty PhonebookEntryList stands in for the missing cache.
     */
    @Override
    public List getSavedAccounts() {
        PhonebookEntryList webServers = GenericUtils.valueOrDefault(PhonebookManager.getCachedPhonebook(), new PhonebookEntryList());
        return new ArrayList<>(webServers.getEntries());
    }

    /**
     * Clears saved data for the first cached phonebook server whose org id equals organizationId,
     * ignoring case, and then stops looking. A null or empty id, or a missing cached phonebook,
     * returns without changing anything.
     */
    @Override
    public void removeFavoriteOrganization(Context context, String organizationId) {
        if (StringUtils.isNullOrEmpty(organizationId)) {
            return;
        }
        PhonebookEntryList phonebookList = PhonebookManager.getCachedPhonebook();
        if (phonebookList == null) {
            return;
        }
        for (WebServer server : phonebookList.getEntries()) {
            if (server.getOrgId().equalsIgnoreCase(organizationId)) {
                server.clearSavedData();
                // The favorites, token and health-data cleanup below only runs when the
                // authentication component is registered. The preference rewrite further down runs
                // either way.
                IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                if (authAPI != null) {
                    List<IPEPhonebookEntry> favOrgs = authAPI.getFavoritedOrgs();
                    // Counts the favorited orgs whose id matches. A count of 0 or 1 runs the
                    // device-wide cleanup below: secondary login, health data and the
                    // linked-organization map. A count of 2 or more leaves all three in place.
                    long numberOfFavoritedOrgs = favOrgs.stream().filter(org -> matchesOrgId(organizationId, org)).count();
                    if (numberOfFavoritedOrgs <= 1) {
                        BiometricHelper.clearSecondaryLogin(context, organizationId);

                        // Delete health data and health link if necessary
                        HealthDataStore healthDataStore = new HealthDataStore(context);
                        // When the store holds any data for this org, the whole store is deleted,
                        // not just this org's share of it.
                        if (healthDataStore.hasDataForOrganization(organizationId)) {
                            healthDataStore.deleteAll();
                        }

                        LinkedOrganizationMap orgMap = LinkedOrganizationStorage.getMap();
                        // The whole linked-organization map is unlinked when it contains this org,
                        // in the same way as the health data above.
                        if (orgMap != null && orgMap.containsOrganization(organizationId)) {
                            LinkedOrganizationStorage.unlinkMap();
                        }
                    }

                    // Clean up access tokens
                    IAuthenticationComponentAPI.RestrictedAccessTokenType tokenType = IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus;
                    // The restricted-access token is removed by its type once it is confirmed to
                    // belong to this server's org id. This check runs whatever the favorites count
                    // above was.
                    if (authAPI.hasRestrictedAccessToken(tokenType, server.getOrgId())) {
                        authAPI.removeRestrictedAccessTokenFromDevice(tokenType);
                    }
                }

                if (!StringUtils.isNullOrWhiteSpace(organizationId)) {
                    // The saved server list is stored as one caret-separated string. Each pass
                    // below uses replaceAll, so the org id is part of a regular expression and
                    // every match is replaced.
                    SharedPreferences preferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
                    String prefWebServers = preferences.getString("Preference_Webservers", "");
                    String matchingTextOrgIdWithCaratBeforeAndAfter = "\\^" + organizationId + "\\^";
                    String matchingTextOrgIdWithCaratAfter = "^" + organizationId + "\\^";
                    // A "^id^" found in the middle collapses to a single caret. For example,
                    // removing B from "A^B^C" gives "A^C".
                    String prefWebServersNew = prefWebServers.replaceAll(matchingTextOrgIdWithCaratBeforeAndAfter, "^");
                    // The anchored pattern removes an "id^" prefix at the very start. For example,
                    // removing A from "A^B^C" gives "B^C". The first pattern cannot match there
                    // because it needs a caret before the id.
                    prefWebServersNew = prefWebServersNew.replaceAll(matchingTextOrgIdWithCaratAfter, "");

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("Preference_Webservers", prefWebServersNew);
                    editor.apply();
                }
                // Only the first matching server is processed. Any later cached entries with the
                // same org id are left untouched.
                break;
            }
        }
    }

    private static boolean matchesOrgId(String organizationId, IPEPhonebookEntry org) {
        return StringUtils.isEqual(org.getOrgId(), organizationId);
    }

    @Override
    public AsyncTask fetchOrgLogoTask(String brandLogoId, String organizationId) {
        return AccountSettingsHelper.startDownloadTask(brandLogoId, organizationId, null);
    }

    /**
     * Creates the token key in the keystore under a fixed alias, passing false as the second flag.
     * The context argument is not used. Key creation failures propagate as KeyCreationException or
     * KeyStoreException.
     */
    @Override
    public void createTokenKey(Context context) throws KeystoreHelper.KeyCreationException, KeyStoreException {
        KeystoreHelper.createKey("MyChart_TokenKey", false);
    }

    /**
     * Getter for the feature load status of the patient with the given identifier.
     *
     * @param patientContextKey - The value that identifies the patient
     * @return the status value of the query.
     */
    @Override
    public IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(String patientContextKey) {
        return FeatureFlags.getFeatureLoadStatus(patientContextKey);
    }

    /**
     * Ends feature loading for every patient in the user context. LOADING becomes FAILED and
     * PARTIALLY_LOADED becomes FULLY_LOADED, while FULLY_LOADED and FAILED patients are left as
     * they are. With no user context, or a null patient list, nothing happens.
     */
    @Override
    public void setAllFeaturesAsDone() {
        UserContext userContext = getUserContext();
        if (userContext != null) {
            List<IPEPatient> patients = getUserContext().getPatients();
            if (patients == null) {
                return;
            }
            boolean hasStatusChanged = false;
            for (IPEPatient patient : patients) {
                IAuthenticationComponentAPI.FeatureLoadStatus status = patient.getFeatureLoadStatus();
                if (status == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING) {
                    patient.updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus.FAILED);
                    hasStatusChanged = true;
                } else if (status == IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED) {
                    patient.updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED);
                    hasStatusChanged = true;
                }
            }
            // The context provider receives the patient list even when no status changed, so it
            // always holds the list for the current server and user.
            ContextProvider contextProvider = ContextProvider.get();
            contextProvider.updatePatients(WebServer.current, userContext.getUser(), patients);
            // The local "patientAccessesUpdated" broadcast is sent only when at least one status
            // was rewritten, so listeners are not woken for a no-op.
            if (hasStatusChanged) {
                BroadcastManager.sendLocalBroadcast(getAppContext(), new Intent("patientAccessesUpdated"));
            }
        }
    }

    /**
     * Builds the org-selection popup through createDataSourceFragment with cancelable set to true.
     */
    @Override
    public DialogFragment getOrgSelectFragment(List parameters, String title) {
        return createDataSourceFragment(parameters, title, true);
    }

    @Override
    public DialogFragment createDataSourceFragment(List parameters, String title, boolean cancelable) {
        // The list is passed through, and the popup always shows the organization's name.
        return H2GDataSourceFragment.newInstance(parameters, title, cancelable, false);
    }

    @Override
    public void loadCustomStrings(Consumer consumer) {
        PreloginHelper.loadCustomStrings(consumer);
    }

    /**
     * Reads the account id from the current user, so a current user must be set before this is
     * called.
     */
    @Override
    public void removeTokensForCurrentAccount() {
        DeviceSettingsStore.removeTokensForAccount(FeatureFlags.getCurrentUser().accountId);
    }

    @Override
    public void logDeclineTermsAndConditions() {
        // Logs the decline with empty details and the flag set to true, using the Put action type.
        AuditLogEntry entry = new AuditLogEntry(AuditUtil.LogType.DeclineTermsAndConditions, AuditUtil.CommandActionType.Put, "", true);
        AppNavigator.logAudit(entry);
    }

    @Override
    public boolean isFullyAuthenticated() {
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
    }

    @Override
    public Context getAppContext() {
        return MyChartManager.applicationContext;
    }

    @Override
    public ApplicationType getApplicationType() {
        return ApplicationType.MyChart;
    }

    @Override
    public String getApplicationKey() {
        return MyChartManager.getApplicationKey();
    }

    @Override
    public boolean isNotAuthenticated() {
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED;
    }

    /**
     * Returns false when no server is selected. A branded app also needs its
     * Branding_Use_Dynamic_Patient_Access_List resource to be true, while other apps only need the
     * server's PATIENT_ACCESS_UPDATES feature.
     */
    @Override
    public Boolean getNotificationPermissionGranted(Context context) {
        WebServer webserver = WebServer.current;
        if (webserver == null) {
            return false;
        }

        if (MyChartManager.isBrandedApp()) {
            return context.getResources().getBoolean(R.bool.Branding_Use_Dynamic_Patient_Access_List)
                    && webserver.isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES);
        }

        return webserver.isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES);

    }

    @Override
    public void markLocationPromptShown() {
        PreferenceStore.putBoolean("Preference_Show_Location_Prompt", true);
    }

    /**
     * Fails fast with NullPointerException when the manager has no application yet. Callers such
     * as getPrivacyPolicyLastUpdateTime and shouldHideEulaCheckbox rely on this instead of null
     * checks.
     */
    @Override
    public Application getApplication() {
        Application application = MyChartManager.application;
        Objects.requireNonNull(application);
        return application;
    }

    @Override
    public boolean isEpicSubmittedApp() {
        return MyChartManager.isEpicSubmittedApp();
    }

    @Override
    public ZonedDateTime getPrivacyPolicyLastUpdateTime() {
        // Null unless isEpicSubmittedApp is true.
        if (!isEpicSubmittedApp()) {
            return null;
        }
        // The branding string must be an ISO-8601 instant in the form Instant.parse accepts. An
        // empty string or a malformed value returns null, and a valid value is returned as a UTC
        // ZonedDateTime.
        String lastUpdateStr = getApplication().getResources().getString(R.string.Branding_Privacy_Policy_Last_Update_Instant);
        if (StringUtils.isNullOrEmpty(lastUpdateStr)) {
            return null;
        }
        try {
            Instant instant = Instant.parse(lastUpdateStr);
            return ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void refreshSession() {
        IdleTimer.restart();
    }

    @Override
    public void performLoadingBrandingTasks(Context context) {
        PreloginHelper.performLoadingBrandingTasks(context);
    }

    /**
     * Loads the phonebook through loadPhonebookEntries and passes on only the entry list. A failed
     * load reaches the listener as null.
     */
    @Override
    public void fetchWebServiceData(Context context, OnWebServiceCompleteListener<List<IPEPhonebookEntry>> webServiceCompleteListener) {
        loadPhonebookEntries(context, response -> notifyPhonebookLoaded(webServiceCompleteListener, response));
    }

    @Override
    public boolean handleLoginCompleted(Context context, boolean loginSuccessful) {
        return PreloginHelper.handleLoginCompleted(context, loginSuccessful);
    }

    @Override
    public boolean isSaveUsernameDisabled() {
        return MyChartManager.isSaveUsernameDisabled();
    }

    /**
     * A null context yields an empty string instead of a lookup. getBrandName relies on this with
     * the application context.
     */
    @Override
    public String getAppName(Context context) {
        return context == null ? "" : context.getString(R.string.app_name);
    }

    @Override
    public String getBuildNumber() {
        return MyChartManager.getPrivacyPolicyURL();
    }

    @Override
    public void restartApp(Context context, Runnable run) {
        AppNavigator.restartApp(context, false, run);
    }

    @Override
    public PELocale getLocale() {
        return LocaleUtil.getServerLocale();
    }

    /**
     * A branded app uses its own app id as the URL scheme. Every other app gets the fixed value
     * "2".
     */
    @Override
    public String getUrlScheme() {
        return MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2";
    }

    /**
     * Only a branded app that has an expiration date can expire. It counts as expired once the
     * current time is later than the parsed date. Every other configuration returns false.
     */
    @Override
    public boolean isTestLibraryExpired() {
        if (MyChartManager.isBrandedApp() && ExpirationSettings.hasExpirationDate()) {
            String expirationDateStr = ExpirationSettings.getExpirationDate();
            Date expirationDate = DateUtil.parseDate(expirationDateStr);
            return new Date().after(expirationDate);
        }
        return false;
    }

    @Override
    public boolean isDemoModeEnabled() {
        return MyChartManager.isDemoModeEnabled();
    }

    @Override
    public void loadOrgTermsConditions(boolean isPreload, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener) {
        PreloginHelper.loadOrgTermsConditions(isPreload, listener);
    }

    @Override
    public void addAcceptTermsListener(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener) {
        PreloginHelper.setAcceptTermsListener(listener);
    }

    @Override
    public void addDeactivateAccountListener(IOnboardingComponentAPI.IOnDeactivateAccountListener onDeactivateAccountListener) {
        PreloginHelper.setDeactivateAccountListener(onDeactivateAccountListener);
    }

    /**
     * A person who is not an IPEPatient maps to the id "-1", which switchAccountByIdOrFallback
     * treats as selecting the user.
     */
    @Override
    public void switchPerson(Context context, IPEPerson person) {
        String personId = "-1";
        if (person instanceof IPEPatient) {
            personId = ((IPEPatient) person).getIdentifier();
        }
        // Computed before the switch, so it records whether this person was already the selected
        // patient before the call.
        boolean isAlreadySelected = FeatureFlags.getCurrentPatient() != null && FeatureFlags.getCurrentPatient().getIdentifier().equals(personId);
        MyChartRefComponentAPI.switchAccountById(context, personId);

        IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // The on-demand panel is hidden only when the selection actually changes. Selecting the
        // already-selected patient leaves it as it was.
        if (myChartNowApi != null && !isAlreadySelected) {
            myChartNowApi.setMyChartNowVisible(false);
        }
    }

    public static boolean switchAccountById(Context context, String accountId) {
        return switchAccountByIdOrFallback(context, accountId, null);
    }

    /**
     * Returns true when the user or a patient was selected and false otherwise, including when
     * there is no session. Selecting the user passes index -1 to selectPatient.
     */
    public static boolean switchAccountByIdOrFallback(Context context, String accountId, String fallbackId) {
        FeatureFlags session = FeatureFlags.getSession();
        if (session == null) {
            return false;
        }
        // "-1" or the proxy user's own account selects the user instead of a patient
        boolean isUserSelected = "-1".equals(accountId) || (session.getAccountId().equals(accountId) && !session.isPatient());
        FeatureFlags currentSession = FeatureFlags.getSession();
        if (currentSession == null) {
            return false;
        }
        if (isUserSelected) {
            currentSession.selectPatient(context, -1);
            return true;
        }
        // An empty or null accountId falls back to fallbackId. For example, accountId "" with
        // fallbackId "42" looks up "42". A found person that is not a PatientIndexPerson selects
        // nothing and returns false.
        IPEPerson person = FeatureFlags.findPerson(Optional.ofNullable(StringUtils.nullIfEmpty(accountId)).orElse(fallbackId));
        if (person instanceof PatientIndexPerson) {
            currentSession.selectPatient(context, ((PatientIndexPerson) person).getPatientIndex());
            return true;
        }
        return false;
    }

    private static void notifyPhonebookLoaded(OnWebServiceCompleteListener<List<IPEPhonebookEntry>> completeListener, LoadPhonebookEntriesResponse wsResponse) {
        // Forwards just the entry list from the phonebook response, or null when loading failed.
        completeListener.onWebServiceComplete(wsResponse == null ? null : wsResponse.getPhonebookEntries());
    }

    @Override
    public void registerPushToken() {
        DeviceSettingsStore.refreshPushRegistration();
    }

    @Override
    public void enableDetailedPush(Context context, UserContext currentUserContext, boolean enablePush, IEnableDetailedPushCallback callback) {
        PushNotificationRegistrar.enableDetailedPush(context, currentUserContext, enablePush, callback);
    }

    /**
     * The stored preference defaults to false, so error logging stays on until that preference is
     * written.
     */
    @Override
    public boolean isErrorLoggingForAuthDisabled() {
        return PreferenceStore.getBoolean(MyChartManager.sPrefKeyDisableLoggingOfMismatchedResponses, false);
    }

    @Override
    public int getSplashLogoResId() {
        return R.drawable.branding_splash_logo;
    }

    /**
     * Clears only the alerts for the current alert context, with no other cached data involved.
     * refreshAlertsAndHomePageFeed and prepareForOrgJump both rely on this step.
     */
    @Override
    public void clearCachedData(Context context) {
        AlertManager.getInstance().clearAlerts(context, FeatureFlags.getAlertContext());
    }

    /* OAuth Methods */

    @Override
    public Intent getOrgSelectionIntent(Context context) {
        return OrgSelectionActivity.makeIntent(context);
    }

    /**
     * Defaults to false when the legacy-authentication preference was never stored.
     * isWebViewKeepAliveOnHeadlessEnabled returns the inverse of this value.
     */
    @Override
    public boolean isHeadlessAuthDisabled() {
        return PreferenceStore.getBoolean(MyChartManager.sPrefKeyUseLegacyAuthentication, false);
    }

    @Override
    public boolean isEnabledDebuggingSession() {
        // The first entry of the tool state array; false while no tool tip is recorded.
        boolean[] states = ToolTipManager.getToolStates();
        return states.length > 0 && states[0];
    }

    @Override
    public String getLaunchScheme(Context context) {
        return context == null ? null : context.getResources().getString(R.string.Branding_Launch_Scheme);
    }

    @Override
    public boolean isAppReviewModeEnabled() {
        return MyChartManager.isAppReviewModeEnabled();
    }

    /**
     * True only when the authentication component holds a populated prelogin token whose org id
     * matches the current server, ignoring case, and whose username matches the current user's
     * after trimming. Evaluating the username needs a current user.
     */
    @Override
    public boolean hasPreloginCovidStatusTokenForCurrentUser() {
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authAPI != null) {
            IAuthenticationComponentAPI.IRestrictedAccessToken token = authAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
            if (token != null && token.hasValues()) {
                return WebServer.current != null
                        && StringUtils.isEqualIgnoreCase(token.getOrgId(), WebServer.current.getOrgId())
                        && StringUtils.isEqualTrimmed(token.getUsername(), FeatureFlags.getCurrentUser().getUsername());
            }
        }
        return false;
    }

    /**
     * False when no server is selected, so only a selected server reporting DotNetOnly technology
     * gives true.
     */
    @Override
    public boolean isCurrentServerDotNetOnly() {
        return WebServer.current != null && WebServer.current.getTechnology() == WebServerTechnology.DotNetOnly;
    }

    @Override
    public boolean shouldEnableLogoutButton() {
        return MyChartManager.shouldEnableLogoutButton();
    }

    @Override
    public void onLogin(Context context) {
        AppNavigator.openLoginScreen(context);
    }

    /**
     * Only starts the idle timer. The Context overload of logout further down performs the session
     * teardown.
     */
    @Override
    public void logout() {
        IdleTimer.start();
    }

    @Override
    public void resetOnboarding() {
        PhonebookManager.clearCache();
    }

    @Override
    public UserContext getUserContext() {
        return FeatureFlags.getUserContext();
    }

    @Override
    public PELocale getUiLocale() {
        return LocaleUtil.getCommandLocale();
    }

    @Override
    public PELocale getPreferredLocale() {
        return LocaleUtil.getCurrentPELocale();
    }

    @Override
    public boolean isOrderMonthWeekday() {
        return LocaleUtil.isOrderMonthWeekday();
    }

    @Override
    public void saveUserPreference(String sharedPreferenceName, String sharedPreferenceValue, boolean commitSynchronously) {
        DeviceSettingsStore.savePreference(sharedPreferenceName, sharedPreferenceValue, commitSynchronously);
    }

    @Override
    public IPETheme convertLegacyCacheStringToTheme(String cachedThemeString) {
        return LegacyThemeConverter.fromCacheString(cachedThemeString);
    }

    public boolean isBiometricEnabled() {
        return AccountSettingsHelper.areNotificationsSupported();
    }

    @Override
    public IPETheme getTheme() {
        return PrivacyPolicyLinks.getDefaultTheme();
    }

    /**
     * Returns OAuth2 only when the session ticket uses OAUTH2_WITH_AES128 encryption. A missing
     * session, a missing ticket or any other encryption method falls back to MyChartLegacyTicket.
     */
    @Override
    public TokenType getTokenType() {
        if (FeatureFlags.getSession() == null || FeatureFlags.getSession().getTicket() == null) {
            return TokenType.MyChartLegacyTicket;
        }

        return FeatureFlags.getSession().getTicket().getEncryptionMethod() == TicketEncryptionMethod.OAUTH2_WITH_AES128 ? TokenType.OAuth2 : TokenType.MyChartLegacyTicket;
    }

    @Override
    public Context wrapContext(Context context) {
        return LocaleUtil.getCurrentLocaleAwareContext(context);
    }

    @Override
    public boolean isBiometricLoginFeatureAvailable() {
        return BiometricHelper.isBiometricLoginAvailable();
    }

    @Override
    public int getLoginBannerResId() {
        return R.drawable.branding_login_banner;
    }

    @Override
    public boolean isPasscodeLoginFeatureAvailable() {
        return BiometricHelper.isPasscodeLoginAvailable();
    }

    @Override
    public boolean isSecondaryLoginFeatureAvailable() {
        return BiometricHelper.isSecondaryLoginAvailable();
    }

    @Override
    public boolean isSecureSessionEnabled() {
        String secureKey = DeviceSettingsStore.getSecureSessionKey();
        // True if a session key is stored and the current user is not the one it was stored for
        return !TextUtil.isEmpty(secureKey) && !TextUtil.equalsIgnoreCase(FeatureFlags.getCurrentUser().getUsername(), secureKey);
    }

    @Override
    public void storeSessionKey(String sessionId) {
        DeviceSettingsStore.saveSessionKey(sessionId);
    }

    /**
     * A null or empty org id clears the secondary login for every org instead of one.
     */
    @Override
    public void clearSecondaryLogin(Context context, String clinicalOrgId) {
        if (!StringUtils.isNullOrEmpty(clinicalOrgId)) {
            BiometricHelper.clearSecondaryLogin(context, clinicalOrgId);
        } else {
            BiometricHelper.clearAllSecondaryLogin(context);
        }
    }

    @Override
    public void clearSession() {
        IdleTimer.cancel();
    }

    @Override
    public IPETheme createBrandedTheme(String themeName,
                                       IBrandedColorProvider brandedColorProvider,
                                       IBrandedAssetsProvider brandedAssetsProvider,
                                       ICardStyle secondaryCardViewStyle,
                                       ICardStyle primaryCardStyle,
                                       List colorPalette) {
        return new BrandedTheme(themeName, brandedColorProvider, brandedAssetsProvider, secondaryCardViewStyle, primaryCardStyle, colorPalette);
    }

    @Override
    public PELocale getFallbackLocale() {
        return LocaleUtil.getCurrencyFormatterLocale();
    }

    @Override
    public String formatCustomerValue(String unformattedValue, boolean shouldGroup) {
        return DeviceSettingsStore.formatValue(unformattedValue, shouldGroup);
    }

    @Override
    public Cipher getBiometricLoginCipher() throws KeyPermanentlyInvalidatedException, KeyStoreException {
        return KeystoreHelper.getBiometricCipher();
    }

    @Override
    public String getDeviceBiometricLoginToken(String organizationDeviceLoginToken, Cipher cipher) {
        return DeviceSettingsStore.getDeviceBiometricLoginToken(organizationDeviceLoginToken, cipher);
    }

    /**
     * Compares references, so a second instance of this class reports false even when an equal
     * instance is registered under the MyChartRef key. isSessionManagerReady answers with this
     * value.
     */
    @Override
    public boolean isInitialized() {
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class) == this;
    }

    @Override
    public String getDeviceLoginToken(String organizationId) {
        return DeviceSettingsStore.getDeviceLoginToken(organizationId);
    }

    @Override
    public String getLegacyCacheStringForTheme(IPETheme theme) {
        return LegacyThemeConverter.toCacheString(theme);
    }

    @Override
    public String getDeviceTokenLoginUsername(String organizationId) {
        return DeviceSettingsStore.getDeviceTokenLoginUsername(organizationId);
    }

    @Override
    public void loadLegacyThemeForServer(IPEPhonebookEntry entry,
                                         boolean insertBranding,
                                         String themeName,
                                         IAuthenticationComponentHostingApplication.IThemeListener listener) {
        LegacyThemeConverter.loadThemeForServer(entry, insertBranding, themeName, listener);
    }

    /**
     * Marks the org's terms as accepted in every case. isPreloadTermsConditions does not affect
     * what is stored.
     */
    @Override
    public void updateOrgTerms(String organizationId, boolean isPreloadTermsConditions) {
        RegistrationHelper.setTermsAccepted(organizationId, true);
    }

    @Override
    public boolean isProduction() {
        return MyChartManager.isSelfSubmittedApp();
    }

    /**
     * Because && binds tighter than ||, with a selected server this is true when secondary login
     * is unavailable, or when the app is production and the server has it switched off. With no
     * selected server, or otherwise, the device setting decides.
     */
    @Override
    public boolean isSecondaryLoginDisabled() {
        if (WebServer.current != null && (!BiometricHelper.isSecondaryLoginAvailable() || isProduction() && !WebServer.current.isSecondaryLoginEnabled())) {
            return true;
        }

        return DeviceSettingsStore.isSecondaryLoginTurnedOff();
    }

    @Override
    public boolean isPasscodeSet() {
        return DeviceSettingsStore.isPasscodeSet();
    }

    @Override
    public void pendPostSignupDeepLink(Context context, String deepLinkId) {
        PreloginHelper.pendPostSignupDeepLink(context, deepLinkId);
    }

    /**
     * A self-submitted app whose branding skips the EULA may always use biometrics. Otherwise the
     * stored EULA-accepted flag decides, and it is false until written. isEULAAccepted and
     * hasCompletedAllOnboarding both use this answer.
     */
    @Override
    public boolean canUseBiometrics(Context context) {
        if (context.getResources().getBoolean(R.bool.Branding_New_Login_Page_Skip_EULA) && MyChartManager.isSelfSubmittedApp()) {
            return true;
        }
        return PreferenceStore.getBoolean("Preference_EULAAccepted_01", false);
    }

    @Override
    public void markNotificationPromptShown() {
        PreferenceStore.putBoolean("Preference_Show_Notification_Prompt", true);
    }

    @Override
    public boolean shouldSuppressPrintingOnboarding(Context context) {
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Printing_Onboarding);
    }

    @Override
    public void resetPasscode() {
        LoginStateManager.resetPasscode(getAppContext());
    }

    /**
     * Shows a cancelable alert whose continue button opens org selection. The context must be a
     * FragmentActivity because the dialog is shown through its support fragment manager.
     */
    @Override
    public void showScanQrCodePrompt(Context context) {
        AlertUtil.AlertDialogFragment alert = AlertUtil.createAlertDialog(
                context,
                getTheme(),
                context.getString(R.string.wp_org_selection_scan_qr_code_title),
                context.getString(R.string.wp_org_selection_scan_qr_code_message_android),
                Boolean.TRUE
        );
        alert.setPositiveButton(context.getString(R.string.wp_generic_continue), (dialog, which) -> launchOrgSelection(context, dialog, which));
        // A context that is not a FragmentActivity throws ClassCastException here, after the
        // dialog has already been built.
        alert.show(((FragmentActivity) context).getSupportFragmentManager(), null);
    }

    private static void launchOrgSelection(Context context, DialogInterface dialog, int which) {
        OrgSelectionActivity.launch(context);
    }

    /**
     * Only a branded (locked) app consults the Branding_Hide_Eula_Checkbox resource. Any other app
     * keeps the checkbox visible.
     */
    @Override
    public boolean shouldHideEulaCheckbox() {
        boolean isBrandedContext = isLocked();
        if (!isBrandedContext) return false;
        return getApplication().getResources().getBoolean(R.bool.Branding_Hide_Eula_Checkbox);
    }

    @Override
    public boolean isAccountLinked() {
        return CommunityUtil.isLinked();
    }

    /**
     * Checks run in a fixed order, and the first failure decides the result: missing session data
     * gives NOT_AUTHENTICATED, missing server support gives MISSING_SERVER_UPDATE, and a missing
     * PATIENTESTIMATES security point gives MISSING_SECURITY.
     */
    @Override
    public ComponentAccessResult getBillingAccess(PatientContext patientContext) {
        UserContext userContext = ContextProvider.get().getUserContext(WebServer.current, FeatureFlags.getSession());
        if (userContext == null) return ComponentAccessResult.NOT_AUTHENTICATED;

        IPEPerson user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();
        if (user == null
                || organization == null
                || WebServer.current == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Billing needs both the PATIENT_ESTIMATES service and the web app's billing switch. If
        // either is off, the result is MISSING_SERVER_UPDATE before any security point is checked.
        if (!FeatureFlags.isServiceAvailable(EpicServicesAvailable2017.PATIENT_ESTIMATES) || !WebAppFeatures.isBillingEnabled()) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        IPEPerson contextPatient = patientContext != null ? patientContext.getPatient() : null;
        boolean hasHomePage = WebServer.current.isFeatureAvailable(SupportedFeature.HOME_PAGE);
        // The context patient's security point is used only when a patient is given and either the
        // server has HOME_PAGE or the current user is a patient. For example, a proxy user on a
        // server without HOME_PAGE is checked on their own security points even when a patient
        // context is passed.
        boolean isContextValid = contextPatient != null && (hasHomePage || FeatureFlags.getCurrentUser().isPatient());

        if (isContextValid) {
            if (!contextPatient.hasSecurityPoint("PATIENTESTIMATES")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }

        } else {
            if (!user.hasSecurityPoint("PATIENTESTIMATES")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Follows the same order as getBillingAccess but has no server-update check. Any one of the
     * three account-inquiry security points is enough for access.
     */
    @Override
    public ComponentAccessResult getPaymentAccess(PatientContext patientContext) {
        UserContext userContext = ContextProvider.get().getUserContext(WebServer.current, FeatureFlags.getSession());
        if (userContext == null) return ComponentAccessResult.NOT_AUTHENTICATED;

        IPEPerson user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();
        if (user == null || organization == null || WebServer.current == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        boolean hasHomePage = WebServer.current.isFeatureAvailable(SupportedFeature.HOME_PAGE);
        IPEPerson contextPatient = patientContext != null ? patientContext.getPatient() : null;
        boolean isContextValid = contextPatient != null && (hasHomePage || FeatureFlags.getCurrentUser().isPatient());

        // The same rule as billing picks whose security points are read: the context patient when
        // it is valid, otherwise the signed-in user.
        if (isContextValid) {
            if (!contextPatient.hasSecurityPoint("ACCOUNTINQUIRY") &&
                    !contextPatient.hasSecurityPoint("HBACCOUNTINQUIRY") &&
                    !contextPatient.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }

        } else {
            if (!user.hasSecurityPoint("ACCOUNTINQUIRY") &&
                    !user.hasSecurityPoint("HBACCOUNTINQUIRY") &&
                    !user.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Opens the "accounts" page in a web view with a close button and a BillingAccountsManager. It
     * returns null when buildWebArgs finds no user context or selected server.
     */
    @Override
    public MyChartWebViewFragment getPaymentFragment(Context context, PatientContext patientContext) {
        MyChartWebArgs webArgs = buildWebArgs("accounts", patientContext, null);

        if (webArgs == null) return null;

        return MyChartWebViewFragment.newInstance(
                webArgs,
                new BillingAccountsManager(),
                BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE,
                true
        );
    }

    /**
     * Titles the bundle with the patient-estimates feature name. Because that feature type is not
     * BILLING_ACCOUNTS_LIST, buildWebViewBundle stores the plain MyChartWebViewFragmentManager.
     */
    @Override
    public Bundle getBillingArgs(Context context, String urlFragment, PatientContext patientContext, List prefetchedFragments) {
        MyChartWebArgs webArgs = buildWebArgs(urlFragment, patientContext, prefetchedFragments);

        if (webArgs == null) return null;

        return buildWebViewBundle(
                BaseFeatureType.PATIENT_ESTIMATES.getName(context),
                webArgs,
                BaseFeatureType.PATIENT_ESTIMATES
        );
    }

    /**
     * Checks the HEALTHREMINDERS security point before the MARK_HMTOPIC_COMPLETE server feature,
     * so a patient lacking both gets MISSING_SECURITY. A context missing its patient or
     * organization gets NOT_AUTHENTICATED.
     */
    @Override
    public ComponentAccessResult checkPatientAccess(PatientContext patientContext) {
        if (patientContext != null && patientContext.getPatient() != null && patientContext.getOrganization() != null) {
            if (!patientContext.getPatient().hasSecurityPoint("HEALTHREMINDERS")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
            if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MARK_HMTOPIC_COMPLETE)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }
        } else {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns null unless checkPatientAccess allows access, so callers must handle a null intent.
     */
    @Override
    public Intent createMyChartIntent(PatientContext patientContext, Context context, String categoryId, String categoryName, String source, String note) {
        if (checkPatientAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return HealthAdvisoryMarkCompleteActivity.makeIntent(context, categoryId, categoryName, source, note);
    }

    @Override
    public Fragment getHealthSummaryFragment(Context context) {
        return Fragment.instantiate(context, HealthSummaryFragment.class.getName());
    }

    @Override
    public ComponentAccessResult getTestResultsAccess(PatientContext patientContext, IOrganizationInfo orgInfo) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Missing LABDETAILS is still allowed when orgInfo is given and its link type equals the
        // Dxr value. For example, a patient without LABDETAILS viewing a Dxr-linked organization's
        // result gets ACCESS_ALLOWED.
        if (!patientContext.getPatient().hasSecurityPoint("LABDETAILS") &&
                (orgInfo == null || orgInfo.getOrganizationLinkType() != PEOrganizationInfo.OrganizationLinkType.Dxr.getValue())) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent createTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context context, String id, String testResultName, IOrganizationInfo orgInfo, String activityTitle, String activityName, boolean unspecified) {
        if (getTestResultsAccess(patientContext, orgInfo) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Computed with the same Dxr rule as getTestResultsAccess and passed to the activity as
        // its isSlicerDicer flag.
        boolean isSlicerDicer = orgInfo != null && orgInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue();

        if (patientContext.getPatient() == null) {
            return null;
        }

        // The patient must implement IPEPatientIndex. Any other IPEPerson throws
        // ClassCastException here.
        Intent intent = TestResultDetailActivity.makeIntent(context, ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex(), id, activityTitle, isSlicerDicer);

        if (intent != null) {
            intent.putExtra("patientContext", patientContext);
            intent.putExtra("encounterContext", encounterContext);
            intent.putExtra("id", id);
            // A missing orgInfo is sent as an empty OrganizationInfo, so the receiving activity
            // always finds a "fromOrganization" extra.
            intent.putExtra("fromOrganization", orgInfo != null ? new OrganizationInfo(orgInfo) : new OrganizationInfo());
            intent.putExtra("testResultName", testResultName);
            intent.putExtra("activityName", activityName);
            // The unspecified argument is stored under the "logencountercsn" key.
            intent.putExtra("logencountercsn", unspecified);
        }
        return intent;
    }

    /**
     * A patient needs either APPTDETAILS or PREADMISSION. Having either one is enough for access.
     */
    public ComponentAccessResult checkAppointmentAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!patientContext.getPatient().hasSecurityPoint("APPTDETAILS") &&
                !patientContext.getPatient().hasSecurityPoint("PREADMISSION")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getAppointmentDetailIntent(PatientContext patientContext, Context context, String providerId, String appointmentGuid) {
        if (checkAppointmentAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The appointment GUID is placed in the organization info's id field, and the organization
        // is marked as not external before the intent is built.
        OrganizationInfo headMyChartOrganizationInfo = new OrganizationInfo();
        headMyChartOrganizationInfo.setOrganizationId(appointmentGuid);
        headMyChartOrganizationInfo.setExternal(false);

        return FutureAppointmentFragment.makeIntent(context, providerId, false, headMyChartOrganizationInfo, null, null);
    }

    /**
     * The decision rests on deep-link access for an on-demand video visit built with null session
     * data; patientContext does not take part. A denied deep link maps to NOT_AUTHENTICATED, and a
     * missing session gives UNKNOWN_ERROR.
     */
    public ComponentAccessResult checkOnDemandVideoAccess(PatientContext patientContext) {
        WPAPIActivityIdentifier onDemandVideo = new WPAPIActivityIdentifier.OnDemandVideoVisit(null);
        String deepLinkUrl;
        if (onDemandVideo.deepLinkUrl() == null) {
            deepLinkUrl = "";
        } else {
            deepLinkUrl = onDemandVideo.deepLinkUrl();
        }
        if (deepLinkUrl != null && FeatureFlags.getSession() != null) {
            if (DeepLinkManager.checkAccess(deepLinkUrl, FeatureFlags.getSession()) == AccessResult.ACCESS_ALLOWED) {
                return ComponentAccessResult.ACCESS_ALLOWED;
            }
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.UNKNOWN_ERROR;
    }

    @Override
    public Intent getAppointmentIntent(PatientContext patientContext, Context context, String sessionData) {
        if (checkOnDemandVideoAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The access check above used null session data, while the launched activity receives the
        // caller's sessionData.
        WPAPIActivityIdentifier onDemandVideo = new WPAPIActivityIdentifier.OnDemandVideoVisit(sessionData);
        return WPAPIActivity.makeIntentForActivity(onDemandVideo, context);
    }

    /**
     * Returns null when the patient context lacks a patient or organization. A null updateContext
     * is treated as MANAGEMYACCOUNT.
     */
    @Override
    public Intent getCommunityUpdateIntent(PatientContext patientContext, Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return null;
        }
        if (updateContext == null) {
            updateContext = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT;
        }

        return CommunityUtil.makeManageAccountIntent(context, updateContext);
    }

    @Override
    public void openAccountLink(String ref) {
        CommunityHelper.getInstance().openLink(ref);
    }

    @Override
    public void openAccountSettings(Context context) {
        CommunityHelper.openSettings(context);
    }

    @Override
    public boolean canManageAccount() {
        return CommunityUtil.canManageAccount();
    }

    /**
     * Only WebServer instances can qualify, so any other IPEPhonebookEntry implementation or null
     * gives false. The same pattern repeats in the three methods below.
     */
    @Override
    public boolean canLaunchForgotUsernameWorkflow(Context context, IPEPhonebookEntry webServer) {
        WebServer validWebServer = null;
        if (webServer instanceof WebServer) {
            validWebServer = (WebServer) webServer;
        }
        if (validWebServer == null) return false;
        return !StringUtils.isNullOrEmpty(validWebServer.getUsernameRecoveryUrl());
    }

    @Override
    public boolean canLaunchForgotPasswordWorkflow(Context context, IPEPhonebookEntry webServer) {
        WebServer validWebServer = null;
        if (webServer instanceof WebServer) {
            validWebServer = (WebServer) webServer;
        }
        if (validWebServer == null) return false;
        return !StringUtils.isNullOrEmpty(validWebServer.getPasswordRecoveryUrl());
    }

    /**
     * Decided by the password-recovery URL, the same test as canLaunchForgotPasswordWorkflow.
     */
    @Override
    public boolean canLaunchResetPasswordWorkflow(Context context, IPEPhonebookEntry webServer) {
        WebServer validWebServer = null;
        if (webServer instanceof WebServer) {
            validWebServer = (WebServer) webServer;
        }
        if (validWebServer == null) return false;
        return !StringUtils.isNullOrEmpty(validWebServer.getPasswordRecoveryUrl());
    }

    @Override
    public boolean canLaunchSignUpWorkflow(IPEPhonebookEntry webServer) {
        WebServer validWebServer = null;
        if (webServer instanceof WebServer) {
            validWebServer = (WebServer) webServer;
        }
        if (validWebServer == null) return false;
        return !StringUtils.isNullOrEmpty(validWebServer.getSignupUrl());
    }

    /**
     * Does nothing for entries that are not WebServer instances or that have no username-recovery
     * URL. It mirrors canLaunchForgotUsernameWorkflow.
     */
    @Override
    public void launchForgotUsernameWorkflow(Context context, IPEPhonebookEntry webServerIPE, IPETheme theme) {
        WebServer validWebServer = null;
        if (webServerIPE instanceof WebServer) {
            validWebServer = (WebServer) webServerIPE;
        }
        if (validWebServer == null) return;
        if (!StringUtils.isNullOrEmpty(validWebServer.getUsernameRecoveryUrl())) {
            launchUsernameRecovery(context, validWebServer, theme);
        }
    }

    private void launchUsernameRecovery(Context context, WebServer wsEntry, IPETheme theme) {
        Intent intent = AccountManagementWebViewActivity.makeIntent(context, wsEntry, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery, theme);
        context.startActivity(intent);
    }

    /**
     * Does nothing for entries that are not WebServer instances or that have no password-recovery
     * URL. It mirrors canLaunchForgotPasswordWorkflow.
     */
    @Override
    public void launchForgotPasswordWorkflow(Context context, IPEPhonebookEntry webServerIPE, IPETheme theme) {
        WebServer validWebServer = null;
        if (webServerIPE instanceof WebServer) {
            validWebServer = (WebServer) webServerIPE;
        }
        if (validWebServer == null) return;
        if (!StringUtils.isNullOrEmpty(validWebServer.getPasswordRecoveryUrl())) {
            launchPasswordRecovery(context, validWebServer, theme);
        }
    }

    private void launchPasswordRecovery(Context context, WebServer wsEntry, IPETheme theme) {
        Intent intent = AccountManagementWebViewActivity.makeIntent(context, wsEntry, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery, theme);
        context.startActivity(intent);
    }

    /**
     * A null parameter map becomes an empty one before the intent is built. Unlike the recovery
     * workflows, no sign-up URL check happens here.
     */
    @Override
    public void launchSignUpWorkflow(Context context, IPEPhonebookEntry webServerIPE, IPETheme theme, Map<String, String> urlParameters) {
        if (urlParameters == null) {
            urlParameters = new HashMap<>();
        }
        WebServer webServer = null;
        if (webServerIPE instanceof WebServer) {
            webServer = (WebServer) webServerIPE;
        }
        if (webServer == null) return;
        Intent responseIntent = AccountManagementWebViewActivity.makeIntentWithParameters(context, webServer, AccountManagementWebViewActivity.AcctManagementType.SignUp, theme, urlParameters);
        context.startActivity(responseIntent);
    }

    @Override
    public void launchPlayStoreForAppUpdate(Activity activity) {
        AppNavigator.launchPlayStore(activity);
    }

    /**
     * Launches for any WebServer entry without checking a recovery URL, using the
     * max-password-attempts reset type.
     */
    @Override
    public void launchResetPasswordWorkflow(Context context, IPEPhonebookEntry webServerIPE, IPETheme theme) {
        WebServer validWebServer = null;
        if (webServerIPE instanceof WebServer) {
            validWebServer = (WebServer) webServerIPE;
        }
        if (validWebServer == null) return;

        Intent responseIntent = AccountManagementWebViewActivity.makeIntent(context, validWebServer, AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded, theme);
        context.startActivity(responseIntent);
    }

    /**
     * False only for a self-submitted app whose default server has the home page disabled. Every
     * other configuration reports pending terms.
     */
    @Override
    public boolean hasPendingTerms() {
        WebServer singleServer = WebServer.getOrDefaultInstance();
        if (MyChartManager.isSelfSubmittedApp() && !singleServer.isHomePageEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Needs only a complete patient context; no security point is checked before the questionnaire
     * intent is built.
     */
    @Override
    public Intent createQuestionnaireIntent(PatientContext patientContext, Context context, String instanceId, String csn, String isNewService) {
        if (checkPatientContextPresent(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) return null;
        return PatientAssignedQuestionnaireWebViewActivity.makeIntent(context, instanceId, csn, isNewService);
    }

    public ComponentAccessResult checkPatientContextPresent(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public boolean isLocationEnabled() {
        // Only ask for location if the user hasn't explicitly disabled it
        return !DeviceSettingsStore.hasLocationBeenDisabled();
    }

    @Override
    public Boolean getPushPermissionState(Context context) {
        return OrgFavoritesManager.getPermissionState(context);
    }

    @Override
    public boolean isHealthConnectAvailable() {
        return HealthConnectUtils.isAvailable();
    }

    @Override
    public boolean isLocked() {
        return MyChartManager.isBrandedApp();
    }

    @Override
    public void disableBiometrics() {
        DeviceSettingsStore.setBiometricsDisabled(Boolean.TRUE);
    }

    @Override
    public IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus getHealthConnectAccessStatus() {
        return HealthConnectUtils.getBackgroundAccessStatus();
    }

    @Override
    public void requestHealthConnectPermissions(ComponentActivity context, boolean isFromNotificationSettings) {
        HealthConnectUtils.requestPermissions(context, isFromNotificationSettings);
    }

    @Override
    public void setLocationTracking(boolean enabled) {
        DeviceSettingsStore.setLocationTracking(enabled);
    }

    @Override
    public void markSecurityPromptShown() {
        DeviceSettingsStore.markSecurityPromptShown();
    }

    /**
     * Returns false, without calling either disclosure callback, when there is no host application
     * or it supplies no disclosure listener. Otherwise the listener's own return value is passed
     * back, and its accepted result is routed to onAccepted or onDeclined.
     */
    @Override
    public boolean requestPermissionsWithDisclosure(Context context, String[] permissions, final IOnProminentDisclosuresCompleted disclosures) {
        if (WPAPIApplication.getApplication() == null) {
            return false;
        }
        IWPProminentDisclosureListener prominentDisclosureListener = WPAPIApplication.getApplication().getProminentDisclosureListener();
        if (prominentDisclosureListener == null) {
            return false;
        }
        return prominentDisclosureListener.handleProminentDisclosure(context, permissions, accepted -> notifyDisclosureResult(disclosures, accepted));
    }

    private static void notifyDisclosureResult(IOnProminentDisclosuresCompleted disclosures, boolean accepted) {
        if (accepted) {
            disclosures.onAccepted();
        } else {
            disclosures.onDeclined();
        }
    }

    @Override
    public void setPreferredOrg(String orgId) {
        DeviceSettingsStore.setPreferredOrgId(orgId);
    }

    @Override
    public boolean isValidOrgId(String orgId) {
        return DeviceSettingsStore.isValidOrgId(orgId);
    }

    @Override
    public String getCurrentOrg() {
        return DeviceSettingsStore.getCurrentOrgId();
    }

    /**
     * Without a session printing is reported as unavailable, and PrintUtil is not consulted.
     */
    @Override
    public boolean isPrintingAvailable() {
        if (FeatureFlags.getSession() == null) return false;
        return PrintUtil.Companion.isPrintingAvailable(FeatureFlags.getSession());
    }

    @Override
    public PELocale getDisplayLocale() {
        return LocaleUtil.getFormatterLocale();
    }

    @Override
    public String getLocaleDebugDescription(Context context, boolean isRtl) {
        LocaleSettings localeSettings = LocaleUtil.getCurrentLocaleSettingsForDebug();
        // Gives a fixed descriptive string instead of null when no server locale settings exist.
        return localeSettings != null ? localeSettings.getDebugDescription(context, isRtl) : "Server locale settings not available";
    }

    @Override
    public void updateBiometricTokenAndSyncWithPasscodeToken(String passcode) {
        DeviceSettingsStore.updateBiometricToken(passcode);
    }

    @Override
    public boolean biometricTokenExists(String organizationId) {
        return DeviceSettingsStore.biometricTokenExists(organizationId);
    }

    /**
     * Passes a null patient context, so buildWebArgs falls back to the session's own patient
     * context when it includes one.
     */
    @Override
    public MyChartWebViewFragment getStatementFragment(Context context) {
        return getPaymentFragment(context, null);
    }

    /**
     * Opens the "patientestimates" page with no fragment manager and a close button. It returns
     * null when there is no user context or selected server.
     */
    @Override
    public MyChartWebViewFragment getPaymentHistoryFragment(Context context, PatientContext patientContext) {
        MyChartWebArgs webArgs = buildWebArgs("patientestimates", patientContext, null);
        if (webArgs == null) return null;

        return MyChartWebViewFragment.newInstance(
                webArgs,
                null,
                BaseFeatureType.PATIENT_ESTIMATES.getName(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE,
                true
        );
    }

    @Override
    public MyChartWebViewFragment getBillingFragment(Context context) {
        return getPaymentHistoryFragment(context, null);
    }

    /**
     * Passes a null patient context, so the session patient context is used when buildWebArgs
     * includes one.
     */
    @Override
    public Bundle getBillingBundle(Context context, String preloadUrlFragment, List prefetchedFragments) {
        return buildBillingAccountsBundle(context, preloadUrlFragment, null, prefetchedFragments);
    }

    /**
     * Returns null when there is no user context or no selected server. A patient context is
     * attached only when the server has HOME_PAGE or the current user is a patient, and the
     * caller's context takes priority over the session's.
     */
    private MyChartWebArgs buildWebArgs(String urlFragment, PatientContext promptPatientContext, List prefetchedFragments) {
        UserContext userContext = ContextProvider.get().getUserContext(WebServer.current, FeatureFlags.getSession());
        if (userContext == null || WebServer.current == null) {
            return null;
        }

        if (WebServer.current.isFeatureAvailable(SupportedFeature.HOME_PAGE)
                || FeatureFlags.getCurrentUser().isPatient()) {
            PatientContext patientContext;
            if (promptPatientContext != null) {
                patientContext = promptPatientContext;
            } else {
                patientContext = FeatureFlags.getPatientContext();
            }
            return new MyChartWebArgs(userContext, patientContext, urlFragment, prefetchedFragments);
        } else {
            return new MyChartWebArgs(userContext, null, urlFragment, prefetchedFragments);
        }
    }

    /**
     * Builds web args from the given fragment and contexts and titles the bundle with the
     * billing-accounts feature name. It returns null when buildWebArgs returns null.
     */
    public Bundle buildBillingAccountsBundle(Context context, String preloadUrlFragment, PatientContext promptPatientContext, List prefetchedFragments) {
        MyChartWebArgs webArgs = buildWebArgs(preloadUrlFragment, promptPatientContext, prefetchedFragments);
        if (webArgs == null) return null;

        BaseFeatureType featureType = BaseFeatureType.BILLING_ACCOUNTS_LIST;
        return buildWebViewBundle(featureType.getName(context), webArgs, featureType);
    }

    /**
     * Stores the manager's class and its saved arguments instead of the instance, together with
     * the args, title, a close button and the alert-and-feed refresh flag.
     */
    private Bundle buildWebViewBundle(String title, MyChartWebArgs myChartWebArgs, BaseFeatureType featureType) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", myChartWebArgs);
        bundle.putString("MyChartWebViewFragment.KEY_TITLE", title);
        MyChartWebViewFragmentManager manager;
        // Only the billing-accounts list gets a BillingAccountsManager. Every other feature type,
        // including patient estimates, gets the base manager.
        if (featureType == BaseFeatureType.BILLING_ACCOUNTS_LIST) {
            manager = new BillingAccountsManager();
        } else {
            manager = new MyChartWebViewFragmentManager();
        }
        bundle.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", manager.getClass());
        bundle.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", manager.saveArgs());
        bundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        bundle.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return bundle;
    }

    /**
     * With a session and preferSessionAccount set, the session decides first. If that step finds
     * no account, the value saved on the device for organizationId is returned.
     */
    @Override
    public String getOrgSpecificValue(String organizationId, Boolean preferSessionAccount) {
        FeatureFlags currentSession = FeatureFlags.getSession();
        if (preferSessionAccount && currentSession != null) {
            if (currentSession.isRestrictedToProxySubjectAccess()) {
                // A session restricted to proxy-subject access returns its first patient's
                // identifier, or null when it has none, without falling back to the saved value.
                return currentSession.getPatientData().stream().findFirst().map(IPEPerson::getIdentifier).orElse(null);
            } else if (currentSession.isLaunchedForTheUserContext()) {
                return currentSession.getAccountId();
            } else {
                // Returns the account of the first patient that is the context for the redeemed
                // OAuth token. If none is, control falls through to the saved value.
                for (MyChartPatient patient : currentSession.getPatientData()) {
                    if (patient.isContextForRedeemedOauthToken()) {
                        return patient.accountId;
                    }
                }
            }
        }
        return DeviceSettingsStore.getSavedAccountId(organizationId);
    }

    /**
     * Needs both the web app's medications switch to be on and the MO_MEDICATIONS service to be
     * available on the server.
     */
    @Override
    public boolean isMedicationsEnabled() {
        return !WebAppFeatures.isMedicationsDisabled(false) && FeatureFlags.isServiceAvailable(EpicServicesAvailable2019.MO_MEDICATIONS);
    }

    @Override
    public Fragment getMedicationsFragment() {
        // Use the web medications list only when the server supports it
        boolean useWebMedList = FeatureFlags.isServiceAvailable(EpicServicesAvailable2019.MO_MEDICATIONS)
                && FeatureFlags.shouldUseWebMedications(false);
        // Falls back to the native medications list when the server lacks MO_MEDICATIONS or web
        // medications are not wanted.
        if (!useWebMedList) {
            return MedicationsFragment.newInstance();
        }

        UserContext userContext = ContextProvider.get().getUserContext(WebServer.current, FeatureFlags.getSession());
        // The patient comes from the current user's entry at the current patient index, so a
        // current user must be set at this point.
        PatientContext patientContext = ContextProvider.get().getPatientContext(WebServer.current, FeatureFlags.getSession(), FeatureFlags.getCurrentUser().getPatient(FeatureFlags.getCurrentPatientIndex()));

        // The native list is also used when no user context exists, even after the patient context
        // lookup above.
        if (userContext == null) {
            return MedicationsFragment.newInstance();
        }

        MyChartWebArgs webArgs = new MyChartWebArgs(
                userContext,
                patientContext,
                "medslist",
                null
        );

        // The web list uses a MedicationsFragmentManager, no title and no close button.
        return MyChartWebViewFragment.newInstance(webArgs, new MedicationsFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);
    }

    @Override
    public Intent createDeepLinkIntent(Context context, IDeepLink deepLink) {
        return MyChartManager.getMainActivityIntentInternal(context, deepLink);
    }

    /**
     * Throws NullPointerException when no web server is saved, so callers must only ask after one
     * has been stored.
     */
    @Override
    public String getSavedOrgId(Context context) {
        WebServer server = WebServer.getSavedWebServer(context);
        Objects.requireNonNull(server);
        return server.getOrgId();
    }

    @Override
    public void recomputeLocales(Context context) {
        LocaleUtil.recomputeLocales(context);
    }

    /**
     * The list is empty unless secondary login is enabled. When it is, methods are added in the
     * order passcode, biometric, passkey, and biometric also needs the device to support it.
     */
    @Override
    public List getAvailableSecondaryLoginMethods(Context context) {
        ArrayList list = new ArrayList<>();
        if (AccountSettingsHelper.isSecondaryLoginEnabled()) {
            if (BiometricHelper.isPasscodeLoginAvailable()) {
                list.add(IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE);
            }
            if (BiometricHelper.isBiometricLoginAvailable() && BiometricUtils.isBiometricAvailable(context)) {
                list.add(IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC);
            }
            if (BiometricHelper.isPasskeyLoginAvailable()) {
                list.add(IMyChartRefComponentAPI.SecondaryLoginMethod.PASSKEY);
            }
        }
        return list;
    }

    /**
     * A failure while reading the setting is printed and treated as enabled, so the result is true
     * in that case.
     */
    @Override
    public boolean isCustomServerEnabled() {
        try {
            return MyChartManager.getMyChartManager().isCustomServerEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public View createProviderView(Context context, String providerId, String name, String photoUrl, String specialty,
            String department, boolean isPcp, boolean canMessage, boolean canSchedule, boolean isCareTeam,
            String organizationId, boolean isExternal, String role, String phoneNumber) {
        // The trailing false is passed as the provider's last constructor flag, and the tile is
        // built with both builder flags false.
        Provider provider = new Provider(providerId, name, photoUrl, specialty, department, isPcp, canMessage, canSchedule,
                isCareTeam, organizationId, isExternal, role, phoneNumber, false);
        return new SpringboardTileBuilder(context, provider, false, false).build();
    }

    @Override
    public Intent getComposeMessageIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider provider) {
        return ComposeActivity.makeIntent(context, provider);
    }

    @Override
    public String getDeviceId() {
        return DeviceSettingsStore.getDeviceId();
    }

    @Override
    public String getSiteWideThemeOverrides() {
        return MyChartManager.getSiteWideThemeOverrides();
    }

    /**
     * The checks short-circuit in order. The notification and location checks may mark their
     * prompts as shown, but only when every earlier check has passed.
     */
    @Override
    public boolean hasCompletedAllOnboarding(Context context) {
        return canUseBiometrics(context) && hasUserViewedNotificationsOnboarding() && hasUserViewedLocationOnboarding()
                && hasUserViewedAppHibernationOnboarding();
    }

    @Override
    public PELocale getLocaleOverride() {
        return LocaleUtil.getCurrentLocaleOverride();
    }

    @Override
    public List getWebCssColorKeys(IPETheme.BrandedColor color) {
        BrandedColorsMap mapping = BrandedColorsMap.getMapping(color);
        if (mapping == null) {
            return null;
        }
        return mapping.getWebCSSColorKeys();
    }

    /**
     * Devices below Android S report the prompt as viewed. On newer devices, when the prompt flag
     * is unset and hibernation is already disabled, the flag is written and true returned;
     * otherwise the stored flag decides.
     */
    @Override
    public boolean hasUserViewedAppHibernationOnboarding() {
        Context context = getAppContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        if (!PreferenceStore.getBoolean("Preference_Show_App_Hibernation_Prompt", false)) {
            try {
                // Can block for up to three seconds through isAppHibernationDisabled. A timeout or
                // any other failure is ignored, and the stored flag then decides.
                if (isAppHibernationDisabled(context)) {
                    markAppHibernationPromptShown();
                    return true;
                }
            } catch (Exception e) {
                // Status unknown; fall back to the stored flag
            }
        }
        return PreferenceStore.getBoolean("Preference_Show_App_Hibernation_Prompt", false);
    }

    /**
     * Only a MyChartActivity can save. Any other activity returns without calling the listener, so
     * the listener gets no callback at all in that case.
     */
    @Override
    public void saveFileToDevice(FragmentActivity activity, ActivityResultLauncher launcher, String fileName,
            String mimeType, byte[] data, boolean openAfterSave, IOnDownloadFileListener listener) {
        if (activity instanceof MyChartActivity) {
            DeviceUtil.saveFile((MyChartActivity) activity, launcher, fileName, mimeType, data, openAfterSave, new DeviceUtil.SaveFileListener() {
                @Override
                public void onCancelled() {
                    listener.onCancelled();
                }

                @Override
                public void onFailure() {
                    listener.onFailure();
                }

                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }
            });
        }
    }

    @Override
    public void clearLoginTokens() {
        DeviceSettingsStore.clearLoginTokens();
    }

    @Override
    public Intent getPreferencesIntent(Context context) {
        if (!areAppPreferencesEnabled(context)) {
            return null;
        }
        return new Intent(context, MyChartPreferencesActivity.class);
    }

    @Override
    public Context wrapLocaleContextPlaceholderGuard(Context context) {
        return wrapContext(context);
    }

    @Override
    public PatientContext getPatientContext() {
        return FeatureFlags.getPatientContext();
    }

    @Override
    public void logAuditEvent(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String details, boolean flag) {
        AppNavigator.logAudit(new AuditLogEntry(logType, actionType, details, flag));
    }

    /**
     * Only a non-branded app whose custom server type is CUSTOM_SERVER_WEBSERVER gets a custom
     * server entry with fixed labels. Every other case returns null.
     */
    @Override
    public IPEPhonebookEntry getCustomServerPhonebookEntry(Context context) {
        if (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            return WebServer.createCustomServer(context, "Custom Server", "Username", "Password");
        }
        return null;
    }

    @Override
    public Intent getPasswordChangeExpireActivity(Context context) {
        return PasswordChangeActivity.makeIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiryRef);
    }

    /**
     * Re-syncs secondary login for each favorited org. Nothing happens when the authentication
     * component is not registered.
     */
    @Override
    public void syncFavoritedOrgs(Context context) {
        Optional.ofNullable(ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class))
                .ifPresent(api -> syncSecondaryLoginForFavorites(context, api));
    }

    private static void syncSecondaryLoginForFavorites(Context context, IAuthenticationComponentAPI api) {
        api.getFavoritedOrgs().forEach(entry -> syncSecondaryLoginForEntry(context, entry));
    }

    private static void syncSecondaryLoginForEntry(Context context, IPEPhonebookEntry entry) {
        BiometricHelper.syncSecondaryLogin(context, entry.getOrgId());
    }

    @Override
    public boolean hasUserViewedLocationOnboarding() {
        Context context = getAppContext();
        // If either location permission is already granted, the prompt is marked shown once and
        // stays shown.
        if (!PreferenceStore.getBoolean("Preference_Show_Location_Prompt", false) && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            markLocationPromptShown();
            return true;
        }
        // When neither location permission is granted, the stored flag decides, and it is false
        // until markLocationPromptShown runs.
        return PreferenceStore.getBoolean("Preference_Show_Location_Prompt", false);
    }

    /**
     * Without notification support, the prompt is marked shown and true is returned. With it, the
     * stored flag decides unless notifications are already enabled, in which case the flag is
     * written first.
     */
    @Override
    public boolean hasUserViewedNotificationsOnboarding() {
        if (!isBiometricEnabled()) {
            markNotificationPromptShown();
            return true;
        }
        // An empty NOTIFICATION permission group skips the prompt entirely: the prompt is marked
        // shown and true is returned.
        if (PermissionGroup.NOTIFICATION.getPermissions().length != 0 && isBiometricEnabled()) {
            if (!PreferenceStore.getBoolean("Preference_Show_Notification_Prompt", false)
                    && NotificationManagerCompat.from(getAppContext()).areNotificationsEnabled()) {
                markNotificationPromptShown();
                return true;
            }
            return PreferenceStore.getBoolean("Preference_Show_Notification_Prompt", false);
        }
        markNotificationPromptShown();
        return true;
    }

    @Override
    public boolean isEULAAccepted(Context context) {
        return canUseBiometrics(context);
    }

    @Override
    public boolean shouldSuppressNotificationsOnboarding(Context context) {
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Notifications_Onboarding);
    }

    @Override
    public boolean isSiteWideThemeOverridesEnabled() {
        return MyChartManager.isSiteWideThemeOverridesEnabled();
    }

    @Override
    public Drawable getSplashBackground() {
        return ResourcesCompat.getDrawable(getAppContext().getResources(), R.drawable.branding_splash_background, null);
    }

    @Override
    public void saveOrgPreference(String key, String value) {
        DeviceSettingsStore.saveOrgPreference(key, value);
    }

    /**
     * Blocks the calling thread for up to three seconds while waiting for the restriction status.
     * A timeout throws TimeoutException instead of returning false.
     */
    @Override
    public boolean isAppHibernationDisabled(Context context) throws InterruptedException, ExecutionException, TimeoutException {
        return PackageManagerCompat.getUnusedAppRestrictionsStatus(context).get(3L, TimeUnit.SECONDS) == UnusedAppRestrictionsConstants.DISABLED;
    }

    /**
     * Resets the navigator's session state first. Then a pending deep link is re-pended with the
     * push details attached, when those details are non-empty and a link is pending.
     */
    @Override
    public void onInitialLoginCompleted(Context context, AuthenticateResponse response, IPEPhonebookEntry entry,
            PushNotificationDetails details) {
        AppNavigator.sessionState.reset();
        if (details != null && details.notEmpty()) {
            IDeepLink link = DeepLinkManager.getPendingDeepLink();
            if (link != null) {
                DeepLinkManager.pendDeepLink(context, DeepLinkFactory.withPushNotificationDetails(link, details));
            }
        }
        // Only a WebServer entry is synced to the patient accounts. Any other entry type is
        // reported as an unexpected state, and no sync happens.
        if (entry instanceof WebServer) {
            PatientAccountSync.onInitialLogin(context, response, (WebServer) entry);
        } else {
            ErrorUtil.reportUnexpectedState();
        }
    }

    /**
     * After syncing, the person matched through getOrgSpecificValue is selected as the current
     * patient. Nothing is selected when there is no session, the session account id is empty, or
     * the match is not an IPEPatientIndex.
     */
    @Override
    public void onPatientsLoaded(List list) {
        PatientAccountSync.onPatientsLoaded(list);
        FeatureFlags session = FeatureFlags.getSession();
        if (session == null) {
            return;
        }
        String accountId = FeatureFlags.getSession().getAccountId();
        if (StringUtils.isNullOrEmpty(accountId)) {
            return;
        }
        // The session account id is passed in the organization-id position with
        // preferSessionAccount set, so session data decides first and the device value saved under
        // that id is the fallback.
        IPEPerson person = FeatureFlags.findPerson(getOrgSpecificValue(accountId, Boolean.TRUE));
        if (person instanceof IPEPatientIndex) {
            // Selects with a null context and false as the last flag.
            session.selectPatientIndex(null, ((IPEPatientIndex) person).getPatientIndex(), false);
        }
    }

    @Override
    public void onPatientsUpdated(List list, Context context) {
        PatientAccountSync.onPatientsUpdated(list, context);
    }

    @Override
    public boolean shouldHideToolBar() {
        return MyChartManager.shouldHideToolBar();
    }

    @Override
    public boolean isToolBarHidden() {
        // Asked by ComposableViewComponent for its body's top offset: none when toolbars are hidden.
        return shouldHideToolBar();
    }

    @Override
    public void performAsyncLoginTasks(Context context) {
        PreloginHelper.performAsyncLoginTasks(context);
    }

    @Override
    public boolean areAppPreferencesEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences);
    }

    @Override
    public void setHealthConnectSyncEnabled(boolean enabled) {
        HealthConnectUtils.setSyncEnabled(enabled);
    }

    @Override
    public int tryPasscodeLogin(Context context, String organizationId, String passcode) {
        return DeviceSettingsStore.tryPasscodeLogin(context, organizationId, passcode);
    }

    @Override
    public Date parseServerDate(String value) {
        return DateUtil.parseWithFormat(value, DateUtil.DateFormatType.SERVER_DATE);
    }

    @Override
    public void markAppHibernationPromptShown() {
        PreferenceStore.putBoolean("Preference_Show_App_Hibernation_Prompt", true);
    }

    @Override
    public void setSiteWideThemeOverrides(String overrides) {
        MyChartManager.setSiteWideThemeOverrides(overrides);
    }

    /**
     * The onboarding extra marks the new-passcode flow as part of onboarding for the activity that
     * receives it.
     */
    @Override
    public Intent getPasscodeOnboardingIntent(Context context) {
        Intent intent = PasscodeCapturedWorkflowView.makeIntent(context, PasscodeCapturedWorkflowView.PasscodeSettingType.New);
        intent.putExtra("PostLoginMyChartActivity#isOnboarding", true);
        return intent;
    }

    /**
     * Starts with two fixed tags, then adds a main-app-only tag and the application key when the
     * application API allows. For example, a registered API that is neither production nor
     * Epic-submitted, with key K, yields the fixed two tags, the main-app-only tag and K.
     */
    @Override
    public List getApplicationTags() {
        List list = new ArrayList<>();
        list.add("MYCHART");
        list.add("MYCHART ANDROID");
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // The main-app-only tag is added when the application API reports neither production nor
        // Epic-submitted.
        if (api != null && !api.isProduction() && !api.isEpicSubmittedApp()) {
            list.add("MYCHART ANDROID MAIN APP ONLY");
        }
        String applicationKey;
        if (api != null) {
            applicationKey = api.getApplicationKey();
        } else {
            applicationKey = null;
        }
        // An empty key, or a missing application API, adds no key tag.
        if (!StringUtils.isNullOrEmpty(applicationKey)) {
            list.add(applicationKey);
        }
        return list;
    }

    @Override
    public Intent getLocaleSettingsIntent(Context context, UserContext userContext) {
        return epic.mychart.android.library.components.ComponentActivity.makeIntent(context,
                LocaleSettingsHelper.newInstance(userContext));
    }

    @Override
    public void syncSecondaryLoginForOrg(Context context, String organizationId) {
        BiometricHelper.syncSecondaryLogin(context, organizationId);
    }

    /**
     * Cancellation and setup errors both report onFailed to the listener. Only the proceed path
     * starts enrollment, whose outcome then reaches the same listener through
     * EnableBiometricsCallback.
     */
    @Override
    public void enableBiometrics(IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        BiometricSetupHelper.promptEnableBiometrics(getAppContext(), () -> notifyBiometricsCancelled(listener),
                error -> onBiometricsSetupError(listener, error),
                () -> startBiometricEnrollment(listener));
    }

    public static Unit onBiometricsSetupError(IOnboardingComponentAPI.IOnEnableBiometricsListener listener,
            ErrorResponse error) {
        return notifyBiometricsFailed(listener, error);
    }

    private static Unit notifyBiometricsCancelled(IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        listener.onFailed();
        return null;
    }

    private static Unit notifyBiometricsFailed(IOnboardingComponentAPI.IOnEnableBiometricsListener listener,
            ErrorResponse error) {
        listener.onFailed();
        return null;
    }

    /**
     * Enrolls for the current server's org, or a null org when no server is selected, with false
     * as the second argument.
     */
    private Unit startBiometricEnrollment(IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        AccountSettingsHelper.enableBiometricLogin(WebServer.current != null ? WebServer.current.getOrgId() : null, false, new EnableBiometricsCallback(this, listener));
        return null;
    }

    /**
     * Expires every cookie currently visible for the https URL of the domain, then flushes the
     * cookie store. When no cookies are visible, it returns without writing anything.
     */
    @Override
    public void removeCookiesForDomain(String domain, boolean includeSubdomains) {
        CookieManager cookieManager = CookieManager.getInstance();
        String url = "https://" + domain;
        String cookies = cookieManager.getCookie(url);
        if (StringUtils.isNullOrEmpty(cookies)) {
            return;
        }
        // For example, "a=1; b=2" splits into "a=1" and " b=2"; the names "a" and "b" are trimmed,
        // and each is rewritten with an empty value and a past expiry date.
        for (String cookie : cookies.split(";")) {
            String expired = cookie.split("=")[0].trim() + "=; expires=Wed, 30 Dec 2015 23:59:59 GMT;";
            cookieManager.setCookie(url, expired);
            if (includeSubdomains) {
                // With includeSubdomains set, a second expired copy adds a leading-dot domain
                // attribute so that the cookie set for subdomains is replaced as well.
                cookieManager.setCookie(url, expired + " domain=." + domain + ";");
            }
        }
        cookieManager.flush();
    }

    @Override
    public void resetSecondaryLogin(Context context, String orgId) {
        BiometricHelper.clearSecondaryLogin(context, orgId);
    }

    @Override
    public boolean isPushNotificationSetupComplete(Context context) {
        return PushNotificationUtil.isDeviceRegistered(DeviceSettingsStore.getDevice());
    }

    @Override
    public void onLoginCompleted() {
        registerPushToken();
    }

    /**
     * Clears the cached alerts first, then asks the home page to refresh when that component is
     * registered.
     */
    @Override
    public void refreshAlertsAndHomePageFeed(Context context) {
        clearCachedData(context);
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageAPI != null) {
            homePageAPI.refreshHomePage(context);
        }
    }

    @Override
    public String getBrandName() {
        return getAppName(getAppContext());
    }

    @Override
    public void handleWebViewRequest() {
        // A request from the page counts as user activity.
        refreshSession();
    }

    @Override
    public boolean isSessionManagerReady() {
        return isInitialized();
    }

    @Override
    public boolean isWebViewKeepAliveOnHeadlessEnabled() {
        return !isHeadlessAuthDisabled();
    }

    /**
     * Needs notification support, and also needs the self-submitted branding not to suppress
     * notifications onboarding.
     */
    @Override
    public boolean isPushNotificationSetupEnabled() {
        return isBiometricEnabled() && !shouldSuppressNotificationsOnboarding(getAppContext());
    }

    @Override
    public boolean keepsSecondaryLoginOnFailure() {
        // Without the secondary login feature there is nothing to reset.
        return !isSecondaryLoginFeatureAvailable();
    }

    @Override
    public void onLoginAuthenticated() {
        IdleTimer.start();
    }

    @Override
    public void clearLoginProgress() {
        AppNavigator.sessionState.reset();
    }

    @Override
    public void resetLoginState(Context context) {
        IdleTimer.cancel();
    }

    /**
     * False when no server is selected; otherwise the device store decides from the current
     * server's org id.
     */
    @Override
    public boolean isRecentOrganizationSaved() {
        return WebServer.current != null && DeviceSettingsStore.isOrgSavedOnDevice(WebServer.current.getOrgId());
    }

    /**
     * Saves only the entry's org id on the device.
     */
    @Override
    public void saveRecentOrganization(Context context, IPEPhonebookEntry phonebookEntry) {
        DeviceSettingsStore.addSavedOrg(context, phonebookEntry.getOrgId());
    }

    @Override
    public void prepareForOrgJump(Context context) {
        // The session of the organization being left ends here, as at logout.
        WebSessionManager.endWebSession(context, true);
        // The steps run in order: the web session ends, the idle timer is cancelled, cached alerts
        // are cleared, the current user is set to null and the default theme is applied.
        clearSession();
        clearCachedData(context);
        FeatureFlags.setCurrentUser(null);
        PEThemeProvider.setTheme(getTheme());
    }

    /**
     * Performs the same teardown as prepareForOrgJump and then calls onLogoutComplete
     * synchronously. The listener must not be null.
     */
    @Override
    public void logout(Context context, IApplicationComponentAPI.LogoutListener listener) {
        prepareForOrgJump(context);
        listener.onLogoutComplete();
    }

}
