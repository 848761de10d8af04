package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the component that declares public Questionnaire APIs.
 */
public interface IQuestionnairesBridgingComponentAPI extends IComponentAPI {
    /**
     * Builds MyChart deeplink intent.
     *
     * @param patientContext Current PatientContext
     * @param context        Current context to launch the intent from.
     * @param orgId          Serdes (web) id for the organization to log in to (or empty/null for non-org specific login).
     * @param webAddress     The web address to launch.
     * @param launchName       Optional field specifying the name of the webview.
     * @return The deep link intent.
     */
    Intent createQuestionnaireIntent(PatientContext patientContext, Context context,
                                     String orgId, String webAddress, String launchName);
}
