package epic.mychart.android.library.utilities;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The date after which this build of the app stops signing users in, as the app's own configuration
 * gives it (empty: the build does not expire).
 */
public final class ExpirationSettings {

    private ExpirationSettings() {
    }

    public static boolean hasExpirationDate() {
        return !getExpirationDate().trim().isEmpty();
    }

    public static String getExpirationDate() {
        return MyChartManager.applicationContext.getString(R.string.wp_config_expiration_date);
    }
}
