/*
 * Turns MyChartWebArgs into GetLoginToken and GetMyChartUrl requests to the organization's server.
 * createService picks the base URL and fills in the headers and JSON fields. post runs that
 * service and suspends until its complete or error listener answers. The two create*Service
 * functions give Java callers the service without starting it, and the login one adds its extra
 * fields.
 */
package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The server calls of the web session. Each POSTs JSON to `<service url>/api/<call>`, where the
 * service url is the encounter's, else the patient's, Interconnect address, else the
 * organization's URL:
 * `{"destination": "<mode>", "userId": "...", "patientId": "...", "encounterId": "...",
 * "parameters": [{"name": "...", "value": "..."}]}` (absent values are left out).
 * A failed call, or one with no service url, gives null.
 */
object WebSessionWebServiceAPI {

    /**
     * Both call paths include the api/ prefix, so the base URL must not.
     */
    private const val GET_LOGIN_TOKEN = "api/GetLoginToken"
    private const val GET_MYCHART_URL = "api/GetMyChartUrl"

    /** A one-time URL that logs the user in to the MyChart site, landing on the args' destination. */
    suspend fun getLoginToken(args: MyChartWebArgs): GetLoginTokenResponse? =
        post(args, GET_LOGIN_TOKEN, GetLoginTokenResponse::class.java)

    /** A URL that opens the args' destination in the user's current MyChart session. */
    suspend fun getMyChartUrl(args: MyChartWebArgs): GetMyChartUrlResponse? =
        post(args, GET_MYCHART_URL, GetMyChartUrlResponse::class.java)

    private fun serviceUrl(args: MyChartWebArgs): String? {
        // The first non-null value wins: the encounter's, then the patient's, then the user's
        // organization when it is an IPEPhonebookEntry; any other organization gives null here.
        val url = args.encounterContext?.encounter?.getWebServiceUrl(UrlType.Interconnect)
            ?: args.patientContext?.patient?.getWebServiceUrl(UrlType.Interconnect)
            ?: (args.userContext?.organization as? IPEPhonebookEntry)?.url
        return url?.takeIf { it.isNotBlank() }?.trimEnd('/')
    }

    private suspend fun <T> post(args: MyChartWebArgs, call: String, responseClass: Class<T>): T? {
        // Without a service URL, the result is null and no request is made.
        val service = createService(args, call, responseClass) ?: return null
        return suspendCancellableCoroutine { continuation ->
            service.apply {
                // A result that arrives after the caller was cancelled is dropped.
                setCompleteListener { response -> continuation.resume(response) }
                // An error of any kind gives null, the same as having no service URL, so callers
                // cannot tell the two apart.
                setErrorListener { continuation.resume(null) }
            }.run()
        }
    }

    private fun <T> createService(args: MyChartWebArgs, call: String, responseClass: Class<T>): WebService<T>? {
        val baseUrl = serviceUrl(args) ?: return null
        return WebService.jsonPost("$baseUrl/$call", responseClass).apply {
            // The shared headers are copied when the service is built; later changes in
            // HttpHeaderFieldsManager do not reach a service already built.
            HttpHeaderFieldsManager.getInstance().headers.forEach { (name, value) -> addHeader(name, value) }
            addParameter("destination", args.destination)
            addParameter("userId", args.userContext?.user?.identifier)
            addParameter("patientId", args.patientContext?.patient?.identifier)
            addParameter("encounterId", args.encounterContext?.encounter?.identifier)
            // An empty list is passed as null, the same as no list.
            addParameter("parameters", args.parameters.takeIf { it.isNotEmpty() })
        }
    }

    /** GetMyChartUrl for a page, to run with listeners; null without a service url. */
    @JvmStatic
    fun createMyChartUrlService(args: MyChartWebArgs): IWebService<GetMyChartUrlResponse>? =
        createService(args, GET_MYCHART_URL, GetMyChartUrlResponse::class.java)

    /**
     * GetLoginToken for a page, to run with listeners; null without a service url. The request
     * also names the organization whose site to log in to when it is an external one, whether the
     * login may show the post-login pages, and whether to start a new server session.
     */
    @JvmStatic
    fun createLoginTokenService(
        args: MyChartWebArgs,
        organizationInfo: PEOrganizationInfo?,
        showPostLogin: Boolean,
        refreshSession: Boolean,
    ): IWebService<GetLoginTokenResponse>? =
        createService(args, GET_LOGIN_TOKEN, GetLoginTokenResponse::class.java)?.apply {
            // Only an external organization's id is sent; a null or non-external organization
            // passes null.
            addParameter("organizationId", organizationInfo?.takeIf { it.isExternal }?.organizationId)
            // Both flags are always passed, false included.
            addParameter("showPostLogin", showPostLogin)
            addParameter("refreshSession", refreshSession)
        }
}
