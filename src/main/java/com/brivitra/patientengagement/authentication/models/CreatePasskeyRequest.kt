package com.brivitra.patientengagement.authentication.models

/**
 * Body of the CreatePasskey call: the new passkey's rawId, attestationObject and clientDataJSON in
 * standard base64, and the organization it was made for.
 */
class CreatePasskeyRequest(
    val rawId: String?,
    val attestationObject: String?,
    val clientDataJSON: String?,
    val orgId: String?
)
