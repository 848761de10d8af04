/*
 * Builds and sends the login web request for each authentication type. performLogin chooses an
 * endpoint suffix and a request body from the auth type, and fills in the brand name, URL scheme,
 * website name and screen size. It then hands off to login, which sets up a JSON WebService with
 * locale, website and optional cookie headers. When the server answers RedirectToHome, the
 * completion listener replays the same request once against the returned home URL; any other
 * response goes to the caller's listener. The suspend variants wrap these callback services on
 * Dispatchers.IO and turn any error into a null result.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.res.Resources

import com.brivitra.patientengagement.authentication.login.models.AuthenticateDeviceRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticatePasskeyRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticatePasswordRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticateRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.AuthenticateTokenRequest
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse
import com.brivitra.patientengagement.authentication.login.models.PasskeyLoginRequest
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest.AuthType
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LoginWebServiceAPI {

    /**
     * Returns the configured WebService without starting it, so the caller must call run().
     * brandName and urlScheme from the application component must be non-null, or the !! in every
     * branch throws.
     */
    @JvmStatic
    fun performLogin(
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
        onComplete: OnWebServiceCompleteListener<AuthenticateResponse>,
        onError: OnWebServiceErrorListener
    ): WebService<AuthenticateResponse> {
        val path = loginRequest.phonebookEntry.url
        val websiteName = loginRequest.phonebookEntry.websiteName
        // Width and height come from the system Resources in pixels, so they describe the default
        // display rather than any particular Activity window.
        val appWidth = Resources.getSystem().displayMetrics.widthPixels
        val appHeight = Resources.getSystem().displayMetrics.heightPixels
        val appSettings =
            ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java) as IApplicationComponentAPI
        val myChartUrlPrefix = appSettings.urlScheme
        val orgName = appSettings.brandName
        val request: AuthenticateRequest
        val requestUrl: String

        // The when covers every AuthType and assigns each val exactly once, so a new AuthType
        // needs its own branch here.
        when (loginRequest.authType) {
            AuthType.PASSWORD -> {
                // Only this branch adds a slash. With path "P" it yields "P/authenticate", while
                // the other branches append directly, as in "P_2015/auth/device/authenticate".
                requestUrl = "$path/authenticate"
                request = AuthenticatePasswordRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    orgName!!,
                    myChartUrlPrefix!!,
                    websiteName,
                    appWidth,
                    appHeight,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink,
                    loginRequest.isWithCentral
                )
            }

            AuthType.PASSKEY -> {
                requestUrl = "${path}_2025/Passkey/Authenticate"
                // PASSKEY requires the PasskeyLoginRequest subtype. Any other LoginRequest fails
                // here with AssertionError before a service is built.
                val passkeyLoginRequest = loginRequest as? PasskeyLoginRequest
                    ?: throw AssertionError("LoginRequest is not a PasskeyLoginRequest")
                // The passkey body carries the credential and session affinity cookie instead of
                // username and authValue. login also sends that cookie as a Cookie header.
                request = AuthenticatePasskeyRequest(
                    passkeyLoginRequest.credential,
                    passkeyLoginRequest.sessionAffinityCookie,
                    orgName!!,
                    myChartUrlPrefix!!,
                    websiteName,
                    appWidth,
                    appHeight,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink
                )
            }

            AuthType.DEVICE_TOKEN -> {
                requestUrl = "${path}_2015/auth/device/authenticate"
                request = AuthenticateDeviceRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    orgName!!,
                    myChartUrlPrefix!!,
                    websiteName,
                    appWidth,
                    appHeight,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink
                )
            }

            AuthType.TOKEN -> {
                // A null or empty username selects "P_2021/token/authenticate"; any other username
                // selects "P_2016/token/authenticate". Both use the same AuthenticateTokenRequest
                // body.
                requestUrl = if (StringUtils.isNullOrEmpty(loginRequest.username)) {
                    "${path}_2021/token/authenticate"
                } else {
                    "${path}_2016/token/authenticate"
                }
                request = AuthenticateTokenRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    orgName!!,
                    myChartUrlPrefix!!,
                    websiteName,
                    appWidth,
                    appHeight,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink
                )
            }

            AuthType.OAUTH_TOKEN -> {
                requestUrl = "${path}_2021/oauthtoken/authenticate"
                request = AuthenticateTokenRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    orgName!!,
                    myChartUrlPrefix!!,
                    websiteName,
                    appWidth,
                    appHeight,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink
                )
            }

            // Builds the same URL and body as OAUTH_TOKEN.
            AuthType.CENTRAL_ACCESS_TOKEN -> {
                requestUrl = "${path}_2021/oauthtoken/authenticate"
                request = AuthenticateTokenRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    orgName!!,
                    myChartUrlPrefix!!,
                    websiteName,
                    appWidth,
                    appHeight,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink
                )
            }
        }

        // isRedirectedLogin starts as false, so one RedirectToHome answer may still be followed.
        return login(requestUrl, request, loginRequest.phonebookEntry.websiteName, onComplete, onError, false)
    }

    /**
     * Runs the callback variant on the IO dispatcher. It resumes with the response on success and
     * with null on any error, so error details are not passed back.
     */
    @JvmStatic
    suspend fun performLogin(loginRequest: IAuthenticationComponentAPI.LoginRequest): AuthenticateResponse? =
        withContext(Dispatchers.IO) {
            // suspendCoroutine allows only one resume. This relies on the WebService calling just
            // one of its two listeners, and only once.
            return@withContext suspendCoroutine { continuation ->
                performLogin(
                    loginRequest,
                    { authenticateResponse ->
                        continuation.resume(authenticateResponse)
                    }
                ) {
                    continuation.resume(null)
                }.run()
            }
        }

    /**
     * The second argument to getPatientAccesses is always true here, and only useRemoteSubjects
     * varies. As with login, any error produces null.
     */
    @JvmStatic
    suspend fun getPatientAccesses(
        userContext: UserContext,
        useRemoteSubjects: Boolean
    ): GetPatientAccessesResponse? =
        withContext(Dispatchers.IO) {
            return@withContext suspendCoroutine { continuation ->
                GeneratedLoginWebServiceAPI.api
                    .getPatientAccesses(userContext, true, useRemoteSubjects)
                    .setCompleteListener { getPatientAccessesResponse ->
                        continuation.resume(getPatientAccessesResponse)
                    }
                    .setErrorListener {
                        continuation.resume(null)
                    }
                    .run()
            }
        }

    /**
     * Builds but does not run the service. isRedirectedLogin is the only state that controls
     * redirect handling, and it is carried by argument rather than stored anywhere.
     */
    private fun login(
        requestUrl: String,
        request: AuthenticateRequest,
        websiteName: String,
        onComplete: OnWebServiceCompleteListener<AuthenticateResponse>,
        onError: OnWebServiceErrorListener,
        isRedirectedLogin: Boolean
    ): WebService<AuthenticateResponse> {
        return WebService<AuthenticateResponse>(false).apply {
            setUrl(requestUrl)
            // The request body writes its own fields into the service before the JSON processors
            // are attached.
            request.addParameters(this)
            setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            setRequestProcessor(
                WebProcessorProvider.getRequestProcessor(
                    RequestFormat.JSON
                )
            )
            setResponseProcessor(
                WebProcessorProvider.getResponseProcessor(
                    ResponseFormat.JSON,
                    AuthenticateResponse::class.java
                )
            )
            val appSettings =
                ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java) as IApplicationComponentAPI

            // The locale and website headers are added on every call, including the redirected
            // one, because login builds a fresh service each time.
            addHeader(
                "X-Epic-Locale",
                appSettings.uiLocale.getLocaleCode()
            )
            addHeader(
                "X-Epic-WebsiteName",
                websiteName
            )
            (request as? AuthenticatePasskeyRequest)
                ?.sessionAffinityCookie
                ?.also {
                    addHeader("Cookie", it)
                }
            setCompleteListener { authenticateResponse ->
                // Follow a redirect to the home server only once
                if (authenticateResponse!!.loginStatus == LoginStatus.RedirectToHome && !isRedirectedLogin) {
                    // The redirected call reuses the original request body and both listeners, so
                    // the caller sees only the final response. Passing true means a second
                    // RedirectToHome is delivered to onComplete instead of redirecting again.
                    LoginWebServiceAPI.login(
                        authenticateResponse.userData.homeUrl,
                        request,
                        websiteName,
                        onComplete,
                        onError,
                        true
                    ).run()
                } else {
                    onComplete.onWebServiceComplete(authenticateResponse)
                }
            }
            // Errors from this service, or from the redirected one, go straight to the caller's
            // onError with no retry.
            setErrorListener(onError)
        }
    }
}
