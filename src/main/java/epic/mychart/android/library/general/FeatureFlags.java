package epic.mychart.android.library.general;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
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

    /** The person whose security points apply now: the signed-in user, or null when nobody is. */
    public static MyChartPerson getCurrentPerson() {
        return currentUser;
    }

    /** Whether the signed-in user's organization offers this 2019 service; false when nobody is signed in. */
    public static boolean isServiceAvailable(EpicServicesAvailable2019 service) {
        return currentUser != null && currentUser.getAvailable2019Features().contains(service);
    }

    /** The signed-in user becomes the logged-in one; the user signed in before no longer is. */
    /** The flags of the signed-in session, or null when nobody is signed in. */
    public static FeatureFlags getCurrent() {
        return currentUser == null ? null : CURRENT;
    }

    /** The person these flags belong to: the signed-in user. */
    public MyChartUser getPerson() {
        return currentUser;
    }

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

    /** Whether the signed-in user's organization offers this 2017 service; false when nobody is signed in. */
    public static boolean isServiceAvailable(EpicServicesAvailable2017 service) {
        return currentUser != null && currentUser.getAvailable2017Features().contains(service);
    }

    /** Whether the signed-in user may report arrival for appointments (security point ECHECKIN_ARRIVAL). */
    public static boolean isArrivalFeatureEnabled() {
        return currentUser != null && currentUser.hasSecurityPoint("ECHECKIN_ARRIVAL");
    }
}
