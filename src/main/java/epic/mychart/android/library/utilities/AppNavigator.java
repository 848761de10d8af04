/*
 * Gathers static helpers for leaving the current screen: opening outside links, restarting the app
 * from its launch activity, opening the login screen and opening the app's store page. It also
 * keeps one piece of shared screen state, whether an alert fragment is showing, in a SessionState
 * object. That object's field is volatile, so every thread reads the latest value. The remaining
 * helpers read a configuration flag, decode Base64 and write audit lines to the log.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.springboard.CustomFeature;

/**
 * What the app can navigate to.
 */
public final class AppNavigator {

    private AppNavigator() {
    }

    /**
     * @return True if this build offers the H2G (linked organization) actions, as set by the
     * app configuration resource wp_config_h2g_actions_available. False before the application
     * context is set.
     */
    public static boolean isH2GActionsAvailable() {
        Context context = MyChartManager.applicationContext;
        return context != null && context.getResources().getBoolean(R.bool.wp_config_h2g_actions_available);
    }

    /**
     * @return The bytes of Base64 text from the server (such as an arrival barcode image), or null
     * for blank or malformed text.
     */
    public static byte[] decodeBytes(String base64) {
        // Null, empty and whitespace-only text all give null rather than an empty array.
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first. Base64.decode throws
            // IllegalArgumentException on bad input, and that becomes null.
            return Base64.decode(base64.trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Opens a feature link that the app does not show itself (tel:, mailto:, other apps' links)
     * in whichever app handles it; with forResult the answer comes back to the activity under
     * the request code.
     *
     * @return false when no app on the device handles the link
     */
    public static boolean openFeature(Activity activity, Uri uri, String featureName, boolean forResult, int requestCode,
                                      CustomFeature.WPFeatureType featureType) {
        if (activity == null || uri == null) {
            return false;
        }
        // A plain ACTION_VIEW intent lets the system pick the app for the link's scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            if (forResult) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** What the app's screens show during one sign-in; reset when a user signs in. */
    public static final SessionState sessionState = new SessionState();

    public static final class SessionState {
        /**
         * The field is volatile because the flag can be set and read from different threads
         * without a lock.
         */
        private volatile boolean presentingAlertFragment;

        public void reset() {
            // Clearing the flag keeps a value left by the previous session from carrying over.
            presentingAlertFragment = false;
        }
    }

    /** Whether an alert fragment is on screen now, as its presenter reported. */
    public static boolean isPresentingAlertFragment() {
        return sessionState.presentingAlertFragment;
    }

    /** Called by whoever shows (true) or dismisses (false) an alert fragment. */
    public static void setPresentingAlertFragment(boolean presenting) {
        sessionState.presentingAlertFragment = presenting;
    }

    /** Writes the entry to the device's audit log. */
    public static void logAudit(AuditLogEntry entry) {
        Log.i("Audit", entry.toString());
    }

    /**
     * Starts the app again from its launch screen in a fresh task, signing the user out first
     * when asked, then runs the given work.
     */
    public static void restartApp(Context context, boolean signOut, Runnable then) {
        if (signOut) {
            // Clearing the current user is the whole sign-out done here.
            FeatureFlags.setCurrentUser(null);
        }
        // CLEAR_TASK together with NEW_TASK drops every activity in the app's task, so nothing is
        // left on the back stack behind the launch screen.
        startLauncher(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (then != null) {
            // This runs right after the start request, since startActivity does not wait for the
            // launch screen to appear.
            then.run();
        }
    }

    /** Opens the login screen: the app's launch screen on top of whatever is shown. */
    public static void openLoginScreen(Context context) {
        // With CLEAR_TOP, an existing launch activity in the task is brought forward and the
        // activities above it are closed, instead of a new copy being stacked.
        startLauncher(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static void startLauncher(Context context, int flags) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launch intent, nothing is started.
        if (intent != null) {
            context.startActivity(intent.addFlags(flags));
        }
    }

    /** Opens this app's page in the Play Store app, or on the Play Store website without it. */
    public static void launchPlayStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
