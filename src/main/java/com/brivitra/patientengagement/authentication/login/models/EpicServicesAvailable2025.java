/*
 * Four constants in alphabetical order, three of them sharing the MYCHART_ prefix.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2025, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2025 {
    APP_HIBERNATION_ONBOARDING,
    MYCHART_CENTRAL_SYNC,
    MYCHART_EPIC_FUN_FACTS,
    MYCHART_PREVIEW_FEATURES
}
