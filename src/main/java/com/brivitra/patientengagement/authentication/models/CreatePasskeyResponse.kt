package com.brivitra.patientengagement.authentication.models

/**
 * The server's answer to CreatePasskey: success when it registered the passkey, authExpired when
 * the user's session had expired.
 */
class CreatePasskeyResponse(
    val success: Boolean = false,
    val authExpired: Boolean = false
)
