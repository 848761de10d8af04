/*
 * OrganizationLogin matches configuration feature names to these constant names exactly, so
 * renaming a constant stops its recognition.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Features an organization offers before sign-in, as its prelogin configuration names them.
 */
public enum SupportedPreloginFeatures {
    MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL,
    MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED
}
