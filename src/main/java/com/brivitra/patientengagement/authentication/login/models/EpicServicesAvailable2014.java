/*
 * A single constant, in mixed case unlike the upper snake case most later years use.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2014, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2014 {
    PatientEnteredFlowsheets
}
