package com.brivitra.patientengagement.authentication.models

/**
 * A passkey named by the server (WebAuthn PublicKeyCredentialDescriptor): its id in standard
 * base64 and its type, "public-key".
 */
class PasskeyCredentialDescriptor(
    val id: String? = null,
    val type: String? = null
)
