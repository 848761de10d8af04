/*
 * Builds the token request without starting it. The caller gets the WebService back and runs it,
 * then receives the JSON answer, parsed into MyChartCentralAccessTokenResponse, through
 * onComplete, or a failure through onError.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat

/**
 * Asks MyChart Central for an access token to an organization, as an OAuth implicit-flow request.
 */
object MyChartCentralAccessTokenServiceAPI {

    /** The token, or none with [expiresIn] above 0 when the user has no account at that organization. */
    class MyChartCentralAccessTokenResponse(val accessToken: String?, val expiresIn: Int)

    /**
     * A GET of [orgEndpoint] on the central server, for the organization at [orgUrl], that answers
     * with the token for [redirectUrl].
     */
    fun getMyChartCentralAccessTokenService(
        orgUrl: String,
        orgEndpoint: String,
        redirectUrl: String,
        responseType: String,
        scope: String,
        onComplete: OnWebServiceCompleteListener<MyChartCentralAccessTokenResponse>,
        onError: OnWebServiceErrorListener
    ): WebService<MyChartCentralAccessTokenResponse> =
        WebService<MyChartCentralAccessTokenResponse>(false).apply {
            /**
             * orgEndpoint is used as the whole URL. Unlike the prelogin query, no path is appended
             * and no trailing slash is removed.
             */
            setUrl(orgEndpoint)
            setUserAgent(UserAgentProvider.getInstance().userAgent)
            setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, MyChartCentralAccessTokenResponse::class.java))
            /**
             * The organization's URL goes in the client_id parameter. The other three parameters
             * are passed on exactly as the caller gives them.
             */
            addParameter("client_id", orgUrl)
            addParameter("redirect_uri", redirectUrl)
            addParameter("response_type", responseType)
            addParameter("scope", scope)
            /**
             * onComplete gets the parsed response object, and onError gets a failed call. No other
             * handling is set here.
             */
            setCompleteListener(onComplete)
            setErrorListener(onError)
        }
}
