package com.brivitra.patientengagement.authentication.login.models

/**
 * A passkey that Credential Manager found and the user signed with, in the form the server's
 * passkey authenticate call reads it: the WebAuthn PublicKeyCredential fields, with rawId and the
 * assertion values in standard base64.
 */
data class PasskeyCredential(
    val type: String?,
    val id: String?,
    val rawId: String?,
    val response: AuthenticatorAssertion
)
