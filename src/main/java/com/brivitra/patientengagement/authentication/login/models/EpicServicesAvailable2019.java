/*
 * Eleven constants mixing camel and upper snake case, in character-code order, so HMScheduling
 * precedes HomePage and TREATMENT_TEAM precedes TwoFactorOptIn.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2019, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2019 {
    HMScheduling,
    HomePage,
    MO_MEDICATIONS,
    MO_MY_DOCUMENTS,
    MYC3_TASK_TYPE_NOTIFICATIONS,
    PANEL_APPOINTMENTS,
    PATIENT_CREATED_TASK,
    TODO_PROGRESS,
    TREATMENT_TEAM,
    TwoFactorOptIn,
    UseHomePage
}
