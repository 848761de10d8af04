/*
 * Static helpers the login calls around sign-in. Each one either does its work and answers through
 * a success-flagged local broadcast or a callback, or only stores a listener in a static field.
 * Branding and custom wording both depend on WebServer.current, so they succeed only once a server
 * is current. The session tasks start the idle timer and always report success.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.timer.IdleTimer;

/**
 * The work the app does around a sign-in: the organization's wording and branding, the terms,
 * and what opens once the user is signed in.
 */
public final class PreloginHelper {

    /**
     * Local broadcast actions that tell the login a group of tasks has finished; the strings must
     * match what the login listens for.
     */
    private static final String ACTION_BRANDING_SETTINGS_TASKS_COMPLETE =
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_BRANDING_SETTINGS_TASKS_COMPLETE";
    private static final String ACTION_MY_CHART_REF_TASKS_COMPLETE =
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE";

    private static IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener termsConditionsListener;
    private static boolean termsConditionsPreload;
    private static IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener acceptTermsListener;
    private static IOnboardingComponentAPI.IOnDeactivateAccountListener deactivateAccountListener;

    /**
     * No instances; every member is static.
     */
    private PreloginHelper() {
    }

    /** Takes the organization's wording from the current server's options; false without a server. */
    public static void loadCustomStrings(Consumer<Boolean> onComplete) {
        WebServer server = WebServer.current;
        if (server != null) {
            // Only options named exactly like a StringType and holding text are kept; an option
            // under a type's name with a number value is skipped. The EnumMap keeps the types in
            // declaration order.
            Map<CustomStrings.StringType, String> strings = new EnumMap<>(CustomStrings.StringType.class);
            for (CustomStrings.StringType type : CustomStrings.StringType.values()) {
                Object value = server.getOptions().get(type.name());
                if (value instanceof String) {
                    strings.put(type, (String) value);
                }
            }
            // The wording is replaced only when there is a server; with none, the earlier wording
            // stays.
            CustomStrings.setCustomStrings(strings);
        }
        // Called on every path, synchronously, before this method returns.
        onComplete.accept(server != null);
    }

    /** The branding comes with the current server: the login goes on once there is one. */
    public static void performLoadingBrandingTasks(Context context) {
        // Reports failure while no server is current.
        sendStepComplete(context, ACTION_BRANDING_SETTINGS_TASKS_COMPLETE, WebServer.current != null);
    }

    /** Starts the inactivity timer of the new session and lets the login go on. */
    public static void performAsyncLoginTasks(Context context) {
        // The idle timer starts before the login is told to go on.
        IdleTimer.start();
        sendStepComplete(context, ACTION_MY_CHART_REF_TASKS_COMPLETE, true);
    }

    private static void sendStepComplete(Context context, String action, boolean succeeded) {
        // Every completion broadcast carries the same success extra, which the login reads.
        BroadcastManager.sendLocalBroadcast(context, new Intent(action).putExtra(LoginHelper.EXTRA_STEP_SUCCEEDED, succeeded));
    }

    /**
     * A finished login opens the app's main screen; a login that goes on through MyChart Central
     * (withCentral) opens it when the access-token login that follows finishes. False when it could not.
     */
    public static boolean handleLoginCompleted(Context context, boolean withCentral) {
        // A null context is the only case that fails before withCentral is looked at.
        if (context == null) {
            return false;
        }
        if (withCentral) {
            return true;
        }
        Intent intent = MyChartManager.getMainActivityIntentInternal(context, null);
        if (intent == null) {
            return false;
        }
        // NEW_TASK lets a context that is not an activity start the main screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /** Keeps the listener that hears the organization's terms, and whether they are only preloaded. */
    public static void loadOrgTermsConditions(boolean isPreload, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener) {
        // Each call replaces the earlier listener and flag, so only the latest request is kept.
        termsConditionsPreload = isPreload;
        termsConditionsListener = listener;
    }

    public static void setAcceptTermsListener(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener) {
        acceptTermsListener = listener;
    }

    public static void setDeactivateAccountListener(IOnboardingComponentAPI.IOnDeactivateAccountListener listener) {
        deactivateAccountListener = listener;
    }

    /** Pends the epichttp:// deep link with this id to open once the new user has signed in. */
    public static void pendPostSignupDeepLink(Context context, String deepLinkId) {
        IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (api == null || deepLinkId == null || deepLinkId.trim().isEmpty()) {
            return;
        }
        IDeepLink link = api.getDeepLink(Uri.parse("epichttp://" + deepLinkId.trim()));
        if (link != null) {
            DeepLinkManager.pendDeepLink(context, link);
        }
    }
}
