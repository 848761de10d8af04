/*
 * Fourteen upper-snake-case constants in alphabetical order. With no fields, each constant carries
 * only its name and its ordinal, so position matters wherever ordinals are used.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2022, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2022 {
    ACCOUNT_DEACTIVATION,
    ARRIVAL_EVENT_AUDIT,
    ENCOUNTER_SUMMARY_PDF_DOWNLOAD,
    FEATURE_LIBRARY,
    FEATURE_USAGE_LOGGING,
    H2G_COVID_VACCINE_SYNC,
    MO_APPOINTMENT_ARRIVAL,
    MO_COMMUNICATION_PREFERENCES,
    MO_EDUCATION_IP,
    MO_PROVIDER_DETAILS,
    MO_TEST_RESULTS,
    NEW_BDSD_QNR_SECURITY,
    SELF_REPORTED_CLINICAL_UPDATES,
    TWO_FACTOR_INFO_FOR_LOGIN
}
