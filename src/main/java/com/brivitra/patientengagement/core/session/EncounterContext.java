package com.brivitra.patientengagement.core.session;

/**
 * One encounter of a patient.
 */
public interface EncounterContext extends PatientContext {
}
