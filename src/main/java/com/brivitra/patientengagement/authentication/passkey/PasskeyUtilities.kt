/*
 * Runs the two passkey flows against the backend web service: registering a new passkey and
 * signing in with an existing one. Each flow first checks a gate. It then fetches server-made
 * options on Dispatchers.IO and turns them into the JSON request that PasskeyAuthenticator passes
 * to the prompt. Finally it parses the prompt's JSON reply into model objects. Creation ends by
 * posting the new credential to the backend and returning that call's result, while sign-in
 * returns a CredentialResult and gives the credential to a callback. The object keeps no state
 * between calls, and every value moves through parameters and return values.
 */
package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import android.net.Uri
import android.util.Log
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.brivitra.patientengagement.authentication.AuthenticationWebServiceProvider
import com.brivitra.patientengagement.authentication.login.models.AuthenticatorAssertion
import com.brivitra.patientengagement.authentication.login.models.PasskeyCredential
import com.brivitra.patientengagement.authentication.models.CreatePasskeyRequest
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyCreateParamsResponse
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsRequest
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsResponse
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtilsKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Utilities for fetching params and executing passkey flows for webauthn.
 */
object PasskeyUtilities {
    /**
     * Returns null without any network call when there is no phonebook entry. The request carries
     * the brand name and URL scheme from the application component (each null when that component
     * is absent), the given email and the entry's website name.
     */
    private suspend fun fetchGetParams(entry: IPEPhonebookEntry?, email: String?): GeneratePasskeyGetParamsResponse? {
        if (entry == null) return null
        val req = GeneratePasskeyGetParamsRequest(
            getApplicationComponentAPI()?.getBrandName(),
            getApplicationComponentAPI()?.getUrlScheme(),
            email,
            entry.websiteName,
        )
        // generatePasskeyGetParams is given null where the create-side calls pass a UserContext.
        val api = AuthenticationWebServiceProvider.getWebServiceAPI().generatePasskeyGetParams(null, req)
        // The path is the entry's url with a fixed suffix, with the GeneratePasskeyGetParams
        // endpoint appended as an already-encoded segment. setUrl then points the request there.
        val uriObj = Uri.Builder()
            .encodedPath("${entry.url}_2025")
            .appendEncodedPath("Passkey/GeneratePasskeyGetParams")
            .build()
        api.setUrl(uriObj.toString())

        // The fetch runs on the IO dispatcher, and a null result is what runPasskeyFlow reports as
        // NetworkError.
        return withContext(Dispatchers.IO) {
            api.fetchGetParams()
        }
    }

