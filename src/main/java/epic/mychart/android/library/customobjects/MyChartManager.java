/*
 * Holds the module's global settings as static state with static and instance accessors. Once
 * applicationContext is set, every build flag and branding string is read from resources through
 * it; getMyChartManager and those readers throw IllegalStateException before then. Preferences are
 * kept in PreferenceStore under the keys declared here, so the instance holds no state of its own
 * and the singleton only groups the instance accessors. A change to a developer preference is
 * followed by one of the broadcast methods, which send a local broadcast and, for server and
 * phonebook changes, clear the phonebook cache first. logoutOnResume hooks the application's
 * activity lifecycle to sign the user out once they return.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import android.os.Bundle;
import android.util.Log;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIGlobalsKt;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * The app-wide state of the MyChart module: the application and its context (set by the
 * Application when it starts), the kind of build from the app configuration (res/values/config.xml),
 * and the developer and user preference keys with the settings read from them.
 */
public class MyChartManager {

    /** Set by the Application at start. */
    public static Application application;
    /** Set by the Application at start; the stores and the build flags read through it. */
    public static Context applicationContext;

    // Preference keys (PreferenceStore).
    public static final String sPrefKeyCustomServerUrl = "wp_key_preferences_custom_server_url";
    public static final String sPrefKeyAllowAllLocales = "wp_key_preferences_allow_all_locales";
    public static final String sPrefKeyEnableSearch = "wp_key_preferences_enable_search";
    public static final String sPrefKeyAppReviewMode = "wp_key_preferences_app_review_mode";
    public static final String sPrefKeyDemoMode = "wp_key_preferences_demo_mode";
    public static final String sPrefKeySaveUsernameDisabledSwitch = "wp_key_preferences_save_username_disabled";
    public static final String sPrefKeyHealthDataSyncingLogs = "wp_key_preferences_health_data_syncing_logs";
    public static final String sPrefKeyHealthConnect = "wp_key_preferences_health_connect";
    public static final String sPrefKeyEnableWebViewCacheKey = "wp_key_preferences_enable_webview_cache";
    public static final String sPrefKeyUseLegacyAuthentication = "wp_key_preferences_use_legacy_authentication";
    public static final String sPrefKeyDisableLoggingOfMismatchedResponses = "wp_key_preferences_disable_logging_of_mismatched_responses";
    /**
     * These private keys are read and written only through the accessors below.
     */
    private static final String sPrefKeyCustomServerEnabled = "wp_key_preferences_custom_server_enabled";
    private static final String sPrefKeyScreenshotsEnabled = "wp_key_preferences_screenshots_enabled";
    private static final String sPrefKeySiteWideThemeOverrides = "wp_key_preferences_site_wide_theme_overrides";
    private static final String sPrefKeySiteWideThemeOverridesValue = "wp_key_preferences_site_wide_theme_overrides_value";

    /** The extra of the main screen's intent that carries the deep link to open after login. */
    public static final String EXTRA_LAUNCH_DEEP_LINK = "DeepLinkMainActivity_launchDeepLink";

    // Local broadcasts sent when a developer preference changes what the app talks to or shows.
    public static final String ACTION_INTERNAL_PHONEBOOK_CHANGED = "epic.mychart.android.library.customobjects.MyChartManager#ACTION_INTERNAL_PHONEBOOK_CHANGED";
    /**
     * Each action is sent by the matching broadcast method below.
     */
    public static final String ACTION_CUSTOM_SERVER_STATUS_CHANGED = "epic.mychart.android.library.customobjects.MyChartManager#ACTION_CUSTOM_SERVER_STATUS_CHANGED";
    public static final String ACTION_APP_REVIEW_MODE_CHANGED = "epic.mychart.android.library.customobjects.MyChartManager#ACTION_APP_REVIEW_MODE_CHANGED";
    public static final String ACTION_DEMO_MODE_CHANGED = "epic.mychart.android.library.customobjects.MyChartManager#ACTION_DEMO_MODE_CHANGED";

    /**
     * Created lazily by getMyChartManager and never reset.
     */
    private static MyChartManager myChartManager;

    private MyChartManager() {
    }

    /**
     * @return The manager instance.
     * @throws IllegalStateException before applicationContext is set.
     */
    public static synchronized MyChartManager getMyChartManager() {
        // Checked on every call, not only the first, so the method throws whenever
        // applicationContext is null, even after the instance exists.
        requireApplicationContext();
        if (myChartManager == null) {
            myChartManager = new MyChartManager();
        }
        return myChartManager;
    }

