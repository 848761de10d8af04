package com.brivitra.patientengagement.core.session;

/**
 * A patient known by its position in the signed-in user's list of patient accesses.
 */
public interface IPEPatientIndex {

    /** The patient's index in the user's patient accesses. */
    int getPatientIndex();
}
