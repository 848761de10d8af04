package com.brivitra.patientengagement.core.session;

/**
 * The patient whose data a component shows.
 */
public interface PatientContext {
}
