package epic.mychart.android.library.utilities;

import android.content.Context;
import android.util.Base64;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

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
}
