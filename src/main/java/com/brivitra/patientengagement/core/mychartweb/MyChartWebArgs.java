package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * What a MyChart web page is opened for: the user, the patient and encounter it shows, and the
 * destination page.
 */
public class MyChartWebArgs {
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;
    private final String destination;

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext,
                          String destination) {
        this.userContext = userContext;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.destination = destination;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    public EncounterContext getEncounterContext() {
        return encounterContext;
    }

    public String getDestination() {
        return destination;
    }
}
