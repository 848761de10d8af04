package com.brivitra.patientengagement.authentication.login.models

/**
 * The signed part of a passkey sign-in (WebAuthn AuthenticatorAssertionResponse), each value in
 * standard base64. userHandle is optional in an assertion and may be null.
 */
data class AuthenticatorAssertion(
    val clientDataJSON: String?,
    val authenticatorData: String?,
    val signature: String?,
    val userHandle: String?
)
