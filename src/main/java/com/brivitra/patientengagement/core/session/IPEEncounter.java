package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * One encounter (visit or admission) of a patient.
 */
public interface IPEEncounter {

    /** The server's identifier of this encounter. */
    String getIdentifier();

    /** The address of the given web service for this encounter, or null to use the patient's. */
    String getWebServiceUrl(UrlType urlType);
}
