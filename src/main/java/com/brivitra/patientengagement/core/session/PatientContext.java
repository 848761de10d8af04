package com.brivitra.patientengagement.core.session;

import java.util.Objects;

/**
 * The patient whose data a component shows.
 */
public interface PatientContext {

    IPEPatient getPatient();

    /** The organization the patient's record is in: that of the signed-in context; null without one. */
    default IPEOrganization getOrganization() {
        OrganizationContext context = ContextProvider.get().getCurrentContext();
        return context == null ? null : context.getOrganization();
    }

    /** Whether the other context is for the same patient, by identifier. A null context is never the same. */
    default boolean isSamePatient(PatientContext other) {
        if (other == null) {
            return false;
        }
        IPEPatient patient = getPatient();
        IPEPatient otherPatient = other.getPatient();
        return Objects.equals(patient == null ? null : patient.getIdentifier(), otherPatient == null ? null : otherPatient.getIdentifier());
    }
}
