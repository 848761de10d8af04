package epic.mychart.android.library.general;

import com.brivitra.patientengagement.authentication.login.models.MyChartUser;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;

/**
 * The signed-in user whose feature sets decide which features are available.
 */
public final class FeatureFlags {

    private static MyChartUser currentUser;
    private static final FeatureFlags CURRENT = new FeatureFlags();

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

    /** The flags of the signed-in session, or null when nobody is signed in. */
    public static FeatureFlags getCurrent() {
        return currentUser == null ? null : CURRENT;
    }

    /** The person these flags belong to: the signed-in user. */
    public MyChartUser getPerson() {
        return currentUser;
    }

    public static void setCurrentUser(MyChartUser user) {
        currentUser = user;
    }
}