    /**
     * Signs the user out (through the host application's logout) when the app next comes back to
     * an activity, such as after an external link it opened.
     */
    public static void logoutOnResume() {
        // Without an Application nothing is registered, so no logout is scheduled.
        if (application == null) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Set by the first pause after registration, so a resume that comes before any pause
            // (an activity already on screen) is ignored.
            private boolean paused;

            @Override
            public void onActivityPaused(Activity activity) {
                paused = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!paused) {
                    return;
                }
                // The callback is unregistered before logging out, so the logout runs only once,
                // on the first resume after a pause. For example, opening a browser pauses the
                // activity, and coming back resumes it and signs the user out.
                application.unregisterActivityLifecycleCallbacks(this);
                IApplicationComponentAPI api = ComponentAPIGlobalsKt.getApplicationComponentAPI();
                // When no application component API is available, the callback is still removed
                // and no logout happens.
                if (api != null) {
                    api.logout(activity, () -> Log.i("MyChartManager", "Logged out on resume"));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static Context requireApplicationContext() {
        if (applicationContext == null) {
            // Every resource-based reader goes through this check, so the failure shows at the
            // first use rather than as a null dereference later.
            throw new IllegalStateException("MyChartManager used before applicationContext was set");
        }
        return applicationContext;
    }

    /**
     * @return True when the developer setting points the app at a custom server or phonebook.
     */
    public boolean isCustomServerEnabled() {
        // This is only the flag; the address is kept under its own key, so a URL can stay stored
        // while the custom server is off.
        return PreferenceStore.getBoolean(sPrefKeyCustomServerEnabled);
    }

    /** Turns the custom server on or off; a branded app always uses its own server. */
    public void setCustomServerEnabled(Context context, boolean enabled) {
        // A branded build ignores the request, and the stored flag keeps its previous value.
        if (!isBrandedApp()) {
            PreferenceStore.putBoolean(sPrefKeyCustomServerEnabled, enabled);
        }
    }

    /**
     * @return The custom server or phonebook URL as entered in the preferences; null if never set.
     */
    public String getCustomServerUrlValue() {
        return PreferenceStore.getString(sPrefKeyCustomServerUrl);
    }

    public void setCustomServerUrlValue(String customServerUrl) {
        PreferenceStore.putString(sPrefKeyCustomServerUrl, customServerUrl);
    }

    /**
     * @return True for a build made for one organization from the Branding_* resources; false for
     * the app that lists organizations from the phonebook.
     */
    public static boolean isBrandedApp() {
        // Read from resources on each call, so the value comes from the build's configuration and
        // never from the preferences.
        return requireApplicationContext().getResources().getBoolean(R.bool.wp_config_branded_app);
    }

    /**
     * @return True for a branded app that its organization publishes itself.
     */
    public static boolean isSelfSubmittedApp() {
        // Both this and the next method require a branded build and split on the same
        // self-submitted flag. A branded build with the flag true is self-submitted, one with the
        // flag false is the other kind, and a non-branded build is neither.
        return isBrandedApp() && requireApplicationContext().getResources().getBoolean(R.bool.wp_config_self_submitted_app);
    }

    /**
     * @return True for a branded app that the app vendor publishes for its organization. The
     * phonebook app is neither this nor self-submitted.
     */
    public static boolean isEpicSubmittedApp() {
        return isBrandedApp() && !requireApplicationContext().getResources().getBoolean(R.bool.wp_config_self_submitted_app);
    }

    /**
     * @return The "disable saving usernames" preference.
     */
    public static boolean isSaveUsernameDisabled() {
        return PreferenceStore.getBoolean(sPrefKeySaveUsernameDisabledSwitch);
    }

    /**
     * @return The app review mode preference: sign-in goes to the fixed review server.
     */
    public static boolean isAppReviewModeEnabled() {
        return PreferenceStore.getBoolean(sPrefKeyAppReviewMode);
    }

    /**
     * @return The demo mode preference.
     */
    public static boolean isDemoModeEnabled() {
        return PreferenceStore.getBoolean(sPrefKeyDemoMode);
    }

    /**
     * @return True when screenshots of the app's screens are allowed (off by default: the screens
     * show health data).
     */
    public boolean isScreenshotEnabledInternal() {
        return PreferenceStore.getBoolean(sPrefKeyScreenshotsEnabled);
    }

    /** Stores the screenshot setting and applies it to the activity's window (FLAG_SECURE). */
    public void setScreenshotEnabledInternal(Activity activity, boolean enabled) {
        PreferenceStore.putBoolean(sPrefKeyScreenshotsEnabled, enabled);
        // Only this activity's window is changed. FLAG_SECURE keeps the window's content out of
        // screenshots and non-secure displays, and clearing it allows them.
        if (enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * @return The "site-wide theme overrides" developer preference.
     */
    public static boolean isSiteWideThemeOverridesEnabled() {
        return PreferenceStore.getBoolean(sPrefKeySiteWideThemeOverrides);
    }

    public static void setSiteWideThemeOverridesEnabled(boolean enabled) {
        PreferenceStore.putBoolean(sPrefKeySiteWideThemeOverrides, enabled);
    }

    /** The site-wide theme overrides as last stored; null when none were set. */
    public static String getSiteWideThemeOverrides() {
        return PreferenceStore.getString(sPrefKeySiteWideThemeOverridesValue);
    }

    /** Stores the site-wide theme overrides; null removes them. */
    public static void setSiteWideThemeOverrides(String overrides) {
        if (overrides == null) {
            PreferenceStore.remove(sPrefKeySiteWideThemeOverridesValue);
        } else {
            PreferenceStore.putString(sPrefKeySiteWideThemeOverridesValue, overrides);
        }
    }

    /** @return The app id of a branded build (Branding_App_ID), trimmed. */
    public static String getAppId() {
        // trim drops surrounding whitespace from the resource, so a value made only of spaces
        // gives an empty string; the two readers below behave the same way.
        return requireApplicationContext().getString(R.string.Branding_App_ID).trim();
    }

    /** @return The key that names this build to the servers (Branding_Application_Key); empty when it has none. */
    public static String getApplicationKey() {
        return requireApplicationContext().getString(R.string.Branding_Application_Key).trim();
    }

    /** @return The address of the organization's privacy policy (Branding_Privacy_Policy_URL); empty when it has none. */
    public static String getPrivacyPolicyURL() {
        return requireApplicationContext().getString(R.string.Branding_Privacy_Policy_URL).trim();
    }

    /** @return True when the screens offer a logout button (Branding_Enable_Logout_Button). */
    public static boolean shouldEnableLogoutButton() {
        return requireApplicationContext().getResources().getBoolean(R.bool.Branding_Enable_Logout_Button);
    }

    /** @return True when the screens are shown without their toolbar (Branding_Hide_ToolBar). */
    public static boolean shouldHideToolBar() {
        return requireApplicationContext().getResources().getBoolean(R.bool.Branding_Hide_ToolBar);
    }

    /**
     * The intent of the app's main screen, the launcher activity of the package, brought to the
     * front with the deep link (if any) to open in EXTRA_LAUNCH_DEEP_LINK. Null when the package has
     * no launcher activity.
     */
    public static Intent getMainActivityIntentInternal(Context context, IDeepLink deepLink) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        // CLEAR_TOP finishes the activities above an existing instance of the main screen, and
        // SINGLE_TOP hands that instance the intent through onNewIntent instead of creating a new
        // one, so the deep link reaches the screen that is already running.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Without a deep link the intent carries no EXTRA_LAUNCH_DEEP_LINK extra, so whatever
        // reads it must allow the extra to be absent.
        if (deepLink != null) {
            intent.putExtra(EXTRA_LAUNCH_DEEP_LINK, deepLink);
        }
        return intent;
    }

    /** Drops the cached phonebook and tells the app that the custom phonebook changed, so the organizations are loaded again. */
    public static void broadcastInternalPhonebookChanged(Context context) {
        // The cache is cleared before the broadcast goes out, so any reload the broadcast triggers
        // cannot be served the old list.
        PhonebookManager.clearCache();
        BroadcastManager.sendLocalBroadcast(context, ACTION_INTERNAL_PHONEBOOK_CHANGED);
    }

    /** Drops the cached phonebook and tells the app that the custom server changed between a web server and none. */
    public static void broadcastCustomServerStatusChanged(Context context) {
        PhonebookManager.clearCache();
        BroadcastManager.sendLocalBroadcast(context, ACTION_CUSTOM_SERVER_STATUS_CHANGED);
    }

    /**
     * Unlike the server and phonebook broadcasts, this method and the next leave the phonebook
     * cache as it is.
     */
    public static void broadcastAppReviewModeChanged(Context context) {
        BroadcastManager.sendLocalBroadcast(context, ACTION_APP_REVIEW_MODE_CHANGED);
    }

    public static void broadcastDemoModeChanged(Context context) {
        BroadcastManager.sendLocalBroadcast(context, ACTION_DEMO_MODE_CHANGED);
    }

    /**
     * @return The app's label as the launcher shows it.
     */
    public static String getApplicationName(Context context) {
        // loadLabel uses the application's label and falls back to the package name when there is
        // none.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
