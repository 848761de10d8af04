package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What a MyChart web page is opened for: the user, the patient and encounter it shows, the
 * destination page, and the parameters sent with the request for it.
 */
public class MyChartWebArgs {
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;
    private final String destination;
    private final List<Parameter> parameters;

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext,
                          String destination) {
        this(userContext, patientContext, encounterContext, destination, null);
    }

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String destination,
                          List<Parameter> parameters) {
        this(userContext, patientContext, null, destination, parameters);
    }

    /**
     * @param parameters the parameters of the request; null for none
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext,
                          String destination, List<Parameter> parameters) {
        this.userContext = userContext;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.destination = destination;
        this.parameters = parameters == null ? new ArrayList<>() : new ArrayList<>(parameters);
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

    /** The parameters of the request, in the order given; empty when there are none. */
    public List<Parameter> getParameters() {
        return parameters;
    }
}
