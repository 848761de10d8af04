/*
 * Four upper-snake-case constants in alphabetical order; inserting one shifts the ordinals of
 * those after it.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2016, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2016 {
    CLINICAL_INFO,
    PATIENT_FRIENDLY_NAME,
    PROVIDER_PHOTOS,
    TEST_RESULTS_LIST
}
