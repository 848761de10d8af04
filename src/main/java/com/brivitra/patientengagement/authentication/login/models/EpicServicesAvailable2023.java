/*
 * Six constants in alphabetical order. MO_PROVIDER_FINDER is its own value, separate from
 * MO_PROVIDER_DETAILS in the 2022 enum.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2023, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2023 {
    BDSD_MO_TEST_RESULTS,
    DETAILED_PUSH_NOTIFICATIONS,
    MO_APPOINTMENT_TICKET_DECLINE,
    MO_PROVIDER_FINDER,
    NPP_FDI_LINK,
    PERSONAL_NOTES
}
