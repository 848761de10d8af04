package com.brivitra.patientengagement.core.session;

import java.util.Objects;

/**
 * One encounter of a patient.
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
        return Objects.equals(encounter == null ? null : encounter.getIdentifier(), otherEncounter == null ? null : otherEncounter.getIdentifier());
    }
}
