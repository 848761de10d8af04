/*
 * Every constant except ACCESS_ALLOWED gives the reason access was not allowed.
 */
package com.brivitra.patientengagement.core.component;

/**
 * Outcome of a component's access check for a patient, encounter or user.
 */
public enum ComponentAccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    UNKNOWN_ERROR
}
