/*
 * Seven upper-snake-case constants in alphabetical order, each a plain value with no fields or
 * methods.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2020, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2020 {
    BRANDING_PATHS_LOOKUP,
    COVID_STATUS,
    EXPLORE_MORE_AUDITING,
    MO_MESSAGES,
    MO_SHORTCUT_PERSONALIZATION,
    MO_TO_DO_CHANGE_DETAILS,
    TO_DO_PERSISTENT_QUESTIONNAIRES
}
