package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2017, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2017 {
    APPOINTMENT_FDI_LINKS,
    CARETEAM_SCHEDULING,
    HAPPY_TOGETHER,
    MARK_HMTOPIC_COMPLETE,
    MYC3_PERSONALIZATION,
    PASSWORD_SERVICES,
    PATIENT_ESTIMATES,
    SHARE_EVERYWHERE,
    TODO
}
