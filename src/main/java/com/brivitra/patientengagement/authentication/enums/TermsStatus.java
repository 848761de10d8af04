/*
 * A two-state flag read from sign-in data; DoNotShow and Show are its only values.
 */
package com.brivitra.patientengagement.authentication.enums;

/**
 * Whether the server asks for the organization's terms and conditions to be shown after sign-in.
 */
public enum TermsStatus {
    DoNotShow,
    Show
}
