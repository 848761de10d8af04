/*
 * Gives other components access checks and ready-made web page fragments for billing, payments,
 * statements and payment history. The two access getters answer with a ComponentAccessResult. The
 * fragment getters that take a PatientContext scope their page to that patient, while the
 * statement and billing pages take only a context.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Interface for the component that declares public Billing APIs: the MyChart billing web pages.
 */
public interface IBillingComponentAPI extends IComponentAPI {

    ComponentAccessResult getBillingAccess(PatientContext patientContext);

    ComponentAccessResult getPaymentAccess(PatientContext patientContext);

    MyChartWebViewFragment getPaymentFragment(Context context, PatientContext patientContext);

    MyChartWebViewFragment getStatementFragment(Context context);

    MyChartWebViewFragment getPaymentHistoryFragment(Context context, PatientContext patientContext);

    MyChartWebViewFragment getBillingFragment(Context context);

    /** The arguments of a billing web page fragment, or null without a signed-in user. */
    Bundle getBillingArgs(Context context, String urlFragment, PatientContext patientContext, List<Parameter> parameters);

    /**
     * Unlike getBillingArgs, this takes no patient and names its page by preloadUrlFragment.
     */
    Bundle getBillingBundle(Context context, String preloadUrlFragment, List<Parameter> parameters);
}
