/*
 * LoginConfigData starts at Unknown, so a response that names no status reads as Unknown;
 * EnrollmentRequired and LaunchActivity each name a step the user must take.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * What the server requires of two-factor authentication after a password check, as it names it in
 * the login response.
 */
public enum TwoFactorAuthenticationStatus {
    /** The server did not say; if it still sent destinations, two-factor was not completed. */
    Unknown,
    NotRequired,
    Disabled,
    /** The user must enroll in two-factor authentication first. */
    EnrollmentRequired,
    /** The user must verify with a two-factor code. */
    LaunchActivity
}
