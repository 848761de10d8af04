/*
 * Declares the Preventive Care contract on top of IComponentAPI: an access check for a patient and
 * a factory for the web view fragment that shows that patient's preventive care.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the component that declares Preventive Care APIs.
 */
public interface IPreventiveCareComponentAPI extends IComponentAPI  {
    ComponentAccessResult checkPreventiveCareAccess(PatientContext patientContext);

    MyChartWebViewFragment getPreventiveCareWebFragment(PatientContext patientContext, Context context);
}