    /**
     * Checks if a user is eligible for passkey login.
     */
    @JvmStatic
    fun isPasskeyLoginAvailable(): Boolean {
        // An absent application component counts as production, which turns the feature off.
        val isProduction = getApplicationComponentAPI()?.isProduction() ?: true
        val userContext = getApplicationComponentAPI()?.getUserContext()
        // With no user context or no organization, the let block is skipped and false is returned.
        userContext?.organization?.let { org ->
            val hasPermission = org.isFeatureAvailable(SupportedFeature.PASSKEY_LOGIN) &&
                (userContext.user?.hasSecurityPoint("PASSWORDCHANGE") ?: false)
            val isOrgCentral = org.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)

            // All of these must hold: both organization features are on, the user holds the
            // PASSWORDCHANGE security point, and the build is not production. For example, a
            // non-production org with both features but a user lacking that point gets false.
            return hasPermission && isOrgCentral && !isProduction
        }
        return false
    }

    /**
     * Sends the newly created credential to the backend.
     */
    private suspend fun postCreatePasskeyRequest(
        userContext: UserContext,
        createPasskeyRequest: CreatePasskeyRequest
    ): IAuthenticationComponentAPI.PasskeyCreationResult {
        // The post runs on the IO dispatcher, and its PasskeyCreationResult goes back to
        // createPasskey unchanged.
        val webService = AuthenticationWebServiceProvider.getWebServiceAPI().createPasskey(userContext, createPasskeyRequest)
        return withContext(Dispatchers.IO) {
            webService.postCreatePasskey()
        }
    }

    /**
     * Fetches the passkey onboarding metadata. Step 1 of passkey onboarding.
     */
    private suspend fun fetchCreateParams(userContext: UserContext): GeneratePasskeyCreateParamsResponse? {
        // A null response ends createPasskey with FAILURE.
        val webService = AuthenticationWebServiceProvider.getWebServiceAPI().generatePasskeyCreateParams(userContext)
        return withContext(Dispatchers.IO) {
            webService.fetchCreateParams()
        }
    }

    /**
     * Fetches the onboarding metadata, prompts the user to create a new passkey credential
     * and registers it with the backend.
     */
    @JvmStatic
    suspend fun createPasskey(activity: Activity, userContext: UserContext): IAuthenticationComponentAPI.PasskeyCreationResult {
        // Steps run in a fixed order: gate, fetch options, check expiry, prompt, parse, post. Each
        // early exit returns FAILURE, except an expired authentication, which returns
        // AUTH_EXPIRATION instead.
        return coroutineScope {
            if (!isPasskeyLoginAvailable()) {
                return@coroutineScope IAuthenticationComponentAPI.PasskeyCreationResult.FAILURE
            }

            val passkeyAuthenticator = PasskeyAuthenticator(activity)
            val createParams = fetchCreateParams(userContext)
                ?: return@coroutineScope IAuthenticationComponentAPI.PasskeyCreationResult.FAILURE

            // An expired authentication is reported before any prompt is shown.
            if (createParams.authExpired) {
                return@coroutineScope IAuthenticationComponentAPI.PasskeyCreationResult.AUTH_EXPIRATION
            }

            val createRequestJson = buildCreateParamsJson(createParams)
            // A cancelled or failed prompt yields null here, and the flow returns FAILURE without
            // contacting the backend again.
            val executeCredential = executeCreateCredential(passkeyAuthenticator, createRequestJson)
                ?: return@coroutineScope IAuthenticationComponentAPI.PasskeyCreationResult.FAILURE
            // A malformed registration body makes decodeFromString throw, and that exception
            // propagates out of createPasskey rather than becoming FAILURE.
            val createPasskeyRequest = parseCreatePasskeyRequest(executeCredential.registrationResponseJson)

            postCreatePasskeyRequest(userContext, createPasskeyRequest)
        }
    }

    /**
     * Prompts the user to create a passkey credential from the given request json.
     */
    private suspend fun executeCreateCredential(
        passkeyAuthenticator: PasskeyAuthenticator,
        json: String
    ): CreatePublicKeyCredentialResponse? {
        // Both catches log and return null, so every prompt failure, including a cancelled prompt,
        // looks the same to createPasskey.
        return try {
            passkeyAuthenticator.createCredential(json)
        } catch (exception: CreateCredentialException) {
            Log.d("PasskeyUtilities", "Error: ${exception.errorMessage} w type: ${exception.type} w obj: $exception")
            null
        } catch (e: Throwable) {
            Log.d("PasskeyUtilities", "Error: ${e.message}")
            null
        }
    }

    /**
     * Fetches the passkey assertion metadata and prompts the user to authenticate using a
     * passkey credential they've already attested to. The outcome is returned, and
     * [onFoundPasskeys] gets the credential as soon as one is found.
     */
    suspend fun runPasskeyFlow(
        entry: IPEPhonebookEntry,
        activity: Activity,
        onFoundPasskeys: (PasskeyCredential) -> Unit,
        email: String?,
    ): CredentialResult {
        // Every path returns one outcome. onFoundPasskeys runs only for a found credential, just
        // before Success is returned.
        return coroutineScope {
            // Only the production flag gates sign-in. Unlike isPasskeyLoginAvailable, no
            // organization feature or user security point is checked here.
            if (isPasskeyDisabled()) {
                return@coroutineScope CredentialResult.NotAllowedError
            }
            val passkeyAuthenticator = PasskeyAuthenticator(activity)
            val assertParams = fetchGetParams(entry, email)
            if (assertParams == null) {
                return@coroutineScope CredentialResult.NetworkError
            }
            val getRequestJson = buildGetParamsJson(assertParams)
            // executeGetCredential rethrows NoCredentialException instead of turning it into null.
            // It lands here as NoPasskeysError, while every other prompt failure arrives as null
            // and becomes PromptError.
            val credentialResponse = try {
                executeGetCredential(passkeyAuthenticator, getRequestJson)
            } catch (exception: NoCredentialException) {
                return@coroutineScope CredentialResult.NoPasskeysError
            }
            if (credentialResponse == null) {
                return@coroutineScope CredentialResult.PromptError
            }
            // A credential of any other type, or an assertion missing a required field, becomes
            // CredentialError.
            val publicKeyCredential = credentialResponse.credential as? PublicKeyCredential
            val passkeyCredential = publicKeyCredential?.let { parsePasskeyCredential(it.authenticationResponseJson) }
            if (passkeyCredential == null) {
                return@coroutineScope CredentialResult.CredentialError
            }
            onFoundPasskeys(passkeyCredential)
            // sessionAffinityCookie is always null from this flow.
            CredentialResult.Success(passkeyCredential, null)
        }
    }

    /**
     * Returns true when the application component reports a production environment, or is absent.
     */
    private fun isPasskeyDisabled(): Boolean {
        return getApplicationComponentAPI()?.isProduction() ?: true
    }

    /**
     * Gets the user's passkey credential assertion.
     */
    private suspend fun executeGetCredential(passkeyAuthenticator: PasskeyAuthenticator, json: String): GetCredentialResponse? {
        // NoCredentialException must be caught before GetCredentialException, its supertype. In
        // the reverse order it would be logged and returned as null, and runPasskeyFlow would
        // report PromptError instead of NoPasskeysError.
        return try {
            passkeyAuthenticator.authenticate(json)
        } catch (exception: NoCredentialException) {
            // Having no passkey is an outcome of its own, which runPasskeyFlow reports.
            throw exception
        } catch (exception: GetCredentialException) {
            Log.d("PasskeyUtilities", "Error: ${exception.errorMessage} w type: ${exception.type} w obj: $exception")
            null
        } catch (e: Throwable) {
            Log.d("PasskeyUtilities", "Error: ${e.message}")
            null
        }
    }

    /**
     * Parses the passkey assertion json. Returns null when a required value is missing.
     */
    private fun parsePasskeyCredential(json: String): PasskeyCredential? {
        // Unknown keys in the assertion JSON are ignored. Malformed JSON makes decodeFromString
        // throw a SerializationException instead of returning null.
        val jsonObj = Json {
            ignoreUnknownKeys = true
        }.decodeFromString<PasskeyCredentialResponseJson>(json)
        // rawId is decoded before the check, so the decoded value must be non-blank. The response
        // fields are checked in their received form and decoded only when building the result.
        val rawId = StringUtilsKt.fromBase64Url(jsonObj.getRawId())
        // userHandle is not required and is passed to fromBase64Url even when absent. For example,
        // a reply with a blank signature returns null, and runPasskeyFlow reports CredentialError.
        if (!jsonObj.getType().isNullOrBlank() &&
            !jsonObj.getId().isNullOrBlank() &&
            !rawId.isNullOrBlank() &&
            !jsonObj.getResponse()?.getClientDataJSON().isNullOrBlank() &&
            !jsonObj.getResponse()?.getAuthenticatorData().isNullOrBlank() &&
            !jsonObj.getResponse()?.getSignature().isNullOrBlank()
        ) {
            return PasskeyCredential(
                jsonObj.getType(),
                jsonObj.getId(),
                rawId,
                AuthenticatorAssertion(
                    StringUtilsKt.fromBase64Url(jsonObj.getResponse()?.getClientDataJSON()),
                    StringUtilsKt.fromBase64Url(jsonObj.getResponse()?.getAuthenticatorData()),
                    StringUtilsKt.fromBase64Url(jsonObj.getResponse()?.getSignature()),
                    StringUtilsKt.fromBase64Url(jsonObj.getResponse()?.getUserHandle())
                )
            )
        }
        return null
    }

    /**
     * Parses the newly created credential json into the request sent to the backend.
     */
    private fun parseCreatePasskeyRequest(json: String): CreatePasskeyRequest {
        // Unlike parsePasskeyCredential, no field is checked: any missing value is handed to
        // fromBase64Url. The org comes from the application component and is null if that
        // component is absent.
        val jsonObj = Json {
            ignoreUnknownKeys = true
        }.decodeFromString<CreatePublicKeyCredentialResponseJson>(json)
        return CreatePasskeyRequest(
            StringUtilsKt.fromBase64Url(jsonObj.getRawId()),
            StringUtilsKt.fromBase64Url(jsonObj.getResponse()?.getAttestationObject()),
            StringUtilsKt.fromBase64Url(jsonObj.getResponse()?.getClientDataJSON()),
            getApplicationComponentAPI()?.getCurrentOrg()
        )
    }

    /**
     * Parses the json response from the webpage to send to the passkey prompt.
     */
    private fun buildGetParamsJson(passkeyGetParamsResponse: GeneratePasskeyGetParamsResponse): String {
        // The challenge and each allowed credential id pass through StringUtilsKt.toBase64Url
        // before going to the prompt. Null fields are omitted, so a response with no timeout
        // yields JSON with no timeout key.
        return buildJsonObject {
            putString("attestation", passkeyGetParamsResponse.attestation)
            putString("challenge", StringUtilsKt.toBase64Url(passkeyGetParamsResponse.challenge))
            putString("rpId", passkeyGetParamsResponse.rpId)
            putInt("timeout", passkeyGetParamsResponse.timeout)
            putString("userVerification", passkeyGetParamsResponse.userVerification)
            // allowCredentials is always written, and a null list gives an empty array.
            putJsonArray("allowCredentials") {
                passkeyGetParamsResponse.allowCredentials?.forEach { passkeyCredentialDescriptor ->
                    addJsonObject {
                        putString("id", StringUtilsKt.toBase64Url(passkeyCredentialDescriptor.id))
                        putString("type", passkeyCredentialDescriptor.type)
                    }
                }
            }
        }.toString()
    }

    /**
     * Parses the json response from the webpage to send to the passkey prompt.
     */
    private fun buildCreateParamsJson(passkeyCreateParamsResponse: GeneratePasskeyCreateParamsResponse): String {
        return buildJsonObject {
            putString("attestation", passkeyCreateParamsResponse.attestation)
            // The authenticatorSelection, rp and user objects are always written, even when their
            // source is null. For example, a null authenticatorSelectionParams gives
            // "authenticatorSelection":{}.
            putJsonObject("authenticatorSelection") {
                val selection = passkeyCreateParamsResponse.authenticatorSelectionParams
                putString("authenticatorAttachment", selection?.authenticatorAttachment)
                putBoolean("requireResidentKey", selection?.requireResidentKey)
                putString("residentKey", selection?.residentKey)
                putString("userVerification", selection?.userVerification)
            }
            putString("challenge", StringUtilsKt.toBase64Url(passkeyCreateParamsResponse.challenge))
            // excludeCredentials and pubKeyCredParams are always present as arrays, empty when the
            // list is null. Their ids are encoded with toBase64Url like the challenge.
            putJsonArray("excludeCredentials") {
                passkeyCreateParamsResponse.excludeCredentials?.forEach { credential ->
                    addJsonObject {
                        putString("id", StringUtilsKt.toBase64Url(credential.id))
                        putString("type", credential.type)
                    }
                }
            }
            putJsonArray("pubKeyCredParams") {
                passkeyCreateParamsResponse.publicKeyCredParams?.forEach { publicKeyCredParam ->
                    addJsonObject {
                        putString("type", publicKeyCredParam.type)
                        // An entry with a null alg is written with only its type.
                        putInt("alg", publicKeyCredParam.alg)
                    }
                }
            }
            putJsonObject("rp") {
                putString("id", passkeyCreateParamsResponse.relyingParty?.id)
                putString("name", passkeyCreateParamsResponse.relyingParty?.name)
            }
            putInt("timeout", passkeyCreateParamsResponse.timeout)
            putJsonObject("user") {
                // user.id is encoded the same way as the challenge and credential ids.
                putString("id", StringUtilsKt.toBase64Url(passkeyCreateParamsResponse.user?.id))
                putString("name", passkeyCreateParamsResponse.user?.name)
                putString("displayName", passkeyCreateParamsResponse.user?.displayName)
            }
        }.toString()
    }

    // The put helpers skip null values so absent keys are left out of the json.
    private fun JsonObjectBuilder.putBoolean(name: String, value: Boolean?): JsonElement? {
        // put returns the element it replaced, so the result is null when the key was new or the
        // value was null.
        return value?.let { put(name, it) }
    }

    private fun JsonObjectBuilder.putInt(name: String, value: Int?): JsonElement? {
        return value?.let { put(name, it) }
    }

    private fun JsonObjectBuilder.putString(name: String, value: String?): JsonElement? {
        return value?.let { put(name, it) }
    }

    /**
     * Possible outcomes of [runPasskeyFlow].
     */
    @Suppress("EmptyClass")
    sealed class CredentialResult {
        data class Success(val passkeyCredential: PasskeyCredential, val sessionAffinityCookie: String?): CredentialResult()
        /**
         * runPasskeyFlow returns these as follows. CredentialError is for a non-public-key
         * credential or an incomplete assertion, and NoPasskeysError for NoCredentialException.
         * PromptError covers other prompt failures, NetworkError a missing options response, and
         * NotAllowedError the production gate.
         */
        data object CredentialError: CredentialResult()
        data object NoPasskeysError: CredentialResult()
        data object PromptError: CredentialResult()
        data object NetworkError: CredentialResult()
        data object UnknownError: CredentialResult()
        data object NotAllowedError: CredentialResult()
    }

    /**
     * Mirrors the registration JSON from the prompt. Every property defaults to null, so absent
     * keys decode as null, and the private properties are read through getters.
     */
    @Serializable
    data class CreatePublicKeyCredentialResponseJson(
        private val id: String? = null,
        private val type: String? = null,
        private val rawId: String? = null,
        private val response: CreatePublicKeyCredentialResponseJsonInner? = null
    ) {
        fun getRawId(): String? = rawId
        fun getResponse(): CreatePublicKeyCredentialResponseJsonInner? = response
    }

    /**
     * Holds the two encoded strings that parseCreatePasskeyRequest passes through fromBase64Url.
     */
    @Serializable
    data class CreatePublicKeyCredentialResponseJsonInner(
        private val clientDataJSON: String? = null,
        private val attestationObject: String? = null,
    ) {
        fun getAttestationObject(): String? = attestationObject
        fun getClientDataJSON(): String? = clientDataJSON
    }

    /**
     * Mirrors the assertion JSON. id and type are used as received, while rawId is decoded.
     */
    @Serializable
    data class PasskeyCredentialResponseJson(
        private val id: String? = null,
        private val type: String? = null,
        private val rawId: String? = null,
        private val response: PasskeyCredentialResponseJsonInner? = null
    ) {
        fun getId(): String? = id
        fun getType(): String? = type
        fun getRawId(): String? = rawId
        fun getResponse(): PasskeyCredentialResponseJsonInner? = response
    }

    /**
     * Only userHandle may be absent for parsePasskeyCredential to succeed. The other three must be
     * non-blank.
     */
    @Serializable
    data class PasskeyCredentialResponseJsonInner(
        private val clientDataJSON: String? = null,
        private val authenticatorData: String? = null,
        private val signature: String? = null,
        private val userHandle: String? = null
    ) {
        fun getClientDataJSON(): String? = clientDataJSON
        fun getAuthenticatorData(): String? = authenticatorData
        fun getSignature(): String? = signature
        fun getUserHandle(): String? = userHandle
    }
}
