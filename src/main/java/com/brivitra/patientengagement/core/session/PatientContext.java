/*
 * Lets a patient context pass through a Parcel by identifier only. writeToParcel writes the
 * patient's identifier, and CREATOR looks it up again among the patients of the current user
 * context, wrapping a match in Of. Both the organization and the lookup read the current context
 * from ContextProvider, so what comes back depends on who is signed in at that moment.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The patient whose data a component shows. It is parcelled as the patient's identifier and comes
 * back as the context of that patient among the signed-in user's patients (null when the user no
 * longer has that patient).
 */
public interface PatientContext extends Parcelable {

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
        // Two contexts whose patients are both null, or both lack an identifier, count as the same
        // patient.
        return Objects.equals(patient == null ? null : patient.getIdentifier(), otherPatient == null ? null : otherPatient.getIdentifier());
    }

    @Override
    default int describeContents() {
        return 0;
    }

    @Override
    default void writeToParcel(Parcel dest, int flags) {
        IPEPatient patient = getPatient();
        // A null patient writes a null string, which CREATOR reads back as no patient.
        dest.writeString(patient == null ? null : patient.getIdentifier());
    }

    /** The signed-in user's patient with that identifier, or null. */
    static IPEPatient findPatient(String identifier) {
        OrganizationContext current = ContextProvider.get().getCurrentContext();
        // Only a user context has patients; an organization-only context or a null identifier
        // finds nothing.
        if (identifier != null && current instanceof UserContext) {
            for (IPEPatient patient : ((UserContext) current).getPatients()) {
                if (identifier.equals(patient.getIdentifier())) {
                    return patient;
                }
            }
        }
        return null;
    }

    Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(Parcel in) {
            IPEPatient patient = findPatient(in.readString());
            // createFromParcel can return null, so callers that read a PatientContext from a
            // Parcel must expect it.
            return patient == null ? null : new Of(patient);
        }

        @Override
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };

    /** The context of one patient. */
    final class Of implements PatientContext {
        private final IPEPatient patient;

        public Of(IPEPatient patient) {
            this.patient = patient;
        }

        @Override
        public IPEPatient getPatient() {
            return patient;
        }
    }
}
