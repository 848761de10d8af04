/*
 * Holds the server's passkey creation options in nullable fields with defaults, so a response
 * missing any part still builds; the nested classes mirror the WebAuthn option groups. When
 * authExpired is set, the other fields are normally absent.
 */
package com.brivitra.patientengagement.authentication.models

/**
 * The server's options for creating a passkey for the signed-in user (WebAuthn
 * PublicKeyCredentialCreationOptions), with the challenge, credential ids and user id in standard
 * base64. authExpired is set instead when the user's session has expired.
 */
class GeneratePasskeyCreateParamsResponse(
    val authExpired: Boolean = false,
    val attestation: String? = null,
    val authenticatorSelectionParams: AuthenticatorSelectionParams? = null,
    val challenge: String? = null,
    val excludeCredentials: List<PasskeyCredentialDescriptor>? = null,
    val publicKeyCredParams: List<PublicKeyCredParam>? = null,
    val relyingParty: RelyingParty? = null,
    val timeout: Int? = null,
    val user: User? = null
) {
    /**
     * WebAuthn authenticatorSelection: which authenticator may answer, and whether it must keep a
     * discoverable key and verify the user.
     */
    class AuthenticatorSelectionParams(
        val authenticatorAttachment: String? = null,
        val requireResidentKey: Boolean? = null,
        val residentKey: String? = null,
        val userVerification: String? = null
    )

    /** A key type and COSE algorithm the server accepts, e.g. "public-key" and -7 (ES256). */
    class PublicKeyCredParam(
        val type: String? = null,
        val alg: Int? = null
    )

    /**
     * The relying party the passkey is bound to: id is its domain, and name is its shown label.
     */
    class RelyingParty(
        val id: String? = null,
        val name: String? = null
    )

    /**
     * The account the passkey is made for. id is the user handle in standard base64; name and
     * displayName label it in the prompt.
     */
    class User(
        val id: String? = null,
        val name: String? = null,
        val displayName: String? = null
    )
}
