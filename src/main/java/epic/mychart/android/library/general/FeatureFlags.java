package epic.mychart.android.library.general;

import com.brivitra.patientengagement.authentication.login.models.MyChartUser;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;

/**
 * The signed-in user whose feature sets decide which features are available.
 */
public final class FeatureFlags {

    private static MyChartUser currentUser;

    private FeatureFlags() {
    }

    /** The signed-in user, or null when nobody is signed in. */
    public static MyChartUser getCurrentUser() {
        return currentUser;
    }

    /** Fully authenticated while a user is signed in, else not authenticated. */
    public static WPAPIAuthenticationStatus getAuthenticationStatus() {
        return currentUser == null ? WPAPIAuthenticationStatus.NOT_AUTHENTICATED : WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
    }

    public static void setCurrentUser(MyChartUser user) {
        currentUser = user;
    }
}
