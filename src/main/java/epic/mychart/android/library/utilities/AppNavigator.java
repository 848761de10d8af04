package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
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
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        try {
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

    private static volatile boolean presentingAlertFragment;

    /** Whether an alert fragment is on screen now, as its presenter reported. */
    public static boolean isPresentingAlertFragment() {
        return presentingAlertFragment;
    }

    /** Called by whoever shows (true) or dismisses (false) an alert fragment. */
    public static void setPresentingAlertFragment(boolean presenting) {
        presentingAlertFragment = presenting;
    }
}
