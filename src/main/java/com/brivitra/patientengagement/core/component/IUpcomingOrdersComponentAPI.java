package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * patientConnected is passed as a String rather than a boolean. This signature does not limit
 * which values it may hold.
 */
public interface IUpcomingOrdersComponentAPI extends IComponentAPI {
    /**
     * Checks the current access level of the user to view Upcoming Orders at the Patient level.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkUpcomingOrdersAccess(PatientContext patientContext);

    /**
     * Gets the WebView fragment for the Upcoming Orders at Patient Level.
     * @param patientContext The current patient context
     * @param context Valid context
     * @param patientConnected
     * @return
     */
    MyChartWebViewFragment getUpcomingOrdersWebFragment(PatientContext patientContext,
                                                               Context context, String patientConnected);

}
