package epic.mychart.android.library.utilities;

import android.content.Context;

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
}
