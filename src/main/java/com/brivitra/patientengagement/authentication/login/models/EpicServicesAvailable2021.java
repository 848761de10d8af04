/*
 * Seventeen upper-snake-case constants in alphabetical order, the most of any of these yearly
 * enums. The six COVID_ entries sort together at the top.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2021, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2021 {
    COVID_CREDENTIALS_HOW_TO_VIDEO,
    COVID_PDF,
    COVID_REGISTRY_QUERY,
    COVID_STATUS_ALWAYS_ON,
    COVID_TEST_RESULTS,
    COVID_VACCINE_RECONCILIATION,
    EMMI_EDUCATION,
    HOME_PAGE_MENU_AUDIT,
    HOW_TO_VIDEOS,
    HP_REMOVE_FUN_ICONS,
    MO_EDUCATION,
    MO_IMMUNIZATIONS,
    MO_PERSONAL_INFORMATION,
    MO_TO_DO,
    PRELOGIN_COVID_STATUS,
    TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS,
    UPCOMING_ORDERS
}
