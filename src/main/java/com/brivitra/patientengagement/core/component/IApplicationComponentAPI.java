/*
 * Gathers behind one interface what the other components need from the host app. As an
 * IComponentAPI it can be kept in ComponentAPIProvider and fetched by this type. It mixes
 * read-only queries (theme, locales, build and mode flags, the signed-in user and patient) with
 * calls that change app state (logout, restart, org jump, switching person, login progress,
 * session timing). Because many components call it, changing a signature here reaches all of them.
 */
package com.brivitra.patientengagement.core.component;

import com.brivitra.patientengagement.core.session.PatientContext;

import android.app.Application;
import android.content.Context;

import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Component API of the host application: what the other components ask of the app as a whole.
 */
public interface IApplicationComponentAPI extends IComponentAPI {

    /** The app's default theme. */
    IPETheme getTheme();

    /** Whether the background web session may be configured (ping interval, direct URLs, session clearing). */
    boolean isSessionManagerReady();

    /** Whether background web sessions run; also shows the session's debug description. */
    boolean isEnabledDebuggingSession();

    /** Whether a headless-auth session keeps only the main keep-alive ping, without the classic one. */
    boolean isWebViewKeepAliveOnHeadlessEnabled();

    /**
     * Unlike the methods that are handed a Context, this gives one that the host itself supplies.
     */
    Context getAppContext();

    /** The app's own URL scheme, sent to the server so its links can come back to the app. */
    String getUrlScheme();

    /** The brand name the server shows for this app. */
    String getBrandName();

    /** The locale the app's screens are shown in. */
    PELocale getUiLocale();

    /** Whether the host finished starting up. */
    boolean isInitialized();

    /** Whether the app is locked to one organization. */
    boolean isLocked();

    /** Gets the app ready to sign in to another organization through an org jump. */
    void prepareForOrgJump(Context context);

    /** Signs the user out of the app; the listener hears when that is done. */
    void logout(Context context, LogoutListener listener);

    /** Hears that a {@link #logout(Context, LogoutListener)} is done. */
    interface LogoutListener {
        /**
         * Runs once the sign-out started by logout(Context, LogoutListener) is done. Work that
         * needs the user gone belongs here, not right after the logout call.
         */
        void onLogoutComplete();
    }

    /** The signed-in user, or null. */
    UserContext getUserContext();

    /** True when this build is past its expiration date: no login may start. */
    boolean isTestLibraryExpired();

    void clearLoginProgress();

    void resetLoginState(Context context);

    /** Whether a failed device-token login keeps the organization's secondary login. */
    boolean keepsSecondaryLoginOnFailure();

    void onLoginAuthenticated();

    /**
     * Asked together with saveRecentOrganization below, which takes the phonebook entry to
     * remember.
     */
    boolean isRecentOrganizationSaved();

    void saveRecentOrganization(Context context, IPEPhonebookEntry phonebookEntry);

    boolean isPushNotificationSetupEnabled();

    /** Whether this is a production build; passkeys and other test features stay off in production. */
    boolean isProduction();

    /** Whether the app runs in demo mode (the demo organizations are the user's favourites). */
    boolean isDemoModeEnabled();

    /** Whether saving the username is turned off, so the login forgets saved usernames. */
    boolean isSaveUsernameDisabled();

    /** The id of the organization the user is signed in to, or null. */
    String getCurrentOrg();

    // ---- asked by MyChartWebViewFragment

    /** Whether MyChart pages may be printed. */
    boolean isPrintingAvailable();

    /** The app's build number; the public pages of this version (privacy policy) are found by it. Null or empty when unknown. */
    String getBuildNumber();

    /** The patient whose data is shown, or null. */
    PatientContext getPatientContext();

    /** A MyChart page asked the app for something (the page's applicationRequest()). */
    void handleWebViewRequest();

    // ---- asked by TitledWebViewActivity

    /** Ends the user's app session (a video visit page runs without it). */
    void logout();

    /** Starts the user's app session again, as after activity. */
    void refreshSession();

    /** Stops timing the user's app session while a page drives it. */
    void clearSession();

    Application getApplication();

    ApplicationType getApplicationType();

    /** The app's key. */
    String getApplicationKey();

    /** Whether Epic submitted this build to the store. */
    boolean isEpicSubmittedApp();

    /** Whether nobody is signed in. */
    boolean isNotAuthenticated();

    String getAppName(Context context);

    /** Restarts the app, then runs the runnable. */
    void restartApp(Context context, Runnable run);

    void onLogin(Context context);

    void switchPerson(Context context, IPEPerson person);

    String getLaunchScheme(Context context);

    boolean isAppReviewModeEnabled();

    boolean isCurrentServerDotNetOnly();

    boolean shouldEnableLogoutButton();

    boolean shouldHideToolBar();

    String getDeviceId();

    /**
     * Takes a context, unlike getCurrentOrg, which gives the organization signed in to now.
     */
    String getSavedOrgId(Context context);

    /**
     * Five separate locale values follow. recomputeLocales needs a context to work them out again,
     * and getLocaleDebugDescription reports them as text.
     */
    PELocale getLocale();

    PELocale getPreferredLocale();

    PELocale getFallbackLocale();

    PELocale getDisplayLocale();

    PELocale getLocaleOverride();

    /** The locale settings as debug text. */
    String getLocaleDebugDescription(Context context, boolean isRtl);

    void recomputeLocales(Context context);

    Context wrapContext(Context context);

    Context wrapLocaleContextPlaceholderGuard(Context context);

    /**
     * The overrides are one String, read by getSiteWideThemeOverrides and replaced whole by
     * setSiteWideThemeOverrides; whether they are enabled is asked separately here.
     */
    boolean isSiteWideThemeOverridesEnabled();

    String getSiteWideThemeOverrides();

    void setSiteWideThemeOverrides(String overrides);
}
