package epic.mychart.android.library.general;

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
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

    /** The signed-in user becomes the logged-in one; the user signed in before no longer is. */
    public static void setCurrentUser(MyChartUser user) {
        if (currentUser != null && currentUser != user) {
            currentUser.setLoggedIn(false);
        }
        currentUser = user;
        if (user != null) {
            user.setLoggedIn(true);
        }
    }

    /** The patient whose data is shown: the first the signed-in user may access, or null. */
    public static MyChartPatient getCurrentPatient() {
        MyChartUser user = currentUser;
        if (user == null || user.getPatientData().isEmpty()) {
            return null;
        }
        return user.getPatientData().get(0);
    }
}
