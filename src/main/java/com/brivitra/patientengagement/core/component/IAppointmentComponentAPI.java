package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the component that declares public Appointment APIs.
 */
public interface IAppointmentComponentAPI extends IComponentAPI {

    /** The detail screen of a future appointment, or null when the patient may not see it. */
    Intent getAppointmentDetailIntent(PatientContext patientContext, Context context, String providerId, String appointmentGuid);

    /** The on-demand video visit for the session data, or null when it is not allowed. */
    Intent getAppointmentIntent(PatientContext patientContext, Context context, String sessionData);
}
