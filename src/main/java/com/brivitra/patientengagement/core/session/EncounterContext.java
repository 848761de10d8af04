/*
 * Extends a patient context with an encounter and compares encounters by identifier. writeToParcel
 * appends the encounter identifier after what PatientContext writes. CREATOR reads the two values
 * back in that order, finding the patient through PatientContext.findPatient.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.Objects;

/**
 * One encounter of a patient. It is parcelled as the patient's and the encounter's identifiers;
 * the encounter comes back by its identifier, on the patient's web service addresses.
 */
public interface EncounterContext extends PatientContext {

    IPEEncounter getEncounter();

    /** Whether the other context is for the same encounter, by identifier. A null context is never the same. */
    default boolean isSameEncounter(EncounterContext other) {
        if (other == null) {
            return false;
        }
        IPEEncounter encounter = getEncounter();
        IPEEncounter otherEncounter = other.getEncounter();
        // Two contexts with no encounter, or whose encounter identifiers are both null, count as
        // the same.
        return Objects.equals(encounter == null ? null : encounter.getIdentifier(), otherEncounter == null ? null : otherEncounter.getIdentifier());
    }

    @Override
    default void writeToParcel(Parcel dest, int flags) {
        PatientContext.super.writeToParcel(dest, flags);
        IPEEncounter encounter = getEncounter();
        dest.writeString(encounter == null ? null : encounter.getIdentifier());
    }

    Creator<EncounterContext> CREATOR = new Creator<EncounterContext>() {
        @Override
        public EncounterContext createFromParcel(Parcel in) {
            IPEPatient patient = PatientContext.findPatient(in.readString());
            // The encounter id is read before the null check, so the parcel position moves past
            // both written values even when no patient is found.
            String encounterId = in.readString();
            if (patient == null) {
                // An unknown patient yields null rather than a context.
                return null;
            }
            IPEEncounter encounter = encounterId == null ? null : new IPEEncounter() {
                @Override
                public String getIdentifier() {
                    return encounterId;
                }

                @Override
                public String getWebServiceUrl(UrlType urlType) {
                    // Returning null means, by IPEEncounter's rule, that the patient's address is
                    // used; the rebuilt encounter keeps only its identifier.
                    return null;
                }
            };
            return new EncounterContext() {
                @Override
                public IPEEncounter getEncounter() {
                    return encounter;
                }

                @Override
                public IPEPatient getPatient() {
                    return patient;
                }
            };
        }

        @Override
        public EncounterContext[] newArray(int size) {
            return new EncounterContext[size];
        }
    };
}
