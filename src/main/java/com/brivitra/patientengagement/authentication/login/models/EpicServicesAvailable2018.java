/*
 * Nine constants in character-code order, which puts ENCOUNTERSPECIFIC before
 * ENCOUNTER_PROBLEM_LIST because S sorts before the underscore.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2018, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2018 {
    EDUCATION,
    ENCOUNTERSPECIFIC_MEDICATIONS,
    ENCOUNTER_PROBLEM_LIST,
    HAPPENING_SOON,
    MO_DIRECT_URL,
    MYC3_NOTIFICATION_SETTINGS,
    MYCVC_TIMEZONE_CUSTOMIZATION,
    NPP_MOBILE_OPTIMIZED_JUMP,
    TREATMENT_TEAM
}
