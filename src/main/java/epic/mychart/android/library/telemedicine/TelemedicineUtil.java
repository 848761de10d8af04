/*
 * Answers whether video visits are open to the signed-in person by checking one security point on
 * the person that FeatureFlags holds as current.
 */
package epic.mychart.android.library.telemedicine;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;

import epic.mychart.android.library.general.FeatureFlags;

/**
 * Whether video visits can be used here.
 */
public final class TelemedicineUtil {

    private TelemedicineUtil() {
    }

    /** True when the signed-in person holds the TELEMEDICINE security point. */
    public static boolean isTelemedicineAvailable() {
        return MyChartPerson.hasSecurityPoint("TELEMEDICINE", FeatureFlags.getCurrentPerson());
    }
}
