/*
 * Wraps Credential Manager so callers pass WebAuthn JSON and get the platform's response back.
 * Both calls suspend until the user finishes or dismisses the system prompt, so they run from a
 * coroutine while the activity is shown. createCredential casts the result to the public-key
 * response type that a public-key request returns.
 */
package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption

/**
 * Shows the system passkey prompts for [activity] through Android Credential Manager.
 */
class PasskeyAuthenticator(private val activity: Activity) {

    /**
     * This is made once per authenticator. Both prompts are launched with the same activity, which
     * Credential Manager uses to show its UI.
     */
    private val credentialManager = CredentialManager.create(activity)

    /**
     * Asks the user to create a passkey from WebAuthn creation options JSON. A cancelled or failed
     * prompt throws CreateCredentialException.
     */
    suspend fun createCredential(requestJson: String): CreatePublicKeyCredentialResponse =
        credentialManager.createCredential(activity, CreatePublicKeyCredentialRequest(requestJson))
            as CreatePublicKeyCredentialResponse

    /**
     * Asks the user to sign in with a passkey from WebAuthn request options JSON. A cancelled or
     * failed prompt throws GetCredentialException; NoCredentialException when there is no passkey
     * to offer.
     */
    suspend fun authenticate(requestJson: String): GetCredentialResponse =
        credentialManager.getCredential(activity, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson))))
}
