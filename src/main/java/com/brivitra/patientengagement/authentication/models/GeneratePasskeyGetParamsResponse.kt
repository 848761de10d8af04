package com.brivitra.patientengagement.authentication.models

/**
 * The server's options for a passkey sign-in (WebAuthn PublicKeyCredentialRequestOptions), with
 * the challenge in standard base64. No allowCredentials lets any passkey for rpId answer.
 */
class GeneratePasskeyGetParamsResponse(
    val attestation: String? = null,
    val challenge: String? = null,
    val rpId: String? = null,
    val timeout: Int? = null,
    val userVerification: String? = null,
    val allowCredentials: List<PasskeyCredentialDescriptor>? = null
)
