/*
 * Builds and runs the passkey web calls. AuthenticationWebServiceAPI creates a configured service
 * object for each call, PasskeyWebService holds the shared JSON setup, addressing and session
 * headers, and each subclass exposes one blocking fetch. The order is: build the service
 * (parameters and forUser), then call its fetch method, which runs the request and waits on a
 * latch until either listener fires. Failures never throw out of a fetch; they come back as null
 * or, for passkey creation, as FAILURE.
 */
package com.brivitra.patientengagement.authentication

import android.util.Log
import com.brivitra.patientengagement.authentication.models.CreatePasskeyRequest
import com.brivitra.patientengagement.authentication.models.CreatePasskeyResponse
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyCreateParamsResponse
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsRequest
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsResponse
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import java.util.concurrent.CountDownLatch

/**
 * The passkey calls to an organization's server. Each is a JSON POST to
 * `<organization url>_2025/Passkey/<call>`; a call made for a signed-in user carries the user's
 * session.
 */
class AuthenticationWebServiceAPI {

    /**
     * GeneratePasskeyGetParams: the options for a passkey sign-in. Before login there is no
     * [userContext], and the caller sets the url from the organization's phonebook entry.
     */
    fun generatePasskeyGetParams(
        userContext: UserContext?,
        request: GeneratePasskeyGetParamsRequest
    ): GeneratePasskeyGetParamsService =
        GeneratePasskeyGetParamsService().apply {
            // This step is skipped before login, so the request then has no url and no session
            // headers.
            userContext?.let { forUser(it, "GeneratePasskeyGetParams") }
            // The four request fields are sent in every case, with or without a user.
            addParameter("brandName", request.brandName)
            addParameter("urlScheme", request.urlScheme)
            addParameter("email", request.email)
            addParameter("websiteName", request.websiteName)
        }

    /** GeneratePasskeyCreateParams: the options for creating a passkey for the signed-in user. */
    fun generatePasskeyCreateParams(userContext: UserContext): GeneratePasskeyCreateParamsService =
        GeneratePasskeyCreateParamsService().apply { forUser(userContext, "GeneratePasskeyCreateParams") }

    /** CreatePasskey: registers the user's new passkey with the server. */
    fun createPasskey(userContext: UserContext, request: CreatePasskeyRequest): CreatePasskeyService =
        CreatePasskeyService().apply {
            // Addressing and session headers come first. rawId, attestationObject and
            // clientDataJSON are the WebAuthn registration fields, and orgId names the
            // organization.
            forUser(userContext, "CreatePasskey")
            addParameter("rawId", request.rawId)
            addParameter("attestationObject", request.attestationObject)
            addParameter("clientDataJSON", request.clientDataJSON)
            addParameter("orgId", request.orgId)
        }
}

/**
 * A passkey call: the parameters go out as a JSON body, the JSON answer is read into [T].
 */
open class PasskeyWebService<T>(responseClass: Class<T>) : WebService<T>(false) {

    /**
     * Every passkey call shares this setup: the app's user agent, a JSON request body, and a JSON
     * response parsed into the class given to the constructor.
     */
    init {
        setUserAgent(UserAgentProvider.getInstance().getUserAgent())
        setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
        setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass))
    }

    /**
     * Addresses [call] on the server of the user's organization and sends the user's session with
     * it. Without a server url the call fails when it runs.
     */
    internal fun forUser(userContext: UserContext, call: String) {
        val user = userContext.user
        // The suffix is appended with no separator, so a base of "<base>" becomes
        // "<base>_2025/Passkey/CreatePasskey". A missing user or url sets a null url.
        setUrl(user?.getWebServiceUrl(UrlType.Interconnect)?.let { "${it}_2025/Passkey/$call" })
        // Each header is added only when its value exists; a session without a token or cookie
        // simply leaves that header out.
        user?.accessToken?.let { addHeader("Authorization", "Bearer $it") }
        user?.sessionAffinityCookie?.let { addHeader("Cookie", it) }
    }

    /**
     * Runs the call and blocks the calling thread until it has ended. A failure is logged and gives
     * null. The outcome is handed over on the main thread, so this must not be called there.
     */
    protected fun runAndWait(): T? {
        // The latch has one count, so whichever listener fires first releases the wait.
        val done = CountDownLatch(1)
        var response: T? = null
        // Both listeners are set before run(), so an outcome that arrives quickly is never missed.
        setCompleteListener {
            // A completed call can still hand back null, which the caller cannot tell apart from a
            // failure.
            response = it
            done.countDown()
        }
        setErrorListener { exception ->
            Log.d("PasskeyWebService", "Error: ${exception.exceptionType} ${exception.message}")
            done.countDown()
        }
        run()
        // The wait has no time limit; the thread resumes only after one of the listeners has
        // counted down.
        done.await()
        return response
    }
}

/**
 * Fetches the passkey sign-in options; generatePasskeyGetParams builds it.
 */
class GeneratePasskeyGetParamsService :
    PasskeyWebService<GeneratePasskeyGetParamsResponse>(GeneratePasskeyGetParamsResponse::class.java) {

    /** The sign-in options, or null when the call failed. */
    fun fetchGetParams(): GeneratePasskeyGetParamsResponse? = runAndWait()
}

/**
 * Fetches the passkey creation options; generatePasskeyCreateParams builds it.
 */
class GeneratePasskeyCreateParamsService :
    PasskeyWebService<GeneratePasskeyCreateParamsResponse>(GeneratePasskeyCreateParamsResponse::class.java) {

    /** The creation options, or null when the call failed. */
    fun fetchCreateParams(): GeneratePasskeyCreateParamsResponse? = runAndWait()
}

/**
 * Registers a new passkey; createPasskey builds it with the attestation fields.
 */
class CreatePasskeyService : PasskeyWebService<CreatePasskeyResponse>(CreatePasskeyResponse::class.java) {

    /** SUCCESS when the server registered the passkey, AUTH_EXPIRATION when the session had expired. */
    fun postCreatePasskey(): IAuthenticationComponentAPI.PasskeyCreationResult {
        val response = runAndWait()
        return when {
            // The expiry check comes first, so a response marked both expired and successful
            // counts as AUTH_EXPIRATION. A null response, or one with neither flag set, gives
            // FAILURE.
            response?.authExpired == true -> IAuthenticationComponentAPI.PasskeyCreationResult.AUTH_EXPIRATION
            response?.success == true -> IAuthenticationComponentAPI.PasskeyCreationResult.SUCCESS
            else -> IAuthenticationComponentAPI.PasskeyCreationResult.FAILURE
        }
    }
}
